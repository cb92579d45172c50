/*
 * Drives an optical power meter over the serial device /dev/ttyMSM2. init enables the fiber, opens
 * the port and sets 115200 baud. setWavelength sends a wavelength code and a start command, and
 * read turns the port's sample array into the shared OpticalPowerInfo. stop and close end
 * measuring and release the port. Each other operation first checks initialized and port, so calls
 * before a successful init give false or an invalid result. read returns the same info object each
 * time, so a held result changes on the next read.
 */
package com.ralvivan.support.optical;

import com.ralvivan.function.pontest.SerialPort;
import com.ralvivan.support.control.ProductSupport;

public class OpticalPowerHelper {
	private SerialPort port = null;

	private final String devicePath = "/dev/ttyMSM2";
	private final int baudRate = 115200;
	private final int dataBits = 8;

	protected boolean initialized = false;

	private OpticalPowerInfo info = new OpticalPowerInfo();

	private double[] data;

	public boolean init() {
		// Only close disables the fiber again, and only after a successful init.
		ProductSupport.getInstance().enableFiber();

		try {
			Thread.sleep(500);
		} catch (final InterruptedException e1) {
			e1.printStackTrace();
		}

		port = new SerialPort();

		if (-1 != port.OpenDev(devicePath)) {
			if (-1 != port.setspeed(baudRate)) {
				System.out.println("[init]: OP init done");
				initialized = true;
			} else {
				port.CloseDev();
				port = null;
				initialized = false;
				System.out.println("[init]: OP init failed");
			}
		} else {
			port = null;
			initialized = false;
			System.out.println("[init]: OP init failed");
		}

		return initialized;
	}

	public boolean setWavelength(int length) {
		if (!initialized) {
			System.out.println("[switch]: OP has not been init");
			return false;
		}

		if (port == null) {
			System.out.println("[switch]: OP has not been init, too");
			initialized = false;
			return false;
		}

		try {
			// The wavelength is recorded before sending, so info reports it even if the later wait
			// is interrupted.
			info.wavelengthNm = length;

			// toCode maps nm to the device index, so 1550 gives 4; an unlisted value falls back to
			// 3, the 1490 code, while info keeps the number asked for.
			port.writedatalink(toCode(length));
			Thread.sleep(200);

			port.writedatastart();
			System.out.println("[switch]: OP has switched to " + info.wavelengthNm);
		} catch (final InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
			return false;
		}

		return true;
	}

	public OpticalPowerInfo read() {
		if (!initialized || port == null) {
			info.valid = false;
		} else {
			// Reads dBm, power and a unit code; codes 2, 3 and 4 mean mW, uW and nW, and any other
			// code marks the reading invalid, though dBm and power are still stored.
			data = port.readdata(dataBits);

			info.dbm = data[0];
			info.watt = data[1];

			switch ((int) data[2]) {
			case 2:
				info.valid = true;
				info.unit = "mW";
				break;
			case 3:
				info.valid = true;
				info.unit = "uW";
				break;
			case 4:
				info.valid = true;
				info.unit = "nW";
				break;
			default:
				info.valid = false;
				break;
			}
			
			// An optional fourth value flags stability: 0.5 or above counts as stable, so 1.0 is
			// stable and 0.0 is not.
			if (data.length > 3) {
				if (data[3] < 0.5) {
					info.stable = false;
				} else {
					info.stable = true;
				}
			} else {
				info.stable = false;
			}
		}
		return info;
	}

	public OpticalPowerInfo measure(int length) {
		try {
			// A failed switch returns at once with valid false; otherwise the reading follows a
			// 1.5 s wait.
			info.valid = setWavelength(length);
			if (!info.valid) {
				return info;
			}

			Thread.sleep(1500);
		} catch (final InterruptedException e) {
			e.printStackTrace();
		}

		return read();
	}

	public void stop() {
		if (!initialized) {
			System.out.println("[stop]: OP has not been init");
			return;
		}

		if (port == null) {
			System.out.println("[stop]: OP has not been init, too");
			initialized = false;
			return;
		}

		info.valid = false;
		port.writedatastop();
	}

	public void close() {
		if (!initialized) {
			System.out.println("[close]: OP has not been init");
			return;
		}

		if (port == null) {
			System.out.println("[close]: OP has not been init, too");
			initialized = false;
			return;
		}

		System.out.println("[close]: OpticalPowerHelper has been closed");
		initialized = false;
		port.CloseDev();

		ProductSupport.getInstance().disableFiber();
	}

	/**
	 * The reverse of toCode: 0 to 5 give 850, 1300, 1310, 1490, 1550 and 1625 nm, and any other
	 * code gives 1490.
	 */
	public int toNm(int type) {
		switch (type) {

		case 0:
			type = 850;
			break;
		case 1:
			type = 1300;
			break;
		case 2:
			type = 1310;
			break;
		case 3:
			type = 1490;
			break;
		case 4:
			type = 1550;
			break;
		case 5:
			type = 1625;
			break;
		default:
			type = 1490;

		}
		return type;
	}

	public int toCode(int length) {
		switch (length) {
		case 850:
			length = 0;
			break;
		case 1300:
			length = 1;
			break;
		case 1310:
			length = 2;
			break;
		case 1490:
			length = 3;
			break;
		case 1550:
			length = 4;
			break;
		case 1625:
			length = 5;
			break;
		default:
			length = 3;
		}
		return length;
	}

	public boolean isInitialized() {
		return this.initialized;
	}
}
