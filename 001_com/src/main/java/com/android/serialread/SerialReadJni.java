/*
 * Bridges Java to a native serial library. The native methods open, close and write to the port.
 * The native side hands each received packet's size to PimPktProcess, which copies the bytes and
 * posts them in writtenFileNameEFS under flag2Sync. Callers wait on flag2Sync until that field
 * becomes non-null, then reset it to null.
 */
package com.android.serialread;

import android.content.ContentResolver;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.ralvivan.support.util.DebugLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SerialReadJni {
	byte[] baInput;
	public String writtenFileNameEFS = null;
	/**
	 * Boolean.valueOf(true) yields the shared Boolean.TRUE, so every instance waits and notifies
	 * on the same monitor.
	 */
	public final Boolean flag2Sync = Boolean.valueOf(true);

	private ContentResolver contentResolver;
	private TelephonyManager tm;
	private TelephonyManager tmGsm;
	private Context mcontext;

	public native void openSerialPort();

	public native void closeSerialPort();

	public native void setInputArray(byte[] oinData, int oinDataSize);

	public native void sendResult(byte[] res, int resLen);

	public native void sendResultEfs(byte[] res, int resLen);

	public native int getTotalPacketsNum();

	public native void openSerialPortQXDM();

	public native void closeSerialPortQXDM();

	public native void shellStartDdbFile();

	public void setContentResolver(ContentResolver crInput) {
		contentResolver = crInput;
	}

	public void setTelephonyManager(TelephonyManager tmInput) {
		tm = tmInput;
	}

	public void setTelephonyManagerGsm(TelephonyManager tmInput) {
		tmGsm = tmInput;
	}

	public void setContext(Context contextInput) {
		mcontext = contextInput;
	}

	public void javaOpenPortError() {
	}

	/**
	 * Counts of 0 or 1 are ignored. The bytes copied in are decoded with the platform charset
	 * and CR/LF removed; only a non-empty result replaces writtenFileNameEFS and wakes waiters.
	 */
	public void PimPktProcess(int size) {
		String temp;
		if (size > 1) {
			baInput = new byte[size];
			// The native call fills baInput with the received bytes.
			setInputArray(baInput, size);
			temp = new String(baInput, 0, size);
			// Removes every CR and LF wherever it occurs, not just at the end.
			Pattern p = Pattern.compile("\r|\n");
			Matcher ma = p.matcher(temp);
			temp = ma.replaceAll("");

			DebugLog.logError("SerialReadJni", "收到结果" + temp);
			if (temp.length() > 0) {
				synchronized (flag2Sync) {
					writtenFileNameEFS = temp;
					DebugLog.logInfo("SerialReadJni", "收到结果：" + temp);
					flag2Sync.notifyAll();
				}
			}
		}
	}

}
