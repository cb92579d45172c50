/*
 * Each method switches or queries one piece of platform hardware or networking: module power, USB
 * DC, the fiber and LAN links, PPPoE credentials and sessions, DHCP, the red light, tracing and
 * the MAC steps. The int PPPoE state and error are coded by each implementation, and the two
 * visibility calls take a Context.
 */
package com.ralvivan.support.control;

import android.content.Context;

/**
 * 各平台的硬件控制，由ProductSupport按产品型号选择
 */
public interface PlatformControl {
	void powerOnModule();

	void powerOffModule();

	void enableUsbDc();

	void disableUsbDc();

	void enableFiber();

	void disableFiber();

	void enableLan();

	void disableLan();

	void setPppoeCredentials(String strUser, String strPassword);

	void startPppoe();

	void stopPppoe();

	void startDhcp();

	int getPppoeState();

	boolean hasEth0();

	int getPppoeError();

	void setPppoeVisible(Context ct, boolean bShow);

	void setNetcardVisible(Context ct, boolean bShow);

	void enableRedLight();

	void disableRedLight();

	boolean isModemEnabled();

	void enableTrace();

	void disableTrace();

	void applyMac();

	void prepareMac();
}
