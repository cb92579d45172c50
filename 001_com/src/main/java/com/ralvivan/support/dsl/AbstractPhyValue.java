/*
 * Base for the physical-line values: a subclass sets the display name, the two source keys and a
 * unit suffix, and collect reads one value per direction from the parsed map. collect stores the
 * map, runs the prepare hook, which does nothing here, and builds a name/up/down entry, adding the
 * unit to plain numbers. Subclasses replace readUpValue or readDownValue to derive values, using
 * the float helpers and the configuration check below.
 */
package com.ralvivan.support.dsl;

import java.util.HashMap;
import java.util.Map;

abstract class AbstractPhyValue {

	String displayName;

	String nameKey = "phy_name";
	String upKey = "phy_up";
	String downKey = "phy_down";

	String reservedOne;
	String reservedTwo;

	String upSourceKey;
	String downSourceKey;

	String unitSuffix;

	Map<String, Object> infoMap;

	public HashMap<String, Object> collect(Map<String, Object> infoCollectedMap) {
		infoMap = infoCollectedMap;

		prepare();

		HashMap<String, Object> tempMap = new HashMap<String, Object>();

		tempMap.put(nameKey, displayName);
		tempMap.put(upKey, appendUnit(readUpValue()));
		tempMap.put(downKey, appendUnit(readDownValue()));

		return tempMap;
	}

	/**
	 * Strips digits and dots; if nothing else is left, the value is a bare number and gets the
	 * suffix. For example "12.5" becomes "12.5dB", while "12.5 dB" or "-" pass through unchanged.
	 */
	private Object appendUnit(Object value) {
		if (value == null) {
			return "0" + unitSuffix;
		} else {
			String rest = ((String) value).replaceAll("[0-9\\.]*", "").trim();
			if (rest.isEmpty()) {
				return value + unitSuffix;
			} else {
				return value;
			}
		}
	}

	public void prepare() {
		return;
	}

	public String defaultValue = "0";

	public HashMap<String, Object> buildDefaultMap() {
		HashMap<String, Object> tempMap = new HashMap<String, Object>();

		tempMap.put(nameKey, displayName);
		tempMap.put(upKey, defaultValue);
		tempMap.put(downKey, defaultValue);

		return tempMap;
	}

	public Object readUpValue() {
		return getRaw(upSourceKey);
	}

	public Object readDownValue() {
		return getRaw(downSourceKey);
	}

	/**
	 * Unlike the error counters, a missing key or map gives "0", so the parse helpers see 0 rather
	 * than null.
	 */
	public Object getRaw(String keyString) {
		if (infoMap != null) {
			if (infoMap.containsKey(keyString)) {
				return infoMap.get(keyString);
			} else {
				return "0";
			}
		} else {
			return "0";
		}
	}

	protected Float readLocalLineAtten() {
		Float retFloat = null;

		String lineAttenDown;
		lineAttenDown = (String) getRaw("Local Line Atten(dB)");

		retFloat = parseFloatValue(lineAttenDown);

		return retFloat;
	}

	protected Float readLocalSnrMargin() {
		Float retFloat = null;

		String snrMargin;
		snrMargin = (String) getRaw("Local SNR Margin(dB)");

		retFloat = parseFloatValue(snrMargin);

		return retFloat;
	}

	protected String stripKbps(String value) {

		if (value == null) {
			return null;
		}

		value = value.trim();

		value = value.replace("kbps", "");

		return value;
	}

	/**
	 * Removes surrounding spaces and "kbps" before parsing; non-numeric text throws
	 * NumberFormatException to the caller.
	 */
	protected Float parseFloatValue(String value) {
		value = stripKbps(value);

		if (value == null) {
			return null;
		} else {
			return Float.valueOf(value);
		}
	}

	protected boolean isConfigEnabled() {
		ModemCondition modemCondition = (ModemCondition) ConfigStore
				.get(ConfigStore.ConfigKey.idDslConfig);

		if (modemCondition == null) {
			return false;
		} else {
			return modemCondition.isConfigEnabled();
		}
	}
}
