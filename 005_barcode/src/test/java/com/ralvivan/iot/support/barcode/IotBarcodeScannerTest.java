/*
 * Tests the IoT barcode path on a platform set up with an IoT module and a barcode model. Scanners
 * are chosen through the scanner setting or taken from BarcodeDeviceProvider; afterwards the
 * module power file and the port open count are checked. The serial scanner reads from a device
 * process on ttyS3, while the imager's code is set through StandIns.imager. @Before enables Code
 * 128 in the default preferences, and @After clears the setting, the imager and the process.
 */
package com.ralvivan.iot.support.barcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.ralvivan.iot.support.platform.Platform;
import com.ralvivan.standin.StandIns;
import com.ralvivan.support.openapi.StBarcodeScanner;
import com.ralvivan.support.util.SharedPrefs;
import com.ralvivan.support.util.SysProp;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IotBarcodeScannerTest {
    private Process scanner;

    /** A Delta platform with barcode module model Bravo on the stand-in module port. */
    @Before
    public void platform() {
        StandIns.iotModule();
        SysProp.setSysProp(Platform.PROP_PRODUCT, "Delta");
        SysProp.setSysProp(Platform.PROP_BARCODE_MODEL, "Bravo");
        Context app = RuntimeEnvironment.getApplication();
        SharedPrefs.init(app, "device");
        // The decoder reads enabled symbologies from these preferences; only Code 128 is turned
        // on, which is why the EAN-13 case later reads nothing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sym_code128_enable", true).commit();
    }

    /** Other tests scan through the 001 scanners again. */
    @After
    public void noIotModule() throws Exception {
        SysProp.setSysProp(Platform.PROP_BARCODE_SCANNER, "");
        StandIns.imager(null);
        if (scanner != null) {
            scanner.destroy();
            scanner.waitFor();
        }
    }

    @Test
    public void scanReadsTheSerialScannerThatTheSettingNames() throws Exception {
        // Forty characters: the device sends 34 bytes, then the last 6, so scan must join both
        // pieces into one barcode.
        String split = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-123"; // 34 bytes, then the rest 0.1 s later
        scanner = StandIns.startDevice("ssi_scanner", "ttyS3", "--piece=34", "6901234567892", "RV-0002", split);
        SysProp.setSysProp(Platform.PROP_BARCODE_SCANNER, "MotorolaSE955");
        assertEquals("6901234567892", StBarcodeScanner.getInstance().scan());
        assertEquals("RV-0002", StBarcodeScanner.getInstance().scan());
        assertEquals(split, StBarcodeScanner.getInstance().scan());
        // The device held three codes, so a fourth scan gets null; after the scans, the power must
        // be off and ttyS3 closed.
        assertNull(StBarcodeScanner.getInstance().scan());
        assertEquals("off", power());
        assertEquals(0, StandIns.openCount("ttyS3"));
    }

    @Test
    public void scanReadsTheHoneywellImager() throws Exception {
        StandIns.imager("3 320 240 HW-0001");
        SysProp.setSysProp(Platform.PROP_BARCODE_SCANNER, "HoneywellN6603");
        assertEquals("HW-0001", StBarcodeScanner.getInstance().scan());
    }

    @Test
    public void serialScannerCalls() throws Exception {
        // Two hex digits per byte, lowercase accepted: 04e5 gives 0x04 and 0xE5.
        assertArrayEquals(new byte[]{0x04, (byte) 0xE5}, SerialBarcodeScanner.hexToBytes("04e5"));
        scanner = StandIns.startDevice("ssi_scanner", "ttyS3", "111", "222");
        BarcodeScanner serial = BarcodeDeviceProvider.MotorolaSE955.getBarcodeDevice();
        assertEquals(StBarcodeScanner.BarcodeScannerModel.BarcodeScannerModelUnknown, serial.getModel());
        BarcodeScanner.ConfigAccessor times = serial.getConfigAccessor();
        // A 400 ms wait, undone in the finally block whatever fails; it also keeps the empty read
        // below short.
        times.setMaxWaitTime(400);
        try {
            assertEquals(400, serial.getMaxWaitTime());
            // Powering the module from outside makes the platform another holder, so init must
            // fail until powerOff and release free it.
            Platform.getInstance().getBarcodeHardware().powerOn();
            try {
                assertFalse("another holder has the module", serial.init());
            } finally {
                Platform.getInstance().getBarcodeHardware().powerOff();
                Platform.getInstance().getBarcodeHardware().release();
            }
            assertTrue(serial.init());
            assertEquals(BarcodeScanner.ScannerState.Inited, serial.getState());
            assertEquals("on", power());
            // One full scan in the order the interface asks for: wait, read, stop the trigger,
            // release.
            serial.waitBeforeNextScan();
            assertEquals("111", serial.readBarcode().toString());
            serial.stopTrigger();
            serial.release();
            assertEquals(BarcodeScanner.ScannerState.Uninited, serial.getState());

            assertTrue(serial.init());
            // Sleeping 800 ms lets the second code arrive unread. clearData must drop it, so the
            // next read finds nothing, gives null after its 400 ms wait and stays under the 2000
            // ms bound.
            Thread.sleep(800); // "222" arrives
            serial.clearData();
            long start = System.nanoTime();
            assertNull(serial.readBarcode());
            assertTrue((System.nanoTime() - start) / 1000000 < 2000);
            serial.release();
            assertEquals("off", power());
        } finally {
            times.setMaxWaitTime(3000);
            // A second release on a scanner already released must not throw.
            serial.release();
        }
    }

    @Test
    public void honeywellScannerCallsAndItsSettingsFromThePreferences() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        BarcodeScanner honeywell = BarcodeDeviceProvider.HoneywellN6603.getBarcodeDevice();
        // With no imager set, init fails and the state falls back to Uninited.
        assertFalse("no imaging engine", honeywell.init());
        assertEquals(BarcodeScanner.ScannerState.Uninited, honeywell.getState());
        // Reading before a successful init must throw IllegalStateException; reaching the next
        // line means it did not.
        try {
            honeywell.readBarcode();
            throw new AssertionError("read before init");
        } catch (IllegalStateException expected) {
        }
        // Centering on, with the decode window's lower right corner at 200, 200.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("decode_centering_enable", true).putString("decode_window_lower_right_x", "200")
                .putString("decode_window_lower_right_y", "200").commit();
        StandIns.imager("3 100 100 IN-WINDOW");
        try {
            assertTrue(honeywell.init());
            assertEquals(3000, honeywell.getMaxWaitTime());
            // This scanner exposes no ConfigAccessor, so its 3000 ms wait cannot be changed.
            assertNull(honeywell.getConfigAccessor());
            honeywell.waitBeforeNextScan();
            assertEquals("IN-WINDOW", honeywell.readBarcode().toString());
            // Each line differs from the accepted one in a single field: the position 500 lies
            // past the 200 corner, and the first field 10 is the EAN-13 case left disabled.
            for (String outside : new String[]{"3 500 100 OUTSIDE", "10 100 100 6901234567892"}) {
                StandIns.imager(outside); // outside the window; EAN-13, not enabled
                honeywell.waitBeforeNextScan();
                assertNull(outside, honeywell.readBarcode());
            }
            honeywell.stopTrigger();
            honeywell.clearData();
            honeywell.release();
            // With centering off, the preference window is no longer applied, and the read must
            // succeed.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("decode_centering_enable", false).commit();
            StandIns.imager("3 100 100 NO-WINDOW"); // outside the engine's own window too
            assertTrue(honeywell.init());
            honeywell.waitBeforeNextScan();
            assertEquals("NO-WINDOW", honeywell.readBarcode().toString());
        } finally {
            honeywell.release();
        }
        assertEquals(BarcodeScanner.ScannerState.Uninited, honeywell.getState());
    }

    /**
     * Reads the module's power file under the StandIns root; trim drops surrounding whitespace so
     * the text compares to on or off.
     */
    private static String power() throws Exception {
        return new String(Files.readAllBytes(new File(StandIns.root(), "sys/devices/platform/iot_module/power").toPath())).trim();
    }
}
