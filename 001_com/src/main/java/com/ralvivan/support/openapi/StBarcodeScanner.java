package com.ralvivan.support.openapi;

import com.ralvivan.iot.support.barcode.BarcodeDeviceProvider;
import com.ralvivan.iot.support.barcode.BarcodeScanner;
import com.ralvivan.iot.support.platform.Platform;
import com.ralvivan.support.barcode.BarcodeManager;
import com.ralvivan.support.util.SysProp;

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
		// A platform with an IoT barcode module scans with the provider's scanner that its setting
		// names, powered for this one scan.
		String iot = SysProp.getSysProp(Platform.PROP_BARCODE_SCANNER).trim();
		if (iot.length() == 0) {
			return BarcodeManager.getInstance().readBarcode();
		}
		BarcodeScanner scanner = BarcodeDeviceProvider.valueOf(iot).getBarcodeDevice();
		if (!scanner.init()) {
			return null;
		}
		try {
			scanner.waitBeforeNextScan();
			BarcodeScanner.BarcodeResult result = scanner.readBarcode();
			return result == null ? null : result.toString();
		} finally {
			scanner.stopTrigger();
			scanner.release();
		}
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
