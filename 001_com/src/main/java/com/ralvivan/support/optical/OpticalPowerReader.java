/*
 * Wraps OpticalPowerHelper. The first measure opens the device, and a changed wavelength is
 * switched with one reading thrown away after 800 ms. Each measure then waits 800 ms and returns
 * the helper's reading. close stops and releases the device and clears the cached wavelength.
 */
package com.ralvivan.support.optical;

/**
 * Use OpticalPowerManager instead.
 * 
 */
@Deprecated
public class OpticalPowerReader {
	private OpticalPowerHelper helper = new OpticalPowerHelper();
	private PowerReading reading = new PowerReading();
	private boolean opened = false;
	private int wavelength = 0;

	public void close() {
		if (opened) {
			helper.stop();
		}
		opened = false;
		wavelength = 0;
		helper.close();
	}

	public PowerReading measure(int waveLength) {
		try {
			if (!opened) {
				// If init fails, the later steps still run and the helper reports invalid, so
				// measure returns null.
				opened = helper.init();
				Thread.sleep(300);
			}
			if (wavelength != waveLength) {
				helper.setWavelength(waveLength);
				wavelength = waveLength;
				Thread.sleep(800);
				helper.read();
			}
			Thread.sleep(800);
			reading.info = helper.read();
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
			return null;
		}
		// Null means the device gave no valid unit code, or a wait was interrupted. The same
		// PowerReading is reused, so a held result changes on the next measure.
		if (!reading.info.valid) {
			return null;
		}
		return reading;
	}

	@Deprecated
	public static class PowerReading {
		private OpticalPowerInfo info = new OpticalPowerInfo();

		public int getWavelength() {
			return info.wavelengthNm;
		}

		public double getDbm() {
			return info.dbm;
		}

		public double getWatt() {
			// Scales to nW: mW times 1000000, uW times 1000, anything else unchanged, so 0.5 mW
			// gives 500000.
			int factor = 1;
			if (info.unit.equals("mW"))
				factor = 1000000;
			else if (info.unit.equals("uW"))
				factor = 1000;
			else
				factor = 1;
			return info.watt * factor;
		}

		public String getDbmText() {
			return String.format("%.2fdBm", info.dbm);
		}

		public String getValueText() {
			return String.format("%.2f%s", info.watt, info.unit);
		}
	}
}
