package com.ralvivan.support.openapi;

import com.ralvivan.support.barcode.BarcodeManager;

public final class StBarcodeScanner {
	private static StBarcodeScanner mSinglton;

	/**
	 * The model of a barcode scanner.
	 */
	public static enum BarcodeScannerModel {
		BarcodeScannerModelUnknown
	}

	/**
	 *
	 * Start scan barcode and return the decoded contents in string;<br>
	 *
	 * @return The contents of barcode<br>
	 */
	public synchronized String scan() throws InterruptedException {
		return BarcodeManager.getInstance().readBarcode();
	}

	/**
	 * Lazy singleton; the class lock keeps two threads from creating two instances.
	 */
	public static synchronized StBarcodeScanner getInstance() {
		if (mSinglton == null) {
			mSinglton = new StBarcodeScanner();
		}
		return mSinglton;
	}
	private StBarcodeScanner() {
	}
}
