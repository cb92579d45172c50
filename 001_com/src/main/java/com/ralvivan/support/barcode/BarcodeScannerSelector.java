/*
 * Delegates every BarcodeScanner call to one scanner, chosen on the first start from
 * ProductSupport's platform type. Until then, readBarcode returns null, isRunning returns false,
 * and stopScan and stop do nothing.
 */
package com.ralvivan.support.barcode;

import com.ralvivan.support.control.ProductSupport;
import com.ralvivan.support.control.ProductSupport.PlatformType;

/**
 * 内部使用的单例，按平台类型选择并持有一个BarcodeScanner对象。<br>
 * 所有操作都在本对象上同步。
 */
class BarcodeScannerSelector implements BarcodeScanner {
	/**
	 * Static, so the chosen implementation is kept for the life of the class.
	 */
	private static BarcodeScanner scanner = null;
	private static BarcodeScannerSelector instance;

	@Override
	public synchronized boolean start() throws InterruptedException {
		// Created only once; later starts reuse the same implementation, even after stop.
		if (scanner == null) {
			ProductSupport product = ProductSupport.getInstance();
			if (product == null) {
				return false;
			}
			PlatformType pf = product.getPlatformType();
			if (pf == PlatformType.MSM7625) {
				scanner = new CompatBarcodeScanner();
			} else if (pf == PlatformType.MSM7627) {
				scanner = new St307BarcodeScanner();
			} else if (pf == PlatformType.MSM8625) {
				scanner = new SerialBarcodeScanner();
			} else {
				// An unknown platform, like a missing ProductSupport, returns false and leaves
				// scanner null, so the next start tries again.
				return false;
			}
		}
		return scanner.start();
	}

	@Override
	public String readBarcode() throws InterruptedException {
		synchronized (this) {
			return scanner == null ? null : scanner.readBarcode();
		}
	}

	@Override
	public void stopScan() throws InterruptedException {
		synchronized (this) {
			if (scanner != null) {
				scanner.stopScan();
			}
		}
	}

	@Override
	public void stop() throws InterruptedException {
		synchronized (this) {
			if (scanner != null) {
				scanner.stop();
			}
		}
	}

	@Override
	public boolean isRunning() {
		synchronized (this) {
			return scanner != null ? scanner.isRunning() : false;
		}
	}

	synchronized static BarcodeScannerSelector getInstance() {
		if (instance == null) {
			instance = new BarcodeScannerSelector();
		}
		return instance;
	}

	private BarcodeScannerSelector() {
	}
}
