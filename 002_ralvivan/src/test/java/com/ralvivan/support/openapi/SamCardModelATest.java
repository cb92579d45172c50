/*
 * Runs SamCardModelA against a samcard device process on the IoT module's port. The process is
 * started before each test with the card's ATR and one APDU with its answer, and destroyed after
 * the test. The tests check that init powers the module and opens ttyS3 once, and that uninit
 * closes the port, powers off and leaves no holders. They also check that init is refused while
 * another caller has powered the module, and that resetSamCard before init throws
 * IllegalStateException.
 */
package com.ralvivan.support.openapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvivan.iot.support.platform.Platform;
import com.ralvivan.iot.support.util.ByteUtils;
import com.ralvivan.standin.StandIns;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SamCardModelATest {
    // an ATR and an APDU answer holding AA, which the frames escape
    private static final String ATR = "3B 68 00 00 AA 73 C8 40 13 00 90 00";
    private static final String ANSWER = "11 AA 22 33 90 00";
    private Process reader;

    @Before
    public void startReader() throws Exception {
        // The third argument pairs the APDU 00 84 00 00 04 with its answer, the same command that
        // requestAPDUCommand sends below.
        reader = StandIns.startDevice("samcard", StandIns.iotModule(), ATR.replace(" ", ""), "0084000004=" + ANSWER.replace(" ", ""));
    }

    @After
    public void stopReader() throws Exception {
        // uninit runs even after a test that never called init. waitFor ensures the process has
        // ended before the next test starts its own.
        SamCardModelA.getInstance().uninit();
        reader.destroy();
        reader.waitFor();
    }

    @Test
    public void resetAndApduReachTheCard() throws Exception {
        SamCardModelA sam = SamCardModelA.getInstance();
        assertTrue(sam.init());
        assertTrue(sam.isInited());
        assertEquals("on", power());

        SamCardModelA.Result atr = sam.resetSamCard();
        assertTrue(atr.isSuccess());
        // The AA inside the ATR must come back unescaped, so the hex text matches exactly.
        assertEquals(ATR, ByteUtils.toHexString(atr.getData()));

        SamCardModelA.Result answer = sam.requestAPDUCommand(new byte[]{0x00, (byte) 0x84, 0x00, 0x00, 0x04});
        assertTrue(answer.isSuccess());
        assertEquals(ANSWER, ByteUtils.toHexString(answer.getData()));

        // openCount goes from 1 to 0 across uninit, which shows uninit closed the port.
        assertEquals(1, StandIns.openCount("ttyS3"));
        sam.uninit();
        assertFalse(sam.isInited());
        assertEquals(0, StandIns.openCount("ttyS3"));
        assertEquals("off", power());
        // uninit leaves no holders, so a later init is not refused.
        assertEquals(0, Platform.getInstance().getBarcodeHardware().getHolders().size());
    }

    @Test
    public void initIsRefusedWhileAnotherCallerHoldsTheModule() {
        Platform.Hardware module = Platform.getInstance().getBarcodeHardware();
        // This powerOn adds the running process to the holders, which is what makes init return
        // false.
        module.powerOn();
        try {
            assertFalse(SamCardModelA.getInstance().init());
        } finally {
            // powerOff alone leaves the holders in place, so release() is needed as well before
            // the next test.
            module.powerOff();
            module.release();
        }
    }

    @Test(expected = IllegalStateException.class)
    public void resetBeforeInitThrows() {
        SamCardModelA.getInstance().resetSamCard();
    }

    private static String power() throws Exception {
        // Reads the power file that the module's property points to, as written by Platform's
        // echo.
        return new String(Files.readAllBytes(new File(StandIns.root(), "sys/devices/platform/iot_module/power").toPath())).trim();
    }
}
