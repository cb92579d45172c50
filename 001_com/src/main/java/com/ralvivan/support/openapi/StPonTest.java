package com.ralvivan.support.openapi;

import com.ralvivan.support.optical.OpticalPowerManager;

/**
 * This class devotes to the manager of Optical Power Meter, the function of
 * which is to measure the optical power in dbm and the wavelength in nm;
 */
public final class StPonTest {
	/**
	 * Each constant carries its wavelength in nm, and start() passes that number on to the meter.
	 */
	public static enum WaveLength {
		WL850nm(850), WL1300nm(1300), WL1310nm(1310), WL1490nm(1490), WL1550nm(
				1550), WL1625nm(1625), ;
		private int mWaveLenthByNm = 0;

		private WaveLength(int waveLenthByNm) {
			mWaveLenthByNm = waveLenthByNm;
		}

		/**
		 * Reverse lookup by nm. Any value not listed returns null, so a measurement at an unlisted
		 * wavelength has a null getWaveLenth().
		 */
		private static WaveLength ValueOf(int waveLenthByNm) {
			switch (waveLenthByNm) {
				case 850:
					return WL850nm;
				case 1300:
					return WL1300nm;
				case 1310:
					return WL1310nm;
				case 1490:
					return WL1490nm;
				case 1550:
					return WL1550nm;
				case 1625:
					return WL1625nm;
				default:
					return null;
			}
		}

		public int getWaveLenthByNm() {
			return mWaveLenthByNm;
		}

	}

	public static final class OpticalPower {
		/**
		 * Wavelength test value in nm;
		 */
		private WaveLength wavelength;
		/**
		 * Power test value in dbm;
		 */
		private double dbm;

		public WaveLength getWaveLenth() {
			return wavelength;
		}

		public double getPowerByDbm() {
			return dbm;
		}

		/**
		 * Private, so only getPower creates measurements.
		 */
		private OpticalPower(WaveLength wavelength, double dbm) {
			this.wavelength = wavelength;
			this.dbm = dbm;
		}
	}

	/**
	 * start, stop and getPower all lock the singleton, so a measurement never overlaps a
	 * wavelength change or close. A null wavelength throws NullPointerException.
	 */
	public synchronized boolean start(WaveLength wavelength) {
		return OpticalPowerManager.getInstance().setWavelength(
				OpticalPowerManager.Wavelength.fromNm(wavelength.getWaveLenthByNm()));
	}

	public synchronized void stop() {
		OpticalPowerManager.getInstance().close();
	}

	/**
	 * Builds a new array on every call, in declaration order, so callers may modify it freely.
	 */
	public WaveLength[] getSupportedWavelengths() {
		return new WaveLength[] { WaveLength.WL850nm,
				WaveLength.WL1300nm, WaveLength.WL1310nm, WaveLength.WL1490nm,
				WaveLength.WL1550nm, WaveLength.WL1625nm, };
	}

	/**
	 * Throws unless start succeeded and stop has not closed the meter since. Returns null when the
	 * meter yields no reading.
	 */
	public synchronized OpticalPower getPower() throws IllegalStateException {
		if (!OpticalPowerManager.getInstance().isOpen()) {
			throw new IllegalStateException("please invoke start(WaveLength)first");
		}
		OpticalPowerManager.PowerMeasurement opi = OpticalPowerManager.getInstance().measure();
		if (opi == null) {
			return null;
		} else {
			return new OpticalPower(
					WaveLength.ValueOf(opi.getWavelength()),
					opi.getDbm()
			);
		}
	}

	static StPonTest mSinglton;

	/**
	 * Lazy singleton guarded by the class lock.
	 */
	public static synchronized StPonTest getInstance() {
		if (mSinglton == null) {
			mSinglton = new StPonTest();
		}
		return mSinglton;
	}

	private StPonTest() {
	}
}
