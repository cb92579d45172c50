/*
 * Brings eth0 up with DHCP. connect calls startIdle, enables Ethernet, clears the eth0 DNS
 * properties, starts DHCP and removes the default route, then polls for the lease. It returns true
 * once eth0 has a valid IP and copies eth0 DNS into net.dns1 and net.dns2 when either is valid;
 * otherwise it returns false and leaves a code for getErrorCode.
 */
package com.ralvivan.support.command;

import com.ralvivan.support.control.ProductSupport;
import com.ralvivan.support.openapi.StConst;
import com.ralvivan.support.util.IpUtils;
import com.ralvivan.support.util.SysProp;

public class DhcpConnector extends NetConnector {

	/**
	 * Set only on failure paths; connect never resets it, so after a success it still holds any
	 * earlier code.
	 */
	private int errorCode = 0;

	public int getErrorCode() {
		return errorCode;
	}

	@Override
	public boolean connect() {
		boolean bRet = false;

		/**
		 * 停止其他组件相关工作
		 */
		ProductSupport.getInstance().startIdle();

		/**
		 * 开启并等待网络
		 */
		try {
			NetworkConfig.setEthernetEnabled(true);
		} catch (InterruptedException e) {
			e.printStackTrace();
			errorCode = StConst.E_NCARD_OPEN;
			return false;
		}

		if (ProductSupport.getInstance().isEth0Present()) {
			// Cleared before DHCP starts so that values left by an earlier lease are not read as
			// this lease's DNS.
			SysProp.setSysProp("net.eth0.dns1", "");
			SysProp.setSysProp("net.eth0.dns2", "");
			ProductSupport.getInstance().startDhcp();
			ProductSupport.getInstance().removeDefaultRoute();

			/**
			 * 等待dhcp获取地址成功或失败
			 */
			int iCount = 0;
			String strIP = null;
			String strDNS1 = null;
			String strDNS2 = null;
			// Polls once a second; iCount counts every round, so the wait ends after 7 rounds, about
			// 7 s: as failure without a valid IP, or with the IP alone when the lease brings no DNS.
			while (true) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return bRet;
				}

				/**
				 * 获取dhcp获取地址的结果
				 */

				strDNS1 = SysProp.getSysProp("net.eth0.dns1");
				strDNS2 = SysProp.getSysProp("net.eth0.dns2");
				strIP = NetworkConfig.getEthIp();
				if (strIP != null && IpUtils.isValidIpAddress(strIP)) {
					// 已获取到IP但尚无DNS时继续等待，计入次数
					if (strDNS1.length() <= 5 && strDNS2.length() <= 5 && iCount++ <= 5) {
						continue;
					}
					if (IpUtils.isValidIpAddress(strDNS1) || IpUtils.isValidIpAddress(strDNS2)) {
						/** 若获取到 DNS1或DNS2，则设置主DNS为该DNS地址 */
						SysProp.setSysProp("net.dns1", strDNS1);
						SysProp.setSysProp("net.dns2", strDNS2);
					}
					bRet = true;
					return bRet;
				}
				if (iCount++ > 5) {
					errorCode = StConst.E_DHCP_TIMEOUT;
					bRet = false;
					return bRet;
				}
			}

		}
		// Reached when eth0 is still absent after enabling Ethernet.
		errorCode = StConst.E_NCARD_OPEN;
		bRet = false;
		return bRet;
	}

	@Override
	public boolean disconnect() {
		return false;
	}

}
