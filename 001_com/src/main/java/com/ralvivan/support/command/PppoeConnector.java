/*
 * Dials PPPoE over eth0. connect enables Ethernet, signals or waits for the LAN change depending
 * on product model, snapshots the current eth0 IP, mask, gateway and DNS into netCfg, removes the
 * default route, sets the account, enables PPPoE and then polls link state. On success it copies
 * the ppp0 DNS into the system DNS; on failure it waits for a PPPoE error code, stores it and
 * restores the saved gateway and DNS. applyNetCfg and applyStoredConfig reapply the snapshot left
 * by the latest connect.
 */
package com.ralvivan.support.command;

import android.os.SystemClock;

import com.ralvivan.support.openapi.StNetCfgInfo;
import com.ralvivan.support.control.ProductSupport;
import com.ralvivan.support.openapi.StConst;
import com.ralvivan.support.util.ActivityLauncher;
import com.ralvivan.support.util.DebugLog;
import com.ralvivan.support.util.ShellExecutor;
import com.ralvivan.support.util.SysProp;

import java.util.Locale;

public class PppoeConnector extends NetConnector {

	private final String TAG = "LOGICPPPOE";

	private String serverName = null;
	private String user = null;
	private String password = null;
	/**
	 * PPPoE error code; connect resets it to 0 and sets it only on failure.
	 */
	private int error = 0;

	public int getError() {
		return error;
	}

	public void setError(int mIPPPoEError) {
		this.error = mIPPPoEError;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String mStrUser) {
		this.user = mStrUser;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String mStrPassword) {
		this.password = mStrPassword;
	}

	public String getServerName() {
		return serverName;
	}

	/**
	 * Static, so all instances share one snapshot and each connect overwrites it.
	 */
	private static StNetCfgInfo netCfg = new StNetCfgInfo();

	@Override
	public boolean connect() {
		boolean bRet = false;

		error = 0;
		int iTimes = 0;

		// Read before Ethernet is enabled, so it tells whether eth0 was present before this call.
		boolean isNcOpenedBefore = ProductSupport.getInstance().isEth0Present();

		/**
		 * 重试启动太网
		 */
		do {
			try {
				// Up to three attempts: a true result leaves the loop, the third false result
				// fails with E_NCARD_OPEN, and an interrupt fails at once.
				if (NetworkConfig.setEthernetEnabled(true))
					break;
			} catch (InterruptedException e) {
				e.printStackTrace();
				error = StConst.E_NCARD_OPEN;
				return false;
			}
			iTimes++;
			if (iTimes == 3) {
				error = StConst.E_NCARD_OPEN;
				return false;
			}
		} while (true);

		/**
		 * ST306/ST306B 通过广播通知网卡开关，其它机型等待1秒
		 */
		{
			ProductSupport.ProductModel product = null;
			if (ProductSupport.getInstance() != null) {
				product = ProductSupport.getInstance().getProductModel();
			}

			if (product != null
					&& (product == ProductSupport.ProductModel.ST306 || product == ProductSupport.ProductModel.ST306B)) {
				// On these models the broadcast carries closelan "no" when eth0 was already
				// present and "yes" otherwise.
				if (isNcOpenedBefore) {
					ActivityLauncher
							.sendBroadcast(new ActivityLauncher.IntentBuilder()
									.setAction("com.ralvivan.lanoper")
									.putExtra("closelan", "no"));
				} else {
					ActivityLauncher
							.sendBroadcast(new ActivityLauncher.IntentBuilder()
									.setAction("com.ralvivan.lanoper")
									.putExtra("closelan", "yes"));
				}

			} else {
				SystemClock.sleep(1000);
			}

		}

		// Taken before the default route is removed, so the failure path can put the gateway and
		// DNS back.
		netCfg.setIP(NetworkConfig.getEthIp());
		netCfg.setNetmask(NetworkConfig.getEthMask());
		netCfg.setDNS1(NetworkConfig.getDns1());
		netCfg.setDNS2(NetworkConfig.getDns2());
		netCfg.setGateway(NetworkConfig.getDefaultGateway());

		ProductSupport.getInstance().removeDefaultRoute();

		ProductSupport.getInstance().setPppoeAccount(this.getUser(),
				this.getPassword());
		ProductSupport.getInstance().enablePppoe();

		boolean bContinue = true;
		int iState = 0;
		int iCheckTimes = 0;
		// Set on the first CONNECTING state; a FAILED state seen before it is not treated as
		// failure, and polling goes on.
		boolean begained = false;

		// Polls link state every 300 ms and counts each check. CONNECTING marks dialing as begun;
		// FAILED ends the loop only after that. More than 60 checks, about 18 s, end it as a
		// failure.
		do {
			if (!bContinue) {
				if (bRet == false) {
					DebugLog.logDebug(TAG, "pppoe---------failed");

					// Waits up to about 20 s, which is 67 checks 300 ms apart, for PPPoE to report
					// a nonzero error; an interrupt ends the wait early, and the stored error
					// stays 0 if no error arrives.
					for (int waitMs = 20000; waitMs > 0; waitMs -= 300) {
						int iError = ProductSupport.getInstance().getPppoeError();
						/**
						 * 获取到了PPPoE错误的返回值,立即停止等待
						 */
						if (iError != 0)
							break;

						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
							break;
						}

					}
					setError(ProductSupport.getInstance().getPppoeError());

					NetworkConfig.setDefaultGateway(netCfg.getGateway());
					NetworkConfig.setDns1(netCfg.getDNS1());
					NetworkConfig.setDns2(netCfg.getDNS2());
					return bRet;
				}else {
					DebugLog.logDebug(TAG, "PPPoE OK");
					String strDNS1 = null;
					String strDNS2 = null;
					strDNS1 = SysProp.getSysProp("net.ppp0.dns1");
					DebugLog.logDebug(TAG, "DNS1 -" + strDNS1);
					// Each ppp0 DNS is copied only when non-empty, so otherwise the previous
					// system value stays.
					if (strDNS1 != null && strDNS1.length() > 0) {
						SysProp.setSysProp("net.dns1",
								strDNS1);
					}
					strDNS2 = SysProp.getSysProp("net.ppp0.dns2");
					DebugLog.logDebug(TAG, "DNS2 -" + strDNS2);
					if (strDNS2 != null && strDNS2.length() > 0) {
						SysProp.setSysProp("net.dns2",
								strDNS2);
					}
					DebugLog.logDebug(TAG, "PPPoE OKed");
					return bRet;
				}

			}

			iState = ProductSupport.getInstance().getLinkState();

			DebugLog.logDebug(TAG, "PPPoE checked" + iState);
			switch (iState) {
			case ShellCommands.PPP_STATE_UP: {// OK
				bContinue = false;
				bRet = true;
				break;
			}
			case ShellCommands.PPP_STATE_FAILED: {// failed
				// 只有拨号开始后的失败才算失败
				if (begained) {
					iCheckTimes++;

					bRet = false;
					bContinue = false;
				}
				break;
			}
			case ShellCommands.PPP_STATE_CONNECTING: {
				if (!begained) {
					begained = true;
				}
				break;
			}
			default:
				break;
			}
			if (bContinue) {
				if (++iCheckTimes > 60) {
					bContinue = false;
					bRet = false;
				}
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} while (true);
	}

	public void applyNetCfg(StNetCfgInfo nci) {
		// Reads the shared netCfg snapshot; the gateway, DNS1 and DNS2 are each applied only when
		// non-empty.
		String strGateway = netCfg.getGateway();
		if (strGateway != null && strGateway.length() > 0) {
			// The old default route on eth0 is deleted first so that the new gateway replaces it.
			ShellExecutor.execute("busybox route del default eth0");
			ShellExecutor.execute(String.format(Locale.ENGLISH,
					"busybox route add default gw %s eth0", strGateway));
		}

		String strDNS1 = netCfg.getDNS1();
		if (strDNS1 != null && strDNS1.length() > 0) {
			ShellExecutor
					.execute(String.format(Locale.ENGLISH, "setprop net.dns1 %s",
							strDNS1));
		}

		String strDNS2 = netCfg.getDNS2();
		if (strDNS2 != null && strDNS2.length() > 0) {
			ShellExecutor.execute(String.format(Locale.ENGLISH,
					"setprop net.dns2 %s", strDNS2));
		}
	}

	@Override
	public boolean disconnect() {
		// Disables PPPoE and returns false in every case.
		ProductSupport.getInstance().disablePppoe();
		return false;
	}

	public boolean applyStoredConfig() {
		// Reapplies the whole snapshot as a static eth0 setup and returns true whatever the
		// individual calls report.
		boolean bRet = true;
		NetworkConfig.setEthernetStaticIp(netCfg.getIP(), netCfg.getNetmask());
		NetworkConfig.setDefaultGateway(netCfg.getGateway());
		NetworkConfig.setDns1(netCfg.getDNS1());
		NetworkConfig.setDns2(netCfg.getDNS2());
		return bRet;
	}
}
