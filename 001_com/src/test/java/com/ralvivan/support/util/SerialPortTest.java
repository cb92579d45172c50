/*
 * Exercises SerialPort's open and close on /dev/ttyHS1 under StandIns.root(), where a scanner
 * device process answers. One test triggers a scan through the start_scan file and reads the code
 * back through the descriptor. Another leaves the port with VMIN at 0 and checks that open sets it
 * back. The last covers refused arguments. Each process is destroyed in finally, so a failed
 * assertion does not leave it running.
 */
package com.ralvivan.support.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralvivan.standin.StandIns;
import com.ralvivan.support.util.SerialPort.NativeFunctions;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerialPortTest {

	@Test
	public void openReadsTheDeviceAndCloseReleasesIt() throws Exception {
		Process scanner = StandIns.startDevice("scanner", "ttyHS1", "start_scan", "6901234567892");
		try {
			FileDescriptor fd = SerialPort.open("/dev/ttyHS1", 9600, 258);
			// Writing "on" to start_scan makes the process send its barcode argument down the
			// port.
			try (FileOutputStream trigger = new FileOutputStream(new File(StandIns.root(), "sys/devices/platform/scan_se955/start_scan"))) {
				trigger.write("on\n".getBytes());
			}
			int raw = SerialPort.NativeFunctions.xPeekFdFromCorrespondingFileDescriptor(fd);
			// select on the raw descriptor, with a 5 s timeout, must report it readable, which
			// shows data arrived before the blocking reads begin.
			assertEquals(1, SerialPort.NativeFunctions.select(new int[] { raw }, null, null, 5, 0, null));
			byte[] b = new byte[13];
			FileInputStream in = new FileInputStream(fd);
			int n = 0;
			// A read may return fewer bytes than asked, so the loop accumulates until all 13
			// digits are in.
			while (n < b.length) {
				n += in.read(b, n, b.length - n);
			}
			assertEquals("6901234567892", new String(b));
			SerialPort.close(fd);
			// Writing to the closed descriptor must raise IOException, which shows close released
			// it.
			try {
				new FileOutputStream(fd).write(1);
				fail("the descriptor is still open");
			} catch (IOException expected) {
			}
		} finally {
			scanner.destroy();
		}
	}

	@Test
	public void openMakesThePortRawWhateverAnEarlierUserLeft() throws Exception {
		Process scanner = StandIns.startDevice("scanner", "ttyHS1", "start_scan");
		try {
			NativeFunctions.V0.Termios t = new NativeFunctions.V0.Termios();
			// Opens the port directly, below SerialPort, to change its settings the way an earlier
			// user could.
			int raw = NativeFunctions.open("/dev/ttyHS1", 258);
			NativeFunctions.tcgetattr(raw, t);
			t.c_cc[6] = 0; // VMIN: a read returns at once, with or without a byte
			NativeFunctions.tcsetattr(raw, NativeFunctions.Tcsetattr.TCSANOW, t);
			NativeFunctions.close(raw);
			// SerialPort.open must set VMIN back to 1, whatever the earlier user left.
			FileDescriptor fd = SerialPort.open("/dev/ttyHS1", 9600, 258);
			NativeFunctions.tcgetattr(NativeFunctions.xPeekFdFromCorrespondingFileDescriptor(fd), t);
			SerialPort.close(fd);
			assertEquals("a read waits for a byte", 1, t.c_cc[6]);
		} finally {
			scanner.destroy();
		}
	}

	@Test
	public void anUnsupportedSpeedOrAMissingDeviceIsRefused() throws Exception {
		try {
			// No device process runs here, so getting IllegalArgumentException rather than
			// IOException shows the speed is checked before the device is opened.
			SerialPort.open("/dev/ttyHS1", 12345, 258);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			SerialPort.open("/dev/ttyNONE", 9600, 258);
			fail();
		} catch (IOException expected) {
			// The IOException for a missing device must carry a non-empty message.
			assertTrue(expected.getMessage().length() > 0);
		}
	}
}
