/*
 * Static checks of device conditions. isWifiConnected reports whether Wi-Fi is enabled and DHCP
 * gave one fixed gateway address. isModemReady reports whether ProductSupport sees the Ethernet
 * card, and isScreenOn reports whether the screen is on.
 */
package com.ralvivan.support.modem;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.ralvivan.support.control.ProductSupport;

public class DeviceState {

	public static boolean isWifiConnected(Context context) {
		try {
			WifiManager wifiManager = ((WifiManager) context
					.getSystemService(Context.WIFI_SERVICE));
			final int wifiState = wifiManager.getWifiState();
			switch (wifiState) {
			case WifiManager.WIFI_STATE_ENABLED: {
				final DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
				// gateway must be 192.168.1.1
				if (dhcpInfo == null || dhcpInfo.gateway != (192 | (168 << 8) | (1 << 16) | (1 << 24))) {
					return false;
				} else {
					return true;
				}
			}
			default: {
				return false;
			}
			}
		} catch (Exception e) {
			// Any failure here, such as a null WifiManager, reports the Wi-Fi as not connected.
			e.printStackTrace();
			return false;
		}
	}

	public static boolean isModemReady() {
		return ProductSupport.getInstance().isEth0Present();
	}

	public static boolean isScreenOn(Context context) {
		return ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
				.isScreenOn();
	}
}
