/*
 * Robolectric tests of barcode scanning on products ST306, ST307 and ST317 and on an unknown
 * product, each with a scanner script on the named serial device. The scanner that
 * BarcodeScannerSelector chooses is cached in its static field, so the field is cleared after each
 * product switch and after each test. Otherwise a later test would reuse a scanner chosen for
 * another product.
 */
package com.ralvivan.support.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvivan.standin.StandIns;
import com.ralvivan.support.openapi.StBarcodeScanner;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerTest {

	/** The product, and no scanner chosen yet (the selector keeps the first one it chose). */
	private void useProduct(String name) throws Exception {
		StandIns.product(name);
		forgetScanner();
	}

	/** Other tests find no scanner chosen either. */
	@After
	public void forgetScanner() throws Exception {
		Field scanner = BarcodeScannerSelector.class.getDeclaredField("scanner");
		scanner.setAccessible(true);
		// With the static field null, the next lookup chooses a scanner for the current product.
		scanner.set(null, null);
	}

	/**
	 * Scans twice with the stand-in holding one code: the code, then null after the wait. The
	 * ST317's scanner sends it at its line's pace, in several reads.
	 */
	private void scanOn(String product, String dev, String trigger) throws Exception {
		useProduct(product);
		Process scanner = StandIns.startDevice("scanner", dev, trigger, "6901234567892");
		try {
			assertEquals("6901234567892", StBarcodeScanner.getInstance().scan());
			// The script holds one code, so the second scan must wait in vain and return null.
			assertNull(StBarcodeScanner.getInstance().scan());
		} finally {
			scanner.destroy();
		}
	}

	@Test
	public void scanOnSt306ReadsThroughSerialRead() throws Exception {
		scanOn("ST306", "ttyHS0", "U");
	}

	@Test
	public void scanOnSt307ReadsThroughSerialRead() throws Exception {
		scanOn("ST307", "ttyHS0", "U");
	}

	@Test
	public void scanOnSt317ReadsTheSerialPort() throws Exception {
		scanOn("ST317", "ttyHS1", "start_scan");
	}

	@Test
	public void managerReadsTwoCodesAndARestartOpensThePortOnce() throws Exception {
		useProduct("ST317");
		Process scanner = StandIns.startDevice("scanner", "ttyHS1", "start_scan", "111", "222");
		try {
			BarcodeManager manager = BarcodeManager.getInstance();
			assertTrue(manager.start());
			assertEquals("111", manager.readBarcode());
			assertEquals("222", manager.readBarcode());
			manager.stop();
			assertTrue(manager.start());
			// After stop and a second start, exactly one descriptor on ttyHS1 may be open. So stop
			// must release the port and start must open it only once.
			assertEquals(1, StandIns.openCount("ttyHS1"));
			manager.stop();
		} finally {
			scanner.destroy();
		}
	}

	@Test
	public void anUnknownProductHasNoScanner() throws Exception {
		useProduct("XY100");
		// An unknown product must fail start and must make scan return null rather than throw.
		assertFalse(BarcodeManager.getInstance().start());
		assertNull(StBarcodeScanner.getInstance().scan());
	}
}
