/*
 * Drives the LaserRangingModelC singleton against a device process started on the IoT module port.
 * One test runs init, laser on, the three measure modes, laser off and uninit, then checks that
 * the module's holder on the platform barcode hardware was given back. The other checks that init
 * without a device fails and still frees the module.
 */
package com.ralvivan.support.openapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvivan.iot.support.platform.Platform;
import com.ralvivan.standin.StandIns;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaserRangingModelCTest {
    private Process laser;

    /**
     * Runs uninit before the process is killed, since the singleton outlives each test; the null
     * check covers the test that starts no process.
     */
    @After
    public void stopLaser() throws Exception {
        LaserRangingModelC.getInstance().uninit();
        if (laser != null) {
            laser.destroy();
            laser.waitFor();
        }
    }

    @Test
    public void measuresTheDistance() throws Exception {
        laser = StandIns.startDevice("laser", StandIns.iotModule(), "12345", "87");
        LaserRangingModelC ranging = LaserRangingModelC.getInstance();
        assertTrue(ranging.init());
        // a second init keeps the first
        assertTrue(ranging.init());
        assertTrue(ranging.openLaser());
        for (LaserRangingModelC.RangeInfo info : new LaserRangingModelC.RangeInfo[]{
                ranging.startAutoMeasure(), ranging.startSlowMeasure(), ranging.startFastMeasure()}) {
            // The device was given 12345 and 87, so every mode must read 12.345 within 0.0005,
            // with quality 87.
            assertEquals(12.345f, info.getDistance(), 0.0005f);
            assertEquals(87, info.getQuality());
        }
        assertTrue(ranging.closeLaser());

        // After the silent line reaches the device, startAutoMeasure must give null rather than a
        // reading.
        laser.getOutputStream().write("silent\n".getBytes());
        laser.getOutputStream().flush();
        assertNull(ranging.startAutoMeasure());
        ranging.uninit();
        assertEquals(0, Platform.getInstance().getBarcodeHardware().getHolders().size());
    }

    @Test
    public void initWithoutTheDeviceFailsAndFreesTheModule() {
        StandIns.iotModule();
        assertFalse(LaserRangingModelC.getInstance().init());
        assertEquals(0, Platform.getInstance().getBarcodeHardware().getHolders().size());
    }
}
