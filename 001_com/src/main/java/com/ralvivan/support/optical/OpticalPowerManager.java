package com.ralvivan.support.optical;

import com.ralvivan.support.openapi.StPonTest;

/**
 * It is the class you should use to control the measurement of optical power.<br>
 * Before start measurement, please call <b><tt>getInstance()</tt></b> method to
 * get the object of this class. After measurement, please call <b><tt>close</tt></b> 
 * method to release the device.
 * 
 */
public final class OpticalPowerManager {
	/**
	 * Use to indicate wavelength.
	 * 
	 */
	public static enum Wavelength {
		/**
		 * The codes match OpticalPowerHelper.toCode, for example WL1550nm is 4.
		 */
		WL850nm(850, 0), WL1300nm(1300, 1), WL1310nm(1310, 2), WL1490nm(1490, 3), WL1550nm(1550, 4), WL1625nm(1625, 5);

		private int nm;
		private int code;

		Wavelength(int wavelength, int id) {
			nm = wavelength;
			code = id;
		}

		/**
		 * Wavelength value in nm.
		 * @return
		 */
		public int getNm() {
			return nm;
		}

		/**
		 * Index of this wavelength.
		 * @return
		 */
		public int getCode() {
			return code;
		}

		/**
		 * Returns null for any nm not listed, for example 1000.
		 */
		public static Wavelength fromNm(int wavelenthByNm) {
			Wavelength ws[] = { WL850nm, WL1300nm, WL1310nm, WL1490nm, WL1550nm,
					WL1625nm };
			for (int i = 0; i < ws.length; i++) {
				if (ws[i].getNm() == wavelenthByNm) {
					return ws[i];
				}
			}
			return null;
		}
		
		
	}

	static class OpticalPowerHelperImpl extends OpticalPowerHelper {
		@Override
		public boolean isInitialized() {
			return this.initialized;
		}
	};

	OpticalPowerHelperImpl helper = new OpticalPowerHelperImpl();

	Wavelength wavelength;

	/**
	 * Switch to specified wavelength and prepare for measurement.
	 * 
	 * @param wavelength
	 *            wavelength you want to switch.
	 * @return <b><tt>true</tt></b> if successfully;<br>
	 * 		<b><tt>false</tt></b> if failed.
	 * @throws NullPointerException
	 *             if <b><tt>wavelength</tt></b> is <b><tt>null</tt></b>.
	 */
	public synchronized boolean setWavelength(Wavelength wavelength)
			throws NullPointerException {
		if (wavelength == null) {
			throw new NullPointerException();
		}

		boolean retVlu = false;
		synchronized (helper) {
			// The label lets an interrupted sleep skip the rest and end with stop and false.
			attempt: {
				if (!helper.isInitialized()) {
					// If init fails, setWavelength below returns false, so the call ends with stop
					// and false.
					helper.init();
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
						break attempt;
					}
					boolean switched = helper.setWavelength(wavelength.getNm());
					if (switched) {
						try {
							// On first open: 800 ms to settle, one read discarded, then another
							// 800 ms.
							Thread.sleep(800);
							helper.read();
							Thread.sleep(800);
							retVlu = true;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else
						retVlu = false;
				} else {
					if (this.wavelength != null
							&& this.wavelength.getNm() == wavelength.getNm())
						retVlu = true;
					else {
						boolean switched = helper.setWavelength(wavelength.getNm());
						if (switched)
							retVlu = true;
					}
				}// if(!helper.isInitialized())

			}// attempt:
		}// synchronized (helper)

		// Any failure sends stop. stop does nothing if init never succeeded.
		if (!retVlu) {
			helper.stop();
		} else {
			this.wavelength = wavelength;
		}

		return retVlu;
	}

	
	/**
	 * Trigger the measurement of optical power
	 * @return
	 * <b><tt>{@link PowerMeasurement}</tt></b> if successfully;<br>
	 * 		<b><tt>null</tt></b> if failed.
	 */
	public synchronized PowerMeasurement measure() {
		synchronized (helper) {
			if (helper != null && helper.isInitialized()) {
				PowerMeasurement op = new PowerMeasurement();
				// Two reads back to back, and only the second is kept. Both return the helper's
				// shared info, so later calls change this result.
				op.info = helper.read();
				op.info = helper.read();

				// Null when the device reported an unknown unit code.
				if (!op.info.valid)
					return null;

				return op;

			} else {
				return null;
			}
		}
	}

	/**
	 * Close the measuring device.<br>
	 */
	public synchronized void close() {
		synchronized (helper) {
			helper.close();
		}
	}

	/**
	 * Check if the instance is opened.
	 * 
	 * @return <b><tt>true</tt></b> if opened;<br>
	 *         <b><tt>false</tt></b> if closed.
	 */
	public boolean isOpen() {
		return helper != null ? helper.isInitialized() : false;
	}

	/**
	 * PowerMeasurement result of measure method.
	 * 
	 */
	public static class PowerMeasurement {
		private OpticalPowerInfo info = new OpticalPowerInfo();

		/**
		 * The wavelength in nm that the measurement is taken.
		 * @return
		 */
		public int getWavelength() {
			return info.wavelengthNm;
		}

		/**
		 * The measured power value in dBm.
		 * @return dBm
		 */
		public double getDbm() {
			return info.dbm;
		}

		/**
		 * The measured power in Watt.
		 * @return
		 */
		public double getWatt() {
			// The result is in nanowatts: 1.5 mW gives 1,500,000, 2 uW gives 2000.
			int factor = 1;
			if (info.unit.equals("mW"))
				factor = 1000000;
			else if (info.unit.equals("uW"))
				factor = 1000;
			else
				factor = 1;
			return info.watt * factor;
		}

		/**
		 * For UI display, format the dBm value in a string.
		 * @return
		 */
		public String getDbmText() {
			return String.format("%.2fdBm", info.dbm);
		}

		/**
		 * For UI display, format the Watt value in a string, with unit.
		 * @return
		 */
		public String getValueText() {
			return String.format("%.2f%s", info.watt, info.unit);
		}
	}

	private static OpticalPowerManager instance;

	/**
	 * Get the instance of OpticalPowerManager.
	 * @return
	 */
	public synchronized static OpticalPowerManager getInstance() {
		// getInstance is synchronized, so only one instance is ever created.
		if (instance == null) {
			instance = new OpticalPowerManager();
		}

		return instance;
	}

	private OpticalPowerManager() {
	}

	/**
	 * For formatting the dBm value to a string for display in UI.
	 * 
	 */
	public static class PowerFormatter {

		/**
		 * format the dBm value to String.
		 * @param opv the PON manager returned OpticalPower object.
		 * @return
		 */
		public static String formatDbm(StPonTest.OpticalPower opv) {
			// Two decimals with the unit, for example -7.5 gives "-7.50dBm".
			return String.format("%.2fdBm", opv.getPowerByDbm());
		}
	}

}
