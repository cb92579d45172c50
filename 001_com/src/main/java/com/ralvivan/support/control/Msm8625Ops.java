/*
 * Drives the hardware of MSM8625-based products by writing on or off into /proc control files and
 * running shell commands through ShellExecutor. It reads state back by parsing command output or a
 * system property. Several feature switches first ask the ProductSupport singleton for the product
 * model; for ST308 and ST309 they print a stack trace as a warning before acting. Enable paths
 * that need power write vbat_en before their own pin. PPPoE work goes through command strings held
 * in ShellCommands.
 */
package com.ralvivan.support.control;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralvivan.support.command.ShellCommands;
import com.ralvivan.support.util.ShellExecutor;
import com.ralvivan.support.util.SysProp;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Msm8625Ops implements PlatformControl {
	private final String TAG = "SYSCTL_8625";

	/**
	 * Only this package or subclasses can create it; ProductSupport builds one for ST308, ST309
	 * and ST317.
	 */
	protected Msm8625Ops() {

	}

	@Override
	public void enableLan() {
		ShellExecutor.execute("echo on > /proc/gpio129_ctl");
		enableVbat();
		ShellExecutor.execute("start openlan");
	}

	@Override
	public void disableLan() {
		ShellExecutor.execute("echo off > /proc/gpio129_ctl");
		ShellExecutor.execute("start closelan");
	}

	@Override
	public void powerOnModule() {

	}

	@Override
	public void powerOffModule() {

	}

	@Override
	public void enableUsbDc() {
		// Only ST308, ST309 and ST317 reach the vbat and usb_dc_en writes; any other model returns
		// without touching hardware.
		switch (ProductSupport.getInstance().getProductModel()) {
		case ST308:
		case ST309:
			new Exception("当前是ST308平台，本平台没有Ad功能，请确认代码没有调用此功能").printStackTrace();
		case ST317:
			enableVbat();
			ShellExecutor.execute("echo on >/proc/usb_dc_en");
			break;
		default:
			break;

		}
	}

	@Override
	public void disableUsbDc() {
		switch (ProductSupport.getInstance().getProductModel()) {
		case ST308:
		case ST309:
			new Exception("当前是ST308平台，本平台没有Ad功能，请确认代码没有调用此功能").printStackTrace();
		case ST317:
			ShellExecutor.execute("echo off >/proc/usb_dc_en");
			break;
		default:
			break;

		}
	}

	@Override
	public boolean isModemEnabled() {
		switch (ProductSupport.getInstance().getProductModel()) {
		case ST308:
		case ST309:
			new Exception("当前是ST308平台，本平台没有Ad功能，请确认代码没有调用此功能").printStackTrace();
		default:
			break;

		}
		// Every model reaches this read; the switch above only adds a warning for ST308 and ST309.
		return checkSysFlag("/proc/usb_dc_en");
	}

	@Override
	public void enableRedLight() {
		switch (ProductSupport.getInstance().getProductModel()) {
		case ST308:
		case ST309:
			new Exception("当前是ST308平台，本平台没有红光功能，请确认代码没有调用此功能").printStackTrace();
			break;
		default:
			break;
		}
		enableVbat();
		ShellExecutor.execute("echo on > /proc/gpio77_ctl");

	}

	@Override
	public void disableRedLight() {
		switch (ProductSupport.getInstance().getProductModel()) {
		case ST308:
		case ST309:
			new Exception("当前是ST308平台，本平台没有红光功能，请确认代码没有调用此功能").printStackTrace();
			break;
		default:
			break;
		}
		ShellExecutor.execute("echo off > /proc/gpio77_ctl");

	}

	@Override
	public void enableTrace() {
		switch (ProductSupport.getInstance().getProductModel()) {
		case ST308:
		case ST309:
			new Exception("当前是ST308平台，本平台没有巡迹功能，请确认代码没有调用此功能").printStackTrace();
			break;
		default:
			break;
		}
		enableVbat();
		ShellExecutor.execute("echo on > /proc/gpio76_ctl");
	}

	@Override
	public void disableTrace() {
		switch (ProductSupport.getInstance().getProductModel()) {
		case ST308:
		case ST309:
			new Exception("当前是ST308平台，本平台没有巡迹功能，请确认代码没有调用此功能").printStackTrace();
			break;
		default:
			break;
		}
		ShellExecutor.execute("echo off > /proc/gpio76_ctl");
	}

	@Override
	public void enableFiber() {
		switch (ProductSupport.getInstance().getProductModel()) {
		case ST308:
		case ST309:
			new Exception("当前是ST308平台，本平台没有光功功能，请确认代码没有调用此功能").printStackTrace();
			break;
		default:
			break;
		}
		enableVbat();
		ShellExecutor.execute("echo on > /proc/gpio130_ctl");

	}

	@Override
	public void disableFiber() {
		switch (ProductSupport.getInstance().getProductModel()) {
		case ST308:
		case ST309:
			new Exception("当前是类ST308平台，本平台没有光功功能，请确认代码没有调用此功能").printStackTrace();
			break;
		default:
			break;
		}
		ShellExecutor.execute("echo off > /proc/gpio130_ctl");
	}

	/**
	 * Does nothing here; on this platform the MAC step is prepareMac, which only powers vbat.
	 */
	@Override
	public void applyMac() {}

	@Override
	public void setPppoeCredentials(String strUser, String strPassword) {
		// Builds one shell line of the form echo user '<user>' password '<pass>' >path, so the
		// file named by ShellCommands.AIM_INFO_PATH gets the credentials.
		String strPPPoEParam = null;
		strPPPoEParam = new StringBuilder("echo user ").append(shellQuote(strUser)).append(" password ")
				.append(shellQuote(strPassword)).append(" >").append(ShellCommands.AIM_INFO_PATH).toString();

		ShellExecutor.execute(strPPPoEParam);

	}

	// Wraps a value in single quotes so the shell passes it to echo literally
	private static String shellQuote(String value) {
		// String.valueOf turns null into the text null, and each embedded quote becomes '\''
		// (close, escaped quote, reopen), so it's becomes 'it'\''s'.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	@Override
	public void startPppoe() {
		ShellExecutor.execute(ShellCommands.START_PPPOE_CMD);

	}

	@Override
	public void stopPppoe() {
		ShellExecutor.execute(ShellCommands.STOP_PPPOE_CMD);
	}

	@Override
	public void startDhcp() {
		ShellExecutor.execute(ShellCommands.START_DHCP_CMD);
	}

	@Override
	public int getPppoeState() {

		// -1 stays when the command prints nothing; otherwise only the first line counts:
		// "unknown" gives 1, "down" gives 2, and any other text, such as "up", gives 3.
		int iState = -1;
		List<String> listRet = null;
		String strRes = null;
		String strComm = ShellCommands.PPP0_STATE_CMD;

		listRet = ShellExecutor.execute(strComm);
		if (listRet.size() > 0) {
			strRes = listRet.get(0);
			if (strRes.equals("unknown")) {
				iState = 1;
			} else if (strRes.equals("down")) {
				iState = 2;
			} else {
				iState = 3;
			}
		}

		return iState;
	}

	@Override
	public boolean hasEth0() {
		boolean bRet = false;
		List<String> listRet = null;
		int iCount = 0;
		String strTemp = null;

		listRet = ShellExecutor.execute("cat /proc/net/dev");
		iCount = listRet.size();
		if (iCount > 0) {
			for (int i = 0; i < iCount; i++) {
				// Lines are trimmed because /proc/net/dev pads interface names with leading
				// spaces; the loop keeps scanning after a match, and any eth0 line makes the
				// result true.
				strTemp = listRet.get(i).trim();
				if (strTemp.startsWith("eth0")) {
					bRet = true;
				}
			}
		}

		return bRet;
	}

	@Override
	public int getPppoeError() {

		int iError = 0;

		String strError = SysProp.getSysProp("net.gprs.ppp-exit").trim();
		Log.d(TAG, new StringBuilder("检查pppoe状态-----down , error --").append(strError).toString());

		if (strError.length() > 0) {
			// matches() needs the whole trimmed string to be digits: "12" becomes 12, while "-1"
			// or "12a" leave the result at 0, as does an empty property.
			Pattern pattern = Pattern.compile("[0-9]*");
			Matcher isNum = pattern.matcher(strError);
			if (isNum.matches()) {
				iError = Integer.parseInt(strError);
			}
		}

		return iError;
	}

	@Override
	public void setPppoeVisible(Context ct, boolean bShow) {
		if (ct == null)
			return;

		// The flag travels as the boolean extra ShowPppoe on a broadcast; setNetcardVisible
		// mirrors this with its own action and extra name, and both return quietly on a null
		// Context.
		Intent mIntent = new Intent("android.intent.action.pppoe");
		mIntent.putExtra("ShowPppoe", bShow);
		ct.sendBroadcast(mIntent);

	}

	@Override
	public void setNetcardVisible(Context ct, boolean bShow) {
		if (ct == null)
			return;

		Intent mIntent = new Intent("android.intent.action.netcard");
		mIntent.putExtra("ShowNetcard", bShow);
		ct.sendBroadcast(mIntent);
	}

	/**
	 * Powers the rail that the LAN, USB DC, red light, trace and fiber enables and prepareMac
	 * switch on first; nothing in this class writes it off.
	 */
	protected void enableVbat() {
		ShellExecutor.execute("echo on >/proc/vbat_en");
	}

	private boolean checkSysFlag(String str) {
		// The verdict comes from the first line holding "=": "en=1" gives true, "en=0" gives
		// false; lines without "=" are skipped, and no such line gives false.
		List<String> listStrings = ShellExecutor.execute("cat " + str);
		for (int i = 0; i < listStrings.size(); i++) {
			try {
				String string = listStrings.get(i);
				if (!string.contains("=")) {
					continue;
				}
				String[] parts = string.split("=");
				// A line like "en=" splits to one element, so parts[1] throws. The catch logs it and
				// the loop moves on to the next line.
				if (!parts[1].trim().contains("1")) {
					return false;
				} else {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return false;
	}

	@Override
	public void prepareMac() {
		enableVbat();
	}
}
