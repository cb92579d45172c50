/*
 * Static helpers that read and change the eth0 and PPP network settings by running busybox and
 * setprop commands through ShellExecutor and reading system properties through SysProp, with link
 * presence and PPP state taken from the ProductSupport singleton. Setters check addresses with
 * IpUtils before running any command and report a boolean. Getters parse the text that the
 * commands print and return an empty string when nothing matches. getEthernetConfig combines
 * getEthIp, getEthMask, getDefaultGateway and the eth0 DNS properties into one StNetCfgInfo.
 */
package com.ralvivan.support.command;

import com.ralvivan.support.control.ProductSupport;
import com.ralvivan.support.openapi.StNetCfgInfo;
import com.ralvivan.support.util.IpUtils;
import com.ralvivan.support.util.ShellExecutor;
import com.ralvivan.support.util.SysProp;

import java.util.ArrayList;
import java.util.List;

public class NetworkConfig {

	/**
	 * Holds the command output of the most recent failed setEthernetStaticIp call; every call
	 * resets it to empty first.
	 */
	private static String lastOutput = "";
	
 
	public static String getLastOutput() {
		return lastOutput;
	}
	/**
	 * 启用网口
	 * 
	 * 网口未连接时本接口会阻塞约5S
	 * 
	 * @return 返回TRUE，成功连接上(或断开网口) FALSE,网口连接失败
	 */
	public static boolean setEthernetEnabled(boolean bEnable)
			throws InterruptedException {
		boolean bRet = false;
		if (bEnable) {
			// Enabling starts idle handling before any link check; disabling does the reverse
			// order, turning the LAN off and then stopping idle, and always reports true.
			ProductSupport.getInstance().startIdle();
			if (!ProductSupport.getInstance().isEth0Present()) {
				ProductSupport.getInstance().enableLan();
				// A fixed 5 second wait gives the interface time to appear before the single
				// recheck below; there is no polling.
				Thread.sleep(5000);
			}
			bRet = ProductSupport.getInstance().isEth0Present();
		} else {
			ProductSupport.getInstance().disableLan();
			ProductSupport.getInstance().stopIdle();
			bRet = true;
		}
		return bRet;
	}

	/**
	 * 获取PPP网络参数配置
	 */
	public static StNetCfgInfo getPppNetConfig() {
		StNetCfgInfo nci = new StNetCfgInfo();
		// Fields are filled only while the PPP link is up, otherwise the caller gets an
		// StNetCfgInfo with its fields never set; the netmask is a fixed value, not read from the
		// link.
		if (ProductSupport.getInstance().getLinkState() == ShellCommands.PPP_STATE_UP) {
			nci.setIP(SysProp.getSysProp("net.ppp0.local-ip"));
			nci.setGateway(SysProp.getSysProp("net.ppp0.remote-ip"));
			nci.setDNS1(SysProp.getSysProp("net.ppp0.dns1"));
			nci.setDNS2(SysProp.getSysProp("net.ppp0.dns2"));
			nci.setNetmask("255.255.255.0");
		}
		return nci;
	}

	/**
	 * 获取以太网络参数配置
	 */
	public static StNetCfgInfo getEthernetConfig() {
		StNetCfgInfo nci = new StNetCfgInfo();
		if (ProductSupport.getInstance().isEth0Present()) {
			nci.setIP(getEthIp());
			nci.setNetmask(getEthMask());
			nci.setGateway(getDefaultGateway());
			nci.setDNS1(SysProp.getSysProp("net.eth0.dns1"));
			nci.setDNS2(SysProp.getSysProp("net.eth0.dns2"));
		}
		return nci;
	}

	/**
	 * 设置网口的静态IP
	 */
	public static boolean setEthernetStaticIp(String strIP, String strMask) {
		String strShell = null;
		lastOutput = "";
		boolean bRet = false;
		if (strMask == null || !IpUtils.isValidIpAddress(strMask))
			strMask = "255.255.255.0";
		// A null, empty or invalid IP returns false without running any command.
		if (strIP != null && strIP.length() > 0 && IpUtils.isValidIpAddress(strIP)) {
			strShell = String.format("busybox ifconfig eth0 %s netmask %s",
					strIP, strMask);
			List<String> strRet = ShellExecutor.execute(strShell);
			// Success is judged by silence: any printed line counts as failure and is kept in
			// lastOutput as the list text, such as "[line1, line2]".
			if (strRet.size() > 0) {
				lastOutput = strRet.toString();
			} else {
				bRet = true;
			}
		}
		return bRet;
	}

	/**
	 * 获取网口IP地址
	 */
	public static String getEthIp() {
		String strRet = "";
		List<String> listRet = ShellExecutor
				.execute("busybox ifconfig eth0");
		int i1 = 0;
		int j1 = 0;
		int iCount = listRet.size();
		if (iCount > 0) {
			String strTemp = "";
			for (i1 = 0; i1 < iCount; i1++) {
				strTemp = listRet.get(i1).trim();
				if (strTemp.startsWith("inet addr:")) {
					String[] strSp = strTemp.split(" ");
					for (j1 = 0; j1 < strSp.length; j1++) {
						String strT1 = strSp[j1].trim();
						if (strT1.startsWith("addr:")) {
							strRet = strT1.substring(strSp[j1].indexOf(':') + 1);
						}
					}
					break;
				}
			}
		}
		return strRet;
	}

	/**
	 * 获取网口掩码
	 */
	public static String getEthMask() {
		String strRet = "";
		List<String> listRet = ShellExecutor
				.execute("busybox ifconfig eth0");
		int i1 = 0;
		int j1 = 0;
		int iCount = listRet.size();
		if (iCount > 0) {
			String strTemp = "";
			for (i1 = 0; i1 < iCount; i1++) {
				strTemp = listRet.get(i1).trim();
				if (strTemp.startsWith("inet addr:")) {
					String[] strSp = strTemp.split(" ");
					for (j1 = 0; j1 < strSp.length; j1++) {
						String strT1 = strSp[j1].trim();
						if (strT1.startsWith("Mask:")) {
							strRet = strT1.substring(strSp[j1].indexOf(':') + 1);
						}

					}
					break;
				}
			}
		}
		return strRet;
	}

	/**
	 * 设置网口默认网关
	 */
	public static boolean setDefaultGateway(String strGateway) {
		// Starts true, so null, empty or invalid input returns true without running any command.
		boolean bRet = true;
		String strShell = null;
		if (strGateway != null && strGateway.length() > 0
				&& IpUtils.isValidIpAddress(strGateway)) {
			// The existing eth0 default route is removed first so the add below does not collide
			// with it; the output of the delete is ignored.
			ShellExecutor.execute("busybox route del default eth0");
			strShell = String.format("busybox route add default gw %s eth0",
					strGateway);
			List<String> listRet = ShellExecutor
					.execute(strShell);
			for (String strRet : listRet) {
				// Only output containing "No such process" counts as a failed add; any other
				// output still returns true.
				if (strRet.contains("No such process")) {
					bRet = false;
					break;
				}
			}
		}
		return bRet;
	}

	/**
	 * 获取网口默认网关
	 */
	public static String getDefaultGateway() {
		String strRet = "";
		List<String> listRet = ShellExecutor
				.execute("busybox route");
		int i1 = 0;
		int iCount = listRet.size();
		List<String> strInfo = new ArrayList<String>();
		if (iCount > 0) {
			String strTemp = "";
			for (i1 = 0; i1 < iCount; i1++) {
				strTemp = listRet.get(i1);
				// Each route row is split on single spaces and empty tokens are dropped, so column
				// alignment padding does not shift the indexes.
				String[] strSp = strTemp.split(" ");
				strInfo.clear();
				if (strSp.length > 0) {
					int iC = 0;
					for (int j1 = 0; j1 < strSp.length; j1++) {
						if (!strSp[j1].equals("") && iC < 8) {
							strInfo.add(strSp[j1].trim());
						}
					}
					if (strInfo.get(0).equals("default")
							&& strInfo.get(7).equals("eth0")) {
						strRet = strInfo.get(1);
					}
				}
			}
		}
		return strRet;
	}

	/**
	 * 设置域名服务器1
	 */
	public static boolean setDns1(String strDNS1) {
		boolean bDNS1 = true;
		String strShell = null;
		if (strDNS1 != null && strDNS1.length() > 0
				&& IpUtils.isValidIpAddress(strDNS1)) {
			// Writes the net.dns1 property that getDns1 reads; the command output is not checked,
			// so any valid address returns true.
			strShell = String.format("setprop net.dns1 %s", strDNS1);
			ShellExecutor.execute(strShell);
		} else {
			bDNS1 = false;
		}
		return bDNS1;
	}

	/**
	 * 设置域名服务器2
	 */
	public static boolean setDns2(String strDNS2) {
		boolean bDNS2 = true;
		String strShell = null;
		if (strDNS2 != null && strDNS2.length() > 0
				&& IpUtils.isValidIpAddress(strDNS2)) {
			// Same as setDns1 but for net.dns2, which getDns2 reads back.
			strShell = String.format("setprop net.dns2 %s", strDNS2);
			ShellExecutor.execute(strShell);
		} else {
			bDNS2 = false;
		}
		return bDNS2;
	}

	/**
	 * 获取Dns1
	 */
	public static String getDns1() {
		return SysProp.getSysProp("net.dns1");
	}

	/**
	 * 获取Dns2
	 */
	public static String getDns2() {
		return SysProp.getSysProp("net.dns2");
	}

	public NetworkConfig() {

	}

}
