/*
 * Base for the error counters: a subclass fills in the key names, and collect turns one parsed
 * reading map into a name/up/down entry. Each direction sums up to three counters (interleave,
 * fast and management) read as floats. The remote-mode key set or the far/near set is picked by a
 * static flag that every instance shares. The flag changes only through refreshRemoteFlag(true),
 * so a caller must refresh it before collecting for the current configuration to apply.
 */
package com.ralvivan.support.dsl;

import java.util.HashMap;
import java.util.Map;

abstract class AbstractErrorCounter {

	String displayName;
	String spareKeyOne;
	String spareKeyTwo;

	String nameKey = "phy_name";
	String upKey = "phy_up";
	String downKey = "phy_down";

	String farInterleaveKey;
	String farFastKey;
	String farMgmtKey;

	String rmtInterleaveKey;
	String rmtFastKey;
	String rmtMgmtKey;

	String nearInterleaveKey;
	String nearFastKey;
	String nearMgmtKey;

	String localInterleaveKey;
	String localFastKey;
	String localMgmtKey;

	Map<String, Object> infoMap;

	public HashMap<String, Object> collect(Map<String, Object> infoCollectedMap) {
		infoMap = infoCollectedMap;

		HashMap<String, Object> tempMap = new HashMap<String, Object>();

		tempMap.put(nameKey, displayName);
		tempMap.put(upKey, upValue());
		tempMap.put(downKey, downValue());

		return tempMap;
	}

	/**
	 * Upstream uses the rmt keys in remote mode and the far keys otherwise. The sum is truncated
	 * to a whole number, e.g. 12.0 + 3.7 = 15.7 gives "15", and the result is "0" when no key had
	 * a value.
	 */
	public Object upValue() {
		Float retFloat;

		if (isRemoteMode()) {
			retFloat = sumKeys(rmtInterleaveKey, rmtFastKey, rmtMgmtKey);
		} else {
			retFloat = sumKeys(farInterleaveKey, farFastKey, farMgmtKey);
		}

		if (retFloat == null) {
			return "0";
		}

		int retInt = (int) retFloat.floatValue();

		return String.valueOf(retInt);
	}

	public Object downValue() {
		Float retFloat;

		if (isRemoteMode()) {
			retFloat = sumKeys(localInterleaveKey, localFastKey, localMgmtKey);
		} else {
			retFloat = sumKeys(nearInterleaveKey, nearFastKey, nearMgmtKey);
		}
		
		if (retFloat == null) {
			return "0";
		}

		int retInt = (int) retFloat.floatValue();
		return String.valueOf(retInt);
	}

	/**
	 * A missing or unparseable key counts as zero unless all three are missing, in which case null
	 * tells the caller that nothing was reported.
	 */
	public Float sumKeys(String keyString1, String keyString2, String keyString3) {
		Float retFloat = null;
		Float tempFloat1 = null;
		Float tempFloat2 = null;
		Float tempFloat3 = null;

		tempFloat1 = readFloat(keyString1);

		tempFloat2 = readFloat(keyString2);

		tempFloat3 = readFloat(keyString3);

		if (tempFloat1 == null && tempFloat2 == null && tempFloat3 == null) {
			retFloat = null;
		} else {

			retFloat = nullToZero(tempFloat1) + nullToZero(tempFloat2)
					+ nullToZero(tempFloat3);
		}

		return retFloat;
	}

	public Float nullToZero(Float f) {
		if (f == null) {
			return 0f;
		} else {
			return f;
		}
	}

	public Float readFloat(String keyString) {

		Float retFloat = null;
		String tempString;
		if ((tempString = (String) getRaw(keyString)) != null) {
			try {
				retFloat = Float.valueOf(tempString);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				retFloat = null;
			}
			return retFloat;
		} else {
			return null;
		}

	}

	public Object getRaw(String keyString) {
		if (infoMap != null) {
			if (infoMap.containsKey(keyString)) {
				return infoMap.get(keyString);
			} else {
				return null;
			}
		} else {
			return null;
		}

	}

	static boolean remoteEnabled = false;
	static boolean cachedFlag = false;

	private boolean isRemoteMode() {
		return refreshRemoteFlag(false);
	}

	/**
	 * With false this just returns the cached flag. With true it reads the stored ModemCondition;
	 * if none is stored it returns false but leaves the cached flag as it was.
	 */
	public boolean refreshRemoteFlag(boolean NeedReflash) {

		if (!NeedReflash)
			return remoteEnabled;

		ModemCondition modemCondition = (ModemCondition) ConfigStore
				.get(ConfigStore.ConfigKey.idDslConfig);

		if (modemCondition == null) {
			return false;
		} else {
			remoteEnabled = modemCondition.isRemoteMode();
			return remoteEnabled;
		}
	}
}
