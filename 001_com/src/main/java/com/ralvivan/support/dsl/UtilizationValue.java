/*
 * Computes utilization per direction as current line rate divided by line capability, times 100.
 * The result is formatted with two decimals and suffixed "%" by the base class.
 */
package com.ralvivan.support.dsl;

import com.ralvivan.support.modem.XdslLog;

class UtilizationValue extends AbstractPhyValue {
	public UtilizationValue() {
		this.displayName = "NameVl_Bi";
		this.upSourceKey = "phy_up";
		this.downSourceKey = "phy_down";
		this.unitSuffix = "%";
	}

	/**
	 * Uses the Tx readings. For example, rate "5000 kbps" and capability "20000" give 25.00,
	 * reported as "25.00%". Any exception, such as a null reading or unparseable text, yields "0".
	 */
	@Override
	public Object readUpValue() {

		String retString;

		try {
			String CurrentSpeed;
			String MaxSpeed;
			Float fCurrentSpeed;
			Float fMaxSpeed;
			Float Bi;
			// Missing keys read as "0" from getRaw, so a missing capability leads to a non-finite
			// quotient, handled below.
			CurrentSpeed = (String) getRaw("Tx Line Rate(kbps)");
			MaxSpeed = (String) getRaw("Tx Line Capability");

			CurrentSpeed = CurrentSpeed.replace("kbps", "");
			CurrentSpeed = CurrentSpeed.trim();
			fCurrentSpeed = Float.valueOf(CurrentSpeed);

			MaxSpeed = MaxSpeed.replace("kbps", "");
			MaxSpeed = MaxSpeed.trim();
			fMaxSpeed = Float.valueOf(MaxSpeed);

			Bi = fCurrentSpeed / fMaxSpeed;
			Bi = Bi * 100;

			retString = String.format("%.2f", Bi);
			// A zero capability gives NaN or Infinity; such results become "0", as downstream.
			if (retString.contains("N") || retString.contains("n")) {
				retString = "0";
			}

		} catch (Exception e) {
			e.printStackTrace();
			retString = "0";
		}

		return retString;
	}

	/**
	 * Same calculation from the Rx readings; when the result is not finite, it logs the original
	 * strings before reporting "0".
	 */
	@Override
	public Object readDownValue() {
		String retString;

		try {
			String CurrentSpeedOrg;
			String MaxSpeedOrg;
			String CurrentSpeed;
			String MaxSpeed;
			Float fCurrentSpeed;
			Float fMaxSpeed;
			Float Bi;
			CurrentSpeedOrg = (String) getRaw("Rx Line Rate(kbps)");
			MaxSpeedOrg = (String) getRaw("Rx Line Capability");

			CurrentSpeed = CurrentSpeedOrg.replace("kbps", "");
			CurrentSpeed = CurrentSpeed.trim();
			fCurrentSpeed = Float.valueOf(CurrentSpeed);

			MaxSpeed = MaxSpeedOrg.replace("kbps", "");
			MaxSpeed = MaxSpeed.trim();
			XdslLog.logWarn("ssssssssss  MaxSpeed=", MaxSpeed);
			fMaxSpeed = Float.valueOf(MaxSpeed);
			Bi = fCurrentSpeed / fMaxSpeed;
			Bi = Bi * 100;

			retString = String.format("%.2f", Bi);
			if (retString.contains("N") || retString.contains("n")) {
				XdslLog.logError("Bi", "CurrentSpeedOrg:" + CurrentSpeedOrg
						+ "  MaxSpeedOrg:" + MaxSpeedOrg + "  Bi:" + retString);
				retString = "0";
			}
		} catch (Exception e) {
			e.printStackTrace();
			retString = "0";
		}

		return retString;
	}
}
