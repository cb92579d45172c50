/*
 * Public entry points for eth0 control that wrap NetworkConfig and run DHCP, static IP and sub IP
 * setup each on a new thread per call. Each async method returns false at once; the outcome
 * arrives only through the supplied callback, which may be null. On success the DHCP and static IP
 * paths store the resulting settings in the net.nc.* system properties.
 */
package com.ralvivan.support.command;

import com.ralvivan.support.control.ProductSupport;
import com.ralvivan.support.openapi.IHandlerLikeNotify;
import com.ralvivan.support.openapi.StConst;
import com.ralvivan.support.openapi.StNetCfgInfo;
import com.ralvivan.support.util.SysProp;

public class NetworkFacade {

	public static boolean isEthernetConnected() {
		return ProductSupport.getInstance().isEth0Present();
	}

	/**
	 * An InterruptedException during the 5 second wait in setEthernetEnabled is printed and turns
	 * into false.
	 */
	public static boolean enableEthernet() {
		try {
			return NetworkConfig.setEthernetEnabled(true);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean disableEthernet() {
		try {
			return NetworkConfig.setEthernetEnabled(false);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}

	public static StNetCfgInfo getEthernetConfig() {
		return NetworkConfig.getEthernetConfig();
	}

	/**
	 * Success calls onNotify(163, 0, 0, null); failure calls onNotify(163, -1, errorCode,
	 * message), with the message chosen from the connector's error code.
	 */
	public static boolean startDhcpAsync(final IHandlerLikeNotify notify) {
		boolean bRet = false;
		class DhcpTask extends Thread {
			@Override
			public void run() {
				DhcpConnector dhcp = new DhcpConnector();
				String error = null;
				if (dhcp.connect()) {
					if (notify != null) {
						// The callback fires before the net.nc.* properties are written, so a
						// listener reading them inside the callback may still see earlier values.
						notify.onNotify(163, 0, 0, null);
					}

					// DHCP-assigned values are unknown in advance, so they are read back from the
					// live interface.
					StNetCfgInfo nci = getEthernetConfig();

					SysProp.setSysProp("net.nc.ip", nci.getIP());
					SysProp.setSysProp("net.nc.submask", nci.getNetmask());
					SysProp.setSysProp("net.nc.gateway", nci.getGateway());
					SysProp.setSysProp("net.nc.dns1", nci.getDNS1());
					SysProp.setSysProp("net.nc.dns2", nci.getDNS2());
				} else {
					if (notify != null) {
						int errCode = dhcp.getErrorCode();
						if (StConst.E_NCARD_OPEN == errCode) {
							error = "网卡打开失败";
						} else if (StConst.E_DHCP_TIMEOUT == errCode) {
							error = "DHCP 超时";
						} else {
							error = "未知错误";
						}
						notify.onNotify(163, -1, errCode, error);
					}
				}
			}
		}
		new DhcpTask().start();
		return bRet;
	}

	public static boolean setStaticIpAsync(final StNetCfgInfo nci,
			final IHandlerLikeNotify notify) {
		boolean bRet = false;
		class StaticIpTask extends Thread {
			@Override
			public void run() {
				// nci must be non-null; its fields are read when the thread runs, not when this
				// method is called.
				StaticIpConnector staticip = new StaticIpConnector(
						nci.getIP(), nci.getNetmask(), nci.getGateway(),
						nci.getDNS1(), nci.getDNS2());
				if (staticip.connect()) {
					if (notify != null) {
						notify.onNotify(164, 0, 0, null);
					}
					// Unlike the DHCP path, the requested values are stored as given rather than
					// read back from the interface.
					SysProp.setSysProp("net.nc.ip", nci.getIP());
					SysProp.setSysProp("net.nc.submask", nci.getNetmask());
					SysProp.setSysProp("net.nc.gateway", nci.getGateway());
					SysProp.setSysProp("net.nc.dns1", nci.getDNS1());
					SysProp.setSysProp("net.nc.dns2", nci.getDNS2());
				} else {
					if (notify != null) {
						notify.onNotify(164, -1, staticip.getErrorCode(), null);
					}
				}
			}
		}
		new StaticIpTask().start();
		return false;
	}

	/**
	 * The lock covers only creating and starting the thread; SubIpManager.addSubIp itself runs on
	 * the worker thread outside it.
	 */
	public static synchronized boolean addSubIpAsync(final int subIpPos,
			final String subIp, final String subMask,
			final NetCfgListener notify) {
		boolean bRet = false;
		class SubIpTask extends Thread {
			@Override
			public void run() {
				boolean bRes = SubIpManager.addSubIp(subIpPos, subIp, subMask);
				if (bRes) {
					if (notify != null) {
						notify.onConfigChanged(StConst.NET_CFG_TYPE.TYPE_SUBIP,
								0, 0);
					}
				} else {
					if (notify != null) {
						// On failure the error code comes from SubIpManager.getLastError(), read
						// right after the failed addSubIp.
						notify.onConfigChanged(StConst.NET_CFG_TYPE.TYPE_SUBIP,
								-1, SubIpManager.getLastError());
					}
				}
			}
		}
		new SubIpTask().start();
		return false;
	}

	public static String readSubIp(int iPos) throws Exception {
		return SubIpManager.readSubIp(iPos);
	}

}
