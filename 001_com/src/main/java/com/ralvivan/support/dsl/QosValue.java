/*
 * Rates upstream quality from the local SNR margin and line attenuation. Downstream is always "-",
 * and the empty suffix leaves the rating keys unchanged.
 */
package com.ralvivan.support.dsl;

import java.util.HashMap;

class QosValue extends AbstractPhyValue {
	public QosValue() {
		this.displayName = "NameVl_YWZL";
		this.upSourceKey = "phy_up";
		this.downSourceKey = "phy_down";
		// 不需要数值
		this.unitSuffix = "";
	}

	/**
	 * Gives "-" when a reading is null or configuration is disabled. Otherwise a margin under 6 dB
	 * is Bad; then attenuation under 35.5 is Perfect, under 48.5 Good, under 62.5 Normal, and
	 * anything higher Bad. For example, margin 8 and attenuation 40 give Good.
	 */
	@Override
	public Object readUpValue() {
		String retString = "";

		Float localSnrMargin = readLocalSnrMargin();

		if (localSnrMargin == null) {
			return "-";
		}

		if (isConfigEnabled()) {
			if (localSnrMargin < 6.0f) {
				retString = "keyUpStream_Qos_Bad";
			} else {
				Float localLineAtten = readLocalLineAtten();

				if (localLineAtten == null) {
					return "-";
				}

				float lla = localLineAtten;
				if (lla < 35.5) {
					retString = "keyUpStream_Qos_Perfect";
				} else if (lla < 48.5) {
					retString = "keyUpStream_Qos_Good";
				} else if (lla < 62.5) {
					retString = "keyUpStream_Qos_Normal";
				} else {
					retString = "keyUpStream_Qos_Bad";
				}
			}
		} else {
			retString = "-";
		}

		return retString;
	}

	@Override
	public Object readDownValue() {
		return "-";
	}
	
	public String upQosValue = "-";
	
	@Override
	public HashMap<String, Object> buildDefaultMap() {
		HashMap<String, Object> tempMap = new HashMap<String, Object>();

		tempMap.put(nameKey, displayName);
		tempMap.put(upKey, upQosValue);
		tempMap.put(downKey, "-");

		return tempMap;
	}
}
