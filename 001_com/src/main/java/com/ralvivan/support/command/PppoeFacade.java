/*
 * Entry point for PPPoE dialing: dialPppoeAsync skips dialing when ProductSupport reports the link
 * as connecting or up, otherwise it dials on a new thread with PppoeConnector and reports through
 * onNotify(162, 0 or -1, error code, null). Hang-up uses a fresh PppoeConnector, and state and
 * configuration queries go through ProductSupport and NetworkConfig.
 */
package com.ralvivan.support.command;

import com.ralvivan.support.control.ProductSupport;
import com.ralvivan.support.openapi.IHandlerLikeNotify;
import com.ralvivan.support.openapi.StNetCfgInfo;

/**
 * 负责PPPOE的拨号的入口
 */ 
public class PppoeFacade {


    /**
     *  拨号是异步进行,需通过 IHandlerLikeNotify notify 的onNotify(int what, int arg1, int arg2, String configInfo)方法的arg1值判断结果 
     */
	public static boolean dialPppoeAsync(final String strName,
			final String strPassword, final IHandlerLikeNotify notify) {
		// A connecting or up link returns true at once and no callback fires; when a dial thread
		// is started the return value is false.
		if (ProductSupport.getInstance().getLinkState() == ShellCommands.PPP_STATE_CONNECTING) {
			return true;
		}

		if (ProductSupport.getInstance().getLinkState() == ShellCommands.PPP_STATE_UP)
			return true;

		boolean bRet = false;
	
		class PppoeTask extends Thread {
			@Override
			public void run() {
				PppoeConnector pppoe = new PppoeConnector();
				pppoe.setUser(strName);
				pppoe.setPassword(strPassword);
				if (pppoe.connect()) {
					if (notify != null) {
						notify.onNotify(162, 0, 0, null);
					}
				} else {
					pppoe.getError();
					if (notify != null) {
						notify.onNotify(162, -1, pppoe.getError(), null);
					}
				}
			}
		}
		new PppoeTask().start();
		return bRet;

	}

	/**
	 * Returns true whatever disconnect does.
	 */
	public static boolean hangupPppoe() {
		boolean bRet = true;
		PppoeConnector pppoe = new PppoeConnector();
		pppoe.disconnect();
		return bRet;
	}

	public static int getPppoeState() {
		return ProductSupport.getInstance().getLinkState();
	}

	public static StNetCfgInfo getPppConfig() {

		return NetworkConfig.getPppNetConfig();
	}

	public static boolean isPppoeOnline() {
		return ProductSupport.getInstance().getLinkState() == ShellCommands.PPP_STATE_UP;
	}


	/**
	 * Message text indexed by error code as shown in the trailing comments, from 0 to 21.
	 */
	private static String[] errorMessages = { "start", // 0
			"未知错误", // 1
			"选项错误, 如用户名口令文件不存在", // 2
			"没有root权限", // 3
			"内核不支持", // 4
			"用户请求退出", // 5
			"端口锁操作失败", // 6
			"端口打开操作失败", // 7
			"端口连接操作失败", // 8
			"端口连接操作失败", // 9
			"错误678：远程计算机没反应。", // 10
			"鉴权信息有误", // 11
			"空闲超时", // 12
			"连接超时", // 13
			"对端忙,稍后重试", // 14
			"对端异常", // 15
			"链路断开", // 16
			"线路检测到回环", // 17
			"链路初始化失败", // 18
			"错误691：由于域上的用户名和/或密码无效而拒绝访问", // 19
			"业务限制", // 20
			"号码禁止", // 21
	};
}
