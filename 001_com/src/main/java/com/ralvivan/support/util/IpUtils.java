/*
 * Checks strings against the dotted-decimal IPv4 form with one regular expression.
 */
package com.ralvivan.support.util;

/**
 * IP地址工具
 */
public class IpUtils {
	private IpUtils() {
	}

	/**
	 * 是否为点分十进制的IPv4地址（四段，每段0~255），null返回false
	 */
	public static boolean isValidIpAddress(String strIP) {
		if (strIP == null) {
			return false;
		}
		return strIP.matches("((25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])");
	}
}
