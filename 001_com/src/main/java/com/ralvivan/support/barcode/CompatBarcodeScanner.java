/*
 * Drives the scanner through SerialReadJni and sysfs shell commands. start powers the device and
 * runs the blocking openSerialPort on a background thread, whose lifetime is tracked in portOpen
 * under lock. readBarcode triggers a scan and waits on reader.flag2Sync for the native callback to
 * post a result. stop powers off and closes the port.
 */
package com.ralvivan.support.barcode;

import android.os.SystemClock;
import android.util.Log;

import com.android.serialread.SerialReadJni;
import com.ralvivan.support.util.DebugLog;

import java.io.IOException;

class CompatBarcodeScanner implements BarcodeScanner {

	public static final String TAG = "BarcodeSerialReadCompatible";
	SerialReadJni reader = new SerialReadJni();

	private boolean ended = false;
	private boolean portOpen = false;

	CompatBarcodeScanner() {
		try {
			// A failed load is only logged, so the first native call would then throw
			// UnsatisfiedLinkError.
			System.loadLibrary("SerialRead");
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			Log.e("BarcodeSerialRead", "loadLibrary" + e.getMessage());
		}
		DebugLog.logError(TAG, "BarcodeSerialRead");
	}

	private Object lock = new Object();

	@Override
	public synchronized boolean start() {
		DebugLog.logError(TAG, "----------------begain:开始-------------");

		synchronized (this) {
			synchronized (lock) {
				// A session left open by an earlier start is shut down first, and start then waits
				// for the background thread to clear portOpen; an interrupt returns false.
				if (portOpen) {
					stopScan();
					stop();
					while (portOpen) {
						try {
							lock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
							lock.notifyAll();
							return false;
						}
					}
				}
				lock.notifyAll();
			}

			// Cleared so isRunning can report true again once the new thread sets portOpen.
			ended = false;
			// 开启独立线程openSerialPort()
			new Thread(new Runnable() {
				@Override
				public void run() {
					synchronized (lock) {
						// start does not wait for this, so portOpen may still be false when start
						// returns.
						portOpen = true;
						lock.notifyAll();
					}
					DebugLog.logError(TAG, "openSerialPort:开始" + Thread.currentThread().getId());
					// 串口打开期间此调用阻塞
					reader.openSerialPort();
					DebugLog.logError(TAG, "openSerialPort:结束" + Thread.currentThread().getId());

					synchronized (lock) {
						portOpen = false;
						// Wakes a start waiting in the loop above.
						lock.notifyAll();
					}
				}
			}).start();

			String[] powerOn = { "sh", "-c", "echo on > /sys/devices/platform/scan_se955/power_status" };
			try {
				Runtime.getRuntime().exec(powerOn);
			} catch (IOException e) {
				DebugLog.logError("SerialPortService", "onCreate Error->" + e);
			}
			// Pauses 400 ms after the power-on command before start returns true.
			SystemClock.sleep(400);
			this.notifyAll();
		}
		DebugLog.logError(TAG, "begain:完成");
		return true;
	}

	@Override
	public synchronized String readBarcode() {
		DebugLog.logError(TAG, "start:开始");

		String barcodeStr = null;
		synchronized (this) {
			String[] scanOn = { "sh", "-c", "echo on > /sys/devices/platform/scan_se955/start_scan" };
			String trigger = "U";
			// A result already posted is returned without triggering a new scan.
			if (reader.writtenFileNameEFS == null) {
				try {
					Runtime.getRuntime().exec(scanOn);
					reader.sendResult(trigger.getBytes(), trigger.length());
				} catch (IOException e) {
					DebugLog.logError("SerialPortService", "onCreate Error->" + e);
				}
			}

			synchronized (reader.flag2Sync) {
				if (reader.writtenFileNameEFS == null) {
					try {
						// Two waits of 2000 ms each, so a read waits at most about 4 s; a notify
						// that brings no result still leaves the second wait.
						reader.flag2Sync.wait(2000);
						if (reader.writtenFileNameEFS == null) {
							reader.flag2Sync.wait(2000);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (reader.writtenFileNameEFS == null) {
					barcodeStr = null;
				} else {
					barcodeStr = String.valueOf(reader.writtenFileNameEFS);
				}
				// Cleared so the next read does not return the same barcode.
				reader.writtenFileNameEFS = null;
				reader.flag2Sync.notifyAll();
			}
			this.notifyAll();
		}
		DebugLog.logError(TAG, "start:完成");
		return barcodeStr;
	}

	@Override
	public synchronized void stopScan() {
		DebugLog.logError(TAG, "stop:开始");
		synchronized (this) {
			String[] scanOff = { "sh", "-c", "echo off >/sys/devices/platform/scan_se955/start_scan" };
			try {
				Runtime.getRuntime().exec(scanOff);
			} catch (IOException e) {
				DebugLog.logError("SerialPortService", "onDestroy Error->" + e);
			}
			this.notifyAll();
		}
		DebugLog.logError(TAG, "stop:完成");
	}

	@Override
	public synchronized void stop() {
		DebugLog.logError(TAG, "end:开始");

		synchronized (this) {
			// Setting ended makes isRunning false at once, before the background thread clears
			// portOpen.
			ended = true;
			String[] powerOff = { "sh", "-c", "echo off > /sys/devices/platform/scan_se955/power_status" };
			try {
				Runtime.getRuntime().exec(powerOff);
			} catch (IOException e) {
				DebugLog.logError("SerialPortService", "onDestroy Error->" + e);
			}
			reader.closeSerialPort();
			this.notifyAll();
		}
		DebugLog.logError(TAG, "end:结束");
	}

	@Override
	@Deprecated
	public boolean isRunning() {
		synchronized (this) {
			this.notifyAll();
			return portOpen && !ended;
		}
	}

}
