/*
 * Holds one power reading: its validity, wavelength in nm, dBm, power in the given unit and a
 * stability flag.
 */
package com.ralvivan.support.optical;

public class OpticalPowerInfo {
	public boolean valid = false;
	public int wavelengthNm = 1490;
	public double dbm = 0;
	public double watt = 0;
	public String unit = "mW";
	public boolean stable = true;

	@Override
	public String toString() {
		return "OPInfo [" + valid + ", " + wavelengthNm + "nm, " + "dBm=" + dbm + ", watt=" + watt + unit + "]";
	}
}
