/*
 * Exercises the SecurityUnitModelB singleton against a device process given a software version, a
 * hardware version, an SN and a key. The helpers xor and mac copy the device's cipher and MAC, so
 * the test can build inputs and check outputs itself. Each test starts its own device through
 * start, and @Before and @After keep firmware versions and open units from carrying into the next
 * test.
 */
package com.ralvivan.support.openapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvivan.iot.support.util.ByteUtils;
import com.ralvivan.standin.StandIns;

import java.util.Arrays;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityUnitModelBTest {
    private static final String SN = "0102030405060708";
    // the stand-in's cipher: XOR with this key; its MAC: CRC-32 of key + data
    private static final byte[] KEY = {0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77};
    /**
     * One shared instance for all tests, so uninit in stopUnit is what returns it to the uninited
     * state the next test expects.
     */
    private final SecurityUnitModelB unit = SecurityUnitModelB.getInstance();
    private Process device;

    @Before
    public void forgetTheFirmware() throws Exception {
        // the work model keeps the version of the first unit it read; each test has another unit
        StandIns.forgetSecurityUnitFirmware();
    }

    @After
    public void stopUnit() throws Exception {
        unit.uninit();
        device.destroy();
        device.waitFor();
    }

    @Test
    public void sessionJobsOnNewFirmware() throws Exception {
        start("1.02");
        assertTrue(unit.init());
        assertTrue(unit.isInited());
        SecurityUnitModelB.FirmwareVersion version = unit.getFirmwareVersion();
        assertEquals("1.02", version.getSoftwareVersion());
        assertEquals("H1.0", version.getHardwareVersion());
        assertEquals(SN, hex(unit.bootValidation().getSn()));
        // send with cmd_get_version hands back the raw answer, software then hardware version
        // joined, so 1.02 and H1.0 give 1.02H1.0.
        assertEquals("1.02H1.0", new String(unit.send((byte) 0, (byte) 0xA0, (byte) 0, (byte) 0, null,
                SecurityUnitModelB.Command.cmd_get_version).getData()));

        // The counter goes to the unit encrypted with xor, and the unit's answer holds it plain
        // after the 8-byte SN: 16 hex digits of SN, then 000000010000, 14 bytes in all.
        byte[] counter = {0, 0, 0, 1, 0, 0};
        assertTrue(unit.setOfflineCounter(xor(counter)).isSuccess());
        SecurityUnitModelB.GetSessionCounterInfoResult info = unit.getSessionCounterInfo();
        assertEquals(SN, hex(info.getSn()));
        assertEquals(SN + "000000010000", hex(Arrays.copyOf(info.getAmctr(), 14)));

        byte[] enData1 = new byte[48];
        // EnData1 is 48 zero bytes with its MAC from mac; the unit's MAC2 must equal mac of the
        // EnRand456 it returns.
        SecurityUnitModelB.SessionKeyNegotiateResult session = unit.sessionKeyNegotiate(enData1, mac(enData1));
        assertTrue(session.isSuccess());
        assertArrayEquals(mac(session.getEnRand456()), session.getMAC2());
        assertTrue(unit.confirmSessionAndInitLabel(new byte[16]).isSuccess());
        assertTrue(unit.setSymmetricSessionValid(new byte[16]).isSuccess());

        byte[] label = "label 0001".getBytes();
        SecurityUnitModelB.EncryptDataUseSessionKeyResult sealed = unit.encryptDataUseSessionKey(label);
        // Each sealed label must come back unchanged both through the MAC-check-and-decrypt call
        // and through decryptLabel, for the plain and the _C variants alike.
        assertArrayEquals(label, unit.verifyMacAndDecryptDataUseSessionKey(sealed.getEnData(), sealed.getMac()).getData());
        assertArrayEquals(label, unit.decryptLabel(sealed.getEnData(), sealed.getMac()).getData());
        sealed = unit.encryptDataUseSessionKey_C(label);
        assertArrayEquals(label, unit.verifyMacAndDecryptDataUseSessionKey_C(sealed.getEnData(), sealed.getMac()).getData());
        assertArrayEquals(label, unit.decryptLabel_C(sealed.getEnData(), sealed.getMac()).getData());
        assertTrue(unit.verifyMacUseSessionKey(label, unit.calMacDataUseSessionKey(label).getMac()).isSuccess());
        assertTrue(unit.verifyMacUseSessionKey_C(label, unit.calMacDataUseSessionKey_C(label).getMac()).isSuccess());
        // A zero MAC does not match, and the unit's status for that is 6988.
        assertEquals("6988", unit.verifyMacUseSessionKey(label, new byte[4]).getStatus());

        // The password is sent encrypted, and getAccessPassword must return it in clear.
        byte[] password = xor("pass".getBytes());
        assertEquals("pass", new String(unit.getAccessPassword(password, mac(password)).getData()));
        byte[] rt = {1, 2, 3, 4};
        SecurityUnitModelB.Result token1 = unit.createToken1(password, mac(password), rt);
        // token1 is mac over the password, its MAC and rt, joined in that order; verityToken2 then
        // accepts the same bytes.
        assertArrayEquals(mac(ByteUtils.concat(ByteUtils.concat(password, mac(password)), rt)), token1.getData());
        assertTrue(unit.verityToken2(token1.getData()).isSuccess());
        assertTrue(unit.upgrade(new byte[300]).isSuccess());
    }

    @Test
    public void legacyFirmwareRunsTheHandshake() throws Exception {
        start("0.10");
        assertTrue(unit.init());
        SecurityUnitModelB.BootValidationResult boot = unit.bootValidation();
        assertTrue(boot.isSuccess());
        // On 0.10 firmware, boot validation goes through cmd_authentication_outer, yet it gives
        // the same SN as on new firmware.
        assertEquals(SecurityUnitModelB.Command.cmd_authentication_outer, boot.getCommand());
        assertEquals(SN, hex(boot.getSn()));
        assertEquals(SN, hex(unit.getSessionCounterInfo().getSn()));
        byte[] enData1 = new byte[48];
        assertTrue(unit.sessionKeyNegotiate(enData1, mac(enData1)).isSuccess());
        byte[] label = "label 0002".getBytes();
        SecurityUnitModelB.EncryptDataUseSessionKeyResult sealed = unit.encryptDataUseSessionKey(label);
        assertArrayEquals(label, unit.decryptLabel(sealed.getEnData(), sealed.getMac()).getData());
    }

    @Test
    public void refusalsAndDeviceErrorsReachTheCaller() throws Exception {
        start("1.02");
        // Before init the unit answers FFFD; after init, a null argument gives FFFC.
        assertEquals("FFFD", unit.decryptLabel(new byte[8], new byte[4]).getStatus());
        assertTrue(unit.init());
        assertEquals("FFFC", unit.decryptLabel(null, new byte[4]).getStatus());
        // The line written to the device's input makes it refuse the next command; the refusal
        // must come back with isSuccess false and the device's status 6A82 unchanged.
        device.getOutputStream().write("A106 6A82\n".getBytes());
        device.getOutputStream().flush();
        SecurityUnitModelB.Result refused = unit.decryptLabel_C(new byte[8], new byte[4]);
        assertFalse(refused.isSuccess());
        assertEquals("6A82", refused.getStatus());
    }

    private void start(String software) throws Exception {
        device = StandIns.startDevice("secunit", StandIns.iotModule(), software, "H1.0", SN, hex(KEY));
    }

    /**
     * toHexString puts spaces between bytes; removing them gives the run-together form SN is
     * written in, where 8 bytes become 16 hex digits.
     */
    private static String hex(byte[] bytes) {
        return ByteUtils.toHexString(bytes).replace(" ", "");
    }

    /**
     * Key bytes repeat every 8, so input byte i uses KEY[i % 8]; a 6-byte counter uses key bytes 0
     * to 5.
     */
    private static byte[] xor(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ KEY[i % KEY.length]);
        }
        return out;
    }

    /**
     * CRC-32 over KEY, then data; getValue fits in 32 bits, so the int cast keeps every bit, and
     * toIntBytes writes it as 4 bytes.
     */
    private static byte[] mac(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(KEY);
        crc.update(data);
        return ByteUtils.toIntBytes((int) crc.getValue(), 4);
    }
}
