/*
 * Turns a map of collected modem readings into fast-channel and interleaved-channel rate entries.
 * load must run first: it stores the map, resets the four rate fields, and fills either the
 * interleaved pair or the fast pair from the generic upstream and downstream readings, as the
 * "Channel" value selects. The build methods then package the stored pair under the phy_name,
 * phy_up and phy_down keys, while the two empty builders return zero entries without reading
 * state.
 */
package com.ralvivan.support.broadcom;

import java.util.HashMap;
import java.util.Map;

class ChannelRateCollector  {

	String downInterleavedRate;
	String upInterleavedRate;
	String downFastRate;
	String upFastRate;

	public void load(Map<String, Object> infoCollectedMap) {
		collectedInfo = infoCollectedMap;

		resetRates();

		String INTRorFAST = (String) getValue("Channel");

		// Only "INTR" and "INTERLEAVED" pick the interleaved pair; any other value, including the
		// "0" that getValue gives for a missing key, is treated as fast.
		if (INTRorFAST.equals("INTR") || INTRorFAST.equals("INTERLEAVED")) {
			loadInterleavedRates();
		} else {
			loadFastRates();
		}

	}

	public void resetRates() {
		upInterleavedRate = "0";
		downInterleavedRate = "0";
		upFastRate = "0";
		downFastRate = "0";
	}

	public HashMap<String, Object> buildFastEmptyInfo() {
		HashMap<String, Object> tempMap = new HashMap<String, Object>();

		tempMap.put(physNameKey, fastRateKey);
		tempMap.put(upKey, "0");
		tempMap.put(downKey, "0");

		return tempMap;
	}

	public HashMap<String, Object> buildInterleavedEmptyInfo() {
		HashMap<String, Object> tempMap = new HashMap<String, Object>();

		tempMap.put(physNameKey, interleavedRateKey);
		tempMap.put(upKey, "0");
		tempMap.put(downKey, "0");

		return tempMap;
	}

	public HashMap<String, Object> buildFastInfo() {
		HashMap<String, Object> tempMap = new HashMap<String, Object>();

		tempMap.put(physNameKey, fastRateKey);
		tempMap.put(upKey, upFastRate);
		tempMap.put(downKey, downFastRate);

		return tempMap;
	}

	public HashMap<String, Object> buildInterleavedInfo() {
		HashMap<String, Object> tempMap = new HashMap<String, Object>();

		tempMap.put(physNameKey, interleavedRateKey);
		tempMap.put(upKey, upInterleavedRate);
		tempMap.put(downKey, downInterleavedRate);

		return tempMap;
	}

	/**
	 * The inactive channel gets "0 Kbps", unlike the plain "0" from resetRates and the empty
	 * builders.
	 */
	protected void loadInterleavedRates() {
		upInterleavedRate = (String) getValue("Upstream rate");
		downInterleavedRate = (String) getValue("Downstream rate");

		upFastRate = "0 Kbps";
		downFastRate = "0 Kbps";

	}

	protected void loadFastRates() {
		upFastRate = (String) getValue("Upstream rate");
		downFastRate = (String) getValue("Downstream rate");

		upInterleavedRate = "0 Kbps";
		downInterleavedRate = "0 Kbps";

	}

	/**
	 * Returns "0" rather than null when no map is loaded or the key is absent, so the String casts
	 * in callers still get a value.
	 */
	public Object getValue(String keyString) {
		if (collectedInfo != null) {
			if (collectedInfo.containsKey(keyString)) {
				return collectedInfo.get(keyString);
			} else {
				return "0";
			}
		} else {
			return "0";
		}
	}

	String interleavedRateKey = "NameVl_InterleavedRate";
	String fastRateKey = "NameVl_FastChannelRate";

	String upKey = "phy_up";
	String downKey = "phy_down";
	String physNameKey = "phy_name";

	Map<String, Object> collectedInfo;
}
