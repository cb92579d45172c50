package com.ralvivan.support.uhf.util;

import android.util.Log;

/**
 * Log of the UHF reader's serial traffic.
 */
public final class RfidLog {
	private RfidLog() {
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	/** Bytes as upper-case hex pairs separated by spaces; "null" for null. */
	public static String toHex(byte[] bytes) {
		if (bytes == null)
			return "null";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0)
				sb.append(' ');
			sb.append(String.format("%02X", bytes[i] & 0xFF));
		}
		return sb.toString();
	}
}
