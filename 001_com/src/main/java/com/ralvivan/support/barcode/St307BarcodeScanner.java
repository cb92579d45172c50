/*
 * Runs the scanner through SerialReadJni, with sysfs commands issued by ShellCommand, which waits
 * for each command to exit. start powers the device, starts the blocking openSerialPort on
 * readerThread and waits until that thread has set portOpen. An interrupt during start rolls back
 * with stopScan and stop. readBarcode discards any earlier result, triggers a scan and waits up to
 * 4 s on reader.flag2Sync for the posted barcode.
 */
package com.ralvivan.support.barcode;

import com.android.serialread.SerialReadJni;
import com.ralvivan.support.util.DebugLog;

import java.io.IOException;
import java.io.InputStream;

class St307BarcodeScanner implements BarcodeScanner {

	public static final String TAG = "BarcodeSerialReadSt307";
	SerialReadJni reader = new SerialReadJni();

	private boolean ended = false;
	/**
	 * volatile because the reader thread sets it without holding the monitor that isRunning uses.
	 */
	private volatile boolean portOpen = false;

	St307BarcodeScanner() {
		try {
			System.loadLibrary("SerialRead");
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			DebugLog.logError("BarcodeSerialRead", "loadLibrary" + e.getMessage());
		}
		DebugLog.logError(TAG, "BarcodeSerialRead");
	}

	private Object lock = new Object();
	private Thread readerThread;

	@Override
	public synchronized boolean start() throws InterruptedException {
		DebugLog.logError(TAG, "-------------------begain:开始--------------------");

		synchronized (this) {
			synchronized (lock) {
				// An open port from an earlier start is closed first, and start waits for the
				// reader thread to clear portOpen; an interrupt propagates.
				if (portOpen) {
					stopScan();
					stop();
					while (portOpen) {
						lock.wait();
					}
				}
				lock.notifyAll();
			}

			ended = false;
			// 开启独立线程openSerialPort()
			try {
				String[] powerOn = { "sh", "-c", "echo on > /sys/devices/platform/scan_se955/power_status" };
				// A failed power-on is only logged; start still goes on and returns true.
				if (!ShellCommand.execute(powerOn)) {
					DebugLog.logError(TAG, "begain:加电不成功" + Thread.currentThread().getId());
				}
				// A one-element array gives the anonymous Runnable a flag it can set and a monitor
				// both threads share.
				final boolean[] threadRun = new boolean[1];
				readerThread = new Thread(new Runnable() {
					@Override
					public void run() {
						// Set before threadRun is signalled, so portOpen is already true when
						// start's wait below ends.
						portOpen = true;
						synchronized (threadRun) {
							threadRun[0] = true;
							threadRun.notifyAll();
						}
						DebugLog.logError("SerialReadJni", "openSerialPort:开始" + Thread.currentThread().getId());
						// 串口打开期间此调用阻塞
						reader.openSerialPort();
						DebugLog.logError("SerialReadJni", "openSerialPort:结束" + Thread.currentThread().getId());
						synchronized (lock) {
							portOpen = false;
							readerThread = null;
							lock.notifyAll();
						}
					}

				});
				readerThread.start();
				synchronized (threadRun) {
					// The loop rechecks the flag, so a spurious wakeup does not end the wait
					// early.
					while (!threadRun[0]) {
						try {
							threadRun.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
							throw e;
						}
					}
					threadRun.notifyAll();
				}
			} catch (InterruptedException e) {
				try {
					stopScan();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				try {
					stop();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				throw e;
			}
		}
		DebugLog.logError(TAG, "begain:完成");
		return true;
	}

	@Override
	public synchronized String readBarcode() throws InterruptedException {
		DebugLog.logError(TAG, "start:开始");

		String barcodeStr = null;
		synchronized (this) {
			synchronized (reader.flag2Sync) {
				// Dropping any earlier result means only a barcode posted after this point is
				// returned.
				reader.writtenFileNameEFS = null;
				reader.flag2Sync.notifyAll();
			}
			String[] scanOn = { "sh", "-c", "echo on > /sys/devices/platform/scan_se955/start_scan" };
			if (!ShellCommand.execute(scanOn)) {
				DebugLog.logError(TAG, "start:发送信号不成功");
			}
			final String trigger = "U";
			reader.sendResult(trigger.getBytes(), trigger.length());
			synchronized (reader.flag2Sync) {
				if (reader.writtenFileNameEFS == null) {
					try {
						DebugLog.logError(TAG, "start:没有值，等待，最大等待4秒");
						// A notify from PimPktProcess ends the wait early; an interrupt is only
						// printed, and the result is still checked.
						reader.flag2Sync.wait(4000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (reader.writtenFileNameEFS == null) {
					barcodeStr = null;
				} else {
					barcodeStr = String.valueOf(reader.writtenFileNameEFS);
				}
				reader.writtenFileNameEFS = null;
				reader.flag2Sync.notifyAll();
			}
			this.notifyAll();
		}
		DebugLog.logError(TAG, "start:完成：" + barcodeStr);
		return barcodeStr;
	}

	@Override
	public synchronized void stopScan() throws InterruptedException {
		DebugLog.logError(TAG, "stop:开始");
		synchronized (this) {
			try {
				String[] scanOff = { "sh", "-c", "echo off >/sys/devices/platform/scan_se955/start_scan" };
				ShellCommand.execute(scanOff);
			} finally {
				DebugLog.logError(TAG, "stop:完成");
			}
		}
	}

	@Override
	public synchronized void stop() throws InterruptedException {
		DebugLog.logError(TAG, "end:开始");

		synchronized (this) {
			ended = true;
			// The port is closed before power-off; ended, set just above, makes isRunning false at
			// once.
			reader.closeSerialPort();
			String[] powerOff = { "sh", "-c", "echo off > /sys/devices/platform/scan_se955/power_status" };
			ShellCommand.execute(powerOff);
		}
		DebugLog.logError(TAG, "end:结束");
	}

	@Override
	public boolean isRunning() {
		synchronized (this) {
			this.notifyAll();
			return portOpen && !ended;
		}
	}

	public static class ShellCommand {
		/**
		 * Returns false only if the process cannot be started; a command that runs and fails still
		 * returns true.
		 */
		public static boolean execute(String[] cmdline) throws InterruptedException {
			Process process = null;
			try {
				process = Runtime.getRuntime().exec(cmdline);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			// Both streams are read to the end and closed before waitFor; read or close errors are
			// only printed.
			InputStream es = process.getErrorStream();
			if (es != null) {
				try {
					while (es.read() >= 0) {
						// 读尽输出，避免进程阻塞
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					es.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			InputStream is = process.getInputStream();
			if (is != null) {
				try {
					while (is.read() >= 0) {
						// 读尽输出，避免进程阻塞
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				// An interrupt during waitFor propagates to the caller, and destroy still runs.
				process.waitFor();
			} finally {
				process.destroy();
			}
			System.gc();
			return true;
		}
	}

}
