/*
 * Applies a static eth0 configuration given to the constructor. connect enables Ethernet and
 * validates the addresses in the order IP, netmask, gateway, DNS1, DNS2, stopping at the first bad
 * one. It then sets the IP and netmask, the default gateway and the DNS properties, and reports
 * any failure through getErrorCode.
 */
package com.ralvivan.support.command;

import com.ralvivan.support.openapi.StConst;
import com.ralvivan.support.util.DebugLog;
import com.ralvivan.support.util.IpUtils;
import com.ralvivan.support.util.ShellExecutor;

import java.util.List;

public class StaticIpConnector extends NetConnector {

	private String TAG = "STATIC_IP";

	private String ip = null;// 设置IP地址

	private String netmask = null;// 设置子网掩码

	private String gateway = null;// 设置网关

	private String dns1 = null;// 设置DNS1

	private String dns2 = null;// 设置DNS2

	/**
	 * Only setError writes this; connect reports through errorCode instead.
	 */
	private String error = null;

	/**
	 * connect sets it on failure but never clears it, so a success leaves any earlier code in
	 * place.
	 */
	private int errorCode = 0;

	public int getErrorCode() {
		return errorCode;
	}

	public StaticIpConnector() {

	}

	public StaticIpConnector(String strIP, String strNetmask,
			String strGateway, String strDNS1, String strDNS2) {
		this.ip = strIP;
		this.netmask = strNetmask;
		this.gateway = strGateway;
		this.dns1 = strDNS1;
		this.dns2 = strDNS2;
	}

	@Override
	public boolean connect() {
		boolean bRet = false;

		List<String> strRet = null;
		try {
			if (!NetworkConfig.setEthernetEnabled(true)) {
				errorCode = StConst.E_NCARD_OPEN;
				return false;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			errorCode = StConst.E_NCARD_OPEN;
			return false;
		}
		DebugLog.logDebug(TAG, "sleep finish");
		// Empty or null values pass this check and the ones below, because isValidAddress treats
		// them as not given.
		if (ip != null && ip.length() > 0 && !this.isValidAddress(ip)) {
			errorCode = StConst.E_INVALID_IP;
			return false;
		}

		if (!this.isValidAddress(netmask)) {
			errorCode = StConst.E_INVALID_SUBMASK;
			return false;
		}

		if (!this.isValidAddress(gateway)) {
			errorCode = StConst.E_INVALID_GATEWAY;
			return false;
		}
		if (!this.isValidAddress(dns1)) {
			errorCode = StConst.E_INVALID_DNS1;
			return false;
		}

		if (!this.isValidAddress(dns2)) {
			errorCode = StConst.E_INVALID_DNS2;
			return false;
		}

		// A failure setting the IP and netmask reports E_INVALID_IP; a failure setting the gateway
		// reports E_INVALID_GATEWAY and skips DNS.
		if (NetworkConfig.setEthernetStaticIp(this.ip, this.netmask)) {
			if (!NetworkConfig.setDefaultGateway(gateway)) {
				bRet = false;
				errorCode = StConst.E_INVALID_GATEWAY;
			} else {
				if (this.dns1 != null && this.dns1.length() > 0) {
					// Each DNS goes into both the eth0 property and the global one; a null or
					// empty value leaves both as they were.
					String strDNS = "setprop net.eth0.dns1 " + dns1;
					strRet = ShellExecutor.execute(strDNS);
					strDNS = "setprop net.dns1 " + dns1;
					strRet = ShellExecutor.execute(strDNS);
				}
				if (this.dns2 != null && this.dns2.length() > 0) {
					String strDNS = "setprop net.eth0.dns2 " + dns2;
					ShellExecutor.execute(strDNS);
					strDNS = "setprop net.dns2 " + dns2;
					ShellExecutor.execute(strDNS);
				}
				bRet = true;
			}
		} else {
			errorCode = StConst.E_INVALID_IP;
		}
		return bRet;
	}

	public String getError() {
		return error;
	}

	public void setError(String strError) {
		this.error = strError;
	}

	@Override
	public boolean disconnect() {
		return false;
	}

	/**
	 * Returns true for null or empty input, so optional fields pass; otherwise it returns the
	 * result of IpUtils.isValidIpAddress.
	 */
	public boolean isValidAddress(String strAddr) {
		boolean bRet = true;
		if (strAddr != null && strAddr.length() > 0) {
			if (false == IpUtils.isValidIpAddress(strAddr))
				bRet = false;
			else
				bRet = true;
		}
		return bRet;
	}
}
