/*
 * Adds and reads secondary eth0 addresses on the aliases eth0:1 and up through busybox ifconfig.
 * Results are kept in two static fields: addSubIp resets both lastError and lastOutput, while
 * readSubIp resets only lastOutput, so the fields describe the most recent call.
 */
package com.ralvivan.support.command;

import com.ralvivan.support.control.ProductSupport;
import com.ralvivan.support.openapi.StConst;
import com.ralvivan.support.util.IpUtils;
import com.ralvivan.support.util.ShellExecutor;

import java.util.List;
import java.util.Locale;

public class SubIpManager {

	private static String lastOutput = "";
	private static int lastError = 0;

	public static int getLastError() {
		return lastError;
	}

	public static String getLastOutput() {
		return lastOutput;
	}
	
	public static boolean addSubIp(int iMultiIPPos, String strIP, String strSubmask) {
		lastOutput = "";
		lastError = 0;
		boolean bRet = false;

		// Positions above 4 are rejected before Ethernet is touched.
		if (iMultiIPPos > 4) {
			lastError = StConst.E_SUBIP_COUNTOUT;
			return bRet;
		}

		/**
		 * 启动网络
		 */
		/*重试3次*/
		int tryTimes = 0;
		// At most three enable calls are made; tryTimes reaches 3 only when all three returned
		// false.
		try {
			while (tryTimes < 3 && !NetworkConfig.setEthernetEnabled(true)) {
				tryTimes++;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			lastError = StConst.E_NCARD_OPEN;
			return false;
		}
		if (tryTimes == 3) {
			lastError = StConst.E_NCARD_OPEN;
			return false;
		}

		if (strIP == null || strIP.length() <= 0 || !IpUtils.isValidIpAddress(strIP)) {
			lastError = StConst.E_INVALID_IP;
		} else if (strSubmask == null || strSubmask.length() <= 0 || !IpUtils.isValidIpAddress(strSubmask)) {
			lastError = StConst.E_INVALID_SUBMASK;
		} else {
			String strComm = String.format(Locale.ENGLISH, "busybox ifconfig eth0:%d %s netmask %s", iMultiIPPos, strIP, strSubmask);
		
			List<String> strRet = ShellExecutor.execute(strComm);
			// Any output is treated as failure: it is kept in lastOutput and reported as
			// E_INVALID_IP.
			if (strRet.size() > 0) {
				lastOutput = strRet.toString();
				lastError = StConst.E_INVALID_IP;
			} else {
				bRet = true;
			}
		}
		return bRet;
	}


	/**
	 * 读取子ip
	 */
	public static String readSubIp(int iPos) throws Exception{
		    // Returns null when eth0 is absent, which is checked before the 1 to 4 range; a
		    // position outside that range throws, and the result is also null when no inet addr
		    // line is found.
		    lastOutput = "";
			String strSubIP = null;
			if (!ProductSupport.getInstance().isEth0Present()) return null;
			if (iPos <= 0 || iPos > 4) {
				throw new Exception("读取的子IP个数超出范围-"+iPos);
			} else {

				String strComm = String.format(Locale.ENGLISH, "busybox ifconfig eth0:%d", iPos);
				List<String> strRet = ShellExecutor.execute(strComm);				
				int iCount = strRet.size();
				if (iCount <= 0) {

				} else {
					if (iCount > 0) {
						String strTemp  = "";
						for (int i = 0;i<iCount; i++) {
							strTemp  = strRet.get(i).trim();
							if(strTemp.startsWith("inet addr:")) {
								String[] strSp = strTemp.split(" ");
								for (int j= 0;j<strSp.length; j++) {
									String strT1 =  strSp[j].trim();
									if(strT1.startsWith("addr:")) {
										strSubIP = strT1.substring(strSp[j].indexOf(':')+1);
										return strSubIP;
									}
								}
								return strSubIP;
							}
						}
						return strSubIP;
					}
				}
			}
		return strSubIP;
	}

}
