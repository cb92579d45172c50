/*
 * Static helpers that write UHF reader messages to Android's error log and turn byte arrays into
 * hex text.
 */
package com.ralvivan.support.uhf.util;

import android.util.Log;

import com.ralvivan.iot.support.util.ByteUtils;

/**
 * Log of the UHF reader's serial traffic.
 */
public final class RfidLog {
	private RfidLog() {
	}

	public static void e(String tag, String msg) {
		// A null msg is logged as the text "null".
		Log.e(tag, String.valueOf(msg));
	}

	/** Bytes as upper-case hex pairs separated by spaces; "null" for null. */
	public static String toHex(byte[] bytes) {
		return bytes == null ? "null" : ByteUtils.toHexString(bytes);
	}
}
