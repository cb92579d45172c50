package com.ralvivan.support.openapi;

import com.ralvivan.support.command.NetworkFacade;
import com.ralvivan.support.command.PppoeFacade;

/**
 * 网络设置模块, 此模块能够配置网络接口卡及设备的PPPOE。具体测试内容请参照{@link StNetCfgInfo};
 * <p>
 * <p>
 * <p>
 * <li>1. 设置静态IP:
 * {@link #setStaticIP(com.ralvivan.support.openapi.StNetCfgInfo, IHandlerLikeNotify)};</li>
 * <br>
 * <li>2. 动态获取IP:
 * {@link #startDHCP(IHandlerLikeNotify)};</li>
 * <br>
 * <li>3. 网络接口卡参数获取:	{@link #getNCardProp()};</li>
 * <br>
 * <li>4. 网络接口卡是否连接: {@link #getNCardState()};</li>
 * <br>
 * <li>5. 拨号连接建立:{@link #startPPPoEDial(String, String, IHandlerLikeNotify)};</li>
 * <br>
 * <li>6. 拨号连接参数获取:{@link #getPPPoEProp()};</li>
 * <br>
 * <li>7. 拨号连接断开:{@link #stopPPPoEDial()};</li>
 * <br>
 * <li>8. 获取PPPoE连接状态:{@link #getPPPoEState()};</li>
 * <br>
 * <li>9. 禁用网络接口卡:{@link #disableNcard()};</li>
 * <br>
 *
 */
public class StNetMnger {
	/**
	 * 网络有线接口卡的静态设置
	 *
	 * @param nci
	 *            静态IP配置器, 所属类为{@link StNetCfgInfo};
	 */
	public static void setStaticIP(StNetCfgInfo nci, IHandlerLikeNotify rcver) {
		// Returns at once; the result of applying the static settings arrives later through rcver.
		NetworkFacade.setStaticIpAsync(nci, rcver);
	}

	/**
	 * 开始DHCP获取;
	 */
	public static boolean startDHCP(IHandlerLikeNotify rcver) {
		// DHCP runs asynchronously, and the obtained address or failure is reported through rcver.
		// The boolean returned here is always false, not the DHCP outcome.
		NetworkFacade.startDhcpAsync(rcver);
		return false;
	}

	/**
	 * 获取网络接口卡连接状态
	 *
	 * @return true | 已连接; <br>
	 * false | 未连接;
	 */
	public static boolean getNCardState() {
		return NetworkFacade.isEthernetConnected();
	}

	/**
	 * Dialing is asynchronous and reports through rcver. Hanging up is synchronous and returns the
	 * facade's boolean directly.
	 */
	public static void startPPPoEDial(String user, String pwd,
									  IHandlerLikeNotify rcver) {
		PppoeFacade.dialPppoeAsync(user, pwd, rcver);
	}

	public static boolean stopPPPoEDial() {
		return PppoeFacade.hangupPppoe();
	}

	/**
	 * 获取网络接口卡的配置信息;
	 *
	 * @return 网络接口卡参数;
	 */
	public static StNetCfgInfo getNCardProp() {
		return NetworkFacade.getEthernetConfig();
	}

	public static StNetCfgInfo getPPPoEProp() {
		return PppoeFacade.getPppConfig();
	}

	/**
	 * The int returned here is passed through from PppoeFacade.getPppoeState() unchanged.
	 */
	public static int getPPPoEState() {
		return PppoeFacade.getPppoeState();
	}

	public static void disableNcard() {
		NetworkFacade.disableEthernet();
	}
}
