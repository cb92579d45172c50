/*
 * Derives fast-channel and interleaved-channel line rates from a parsed reading map. parseSpeeds
 * must run before buildFastInfo or buildInterleavedInfo. It stores the map, fills all four rate
 * fields either from the Tx/Rx line-rate readings in remote mode or by slicing the fixed-width
 * AS/LS rows, zeroes the fast pair when interleaving is active, and appends "kbps". The build
 * methods then package a stored pair under the phy_name, phy_up and phy_down keys.
 */
package com.ralvivan.support.dsl;

import java.util.HashMap;
import java.util.Map;

import com.ralvivan.support.modem.XdslLog;

/**
 * 速率解析器
 * 
 *
 */
class SpeedRateParser  {

	String downInterleavedRate;
	String upInterleavedRate;
	String downFastRate;
	String upFastRate;

	public void parseSpeeds(Map<String, Object> infoCollectedMap) {
		infoMap = infoCollectedMap;
		resetSpeeds();
		if (hasSimpleRateFields()) {
			loadSimpleRates();  //如果有远端的话 取  TX Line Rate
		} else {
			loadDetailedRates();
		}
		// Unparseable rates, such as "-" from a short row, leave both at 0, so the fast rates
		// are kept.
		int downInterleaved = 0, upInterleaved = 0;
		try {
			// If the downstream value parses but the upstream one does not, downInterleaved keeps
			// its value and can still zero the fast rates.
			downInterleaved = Integer.valueOf(downInterleavedRate);
			upInterleaved = Integer.valueOf(upInterleavedRate);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			XdslLog.logError("FastAndInterleavedSpeed", "交织模式判断时失误");
		}

		XdslLog.logWarn("FastAndInterleavedSpeed", "mretInterleavedUp"
				+ upInterleavedRate);
		XdslLog.logWarn("FastAndInterleavedSpeed", "mretInterleavedDown"
				+ downInterleavedRate);

		/** 当值为交织模式时 ，快速模式的值都为 0 */
		if (downInterleaved > 0 || upInterleaved > 0) {
			upFastRate = "0";
			downFastRate = "0";
		}

		// Each field gets "kbps" whatever it held. For example, Tx "1024" and Rx "8000" end as
		// interleaved "1024kbps"/"8000kbps" and fast "0kbps", while a short row ends as "-kbps".
		this.downFastRate = downFastRate + "kbps";
		this.upFastRate = upFastRate + "kbps";
		this.downInterleavedRate = downInterleavedRate + "kbps";
		this.upInterleavedRate = upInterleavedRate + "kbps";
		
	}

	/**
	 * parseSpeeds calls this first, but every load path then overwrites all four fields.
	 */
	public void resetSpeeds() {
		upInterleavedRate = "0kbps";
		downInterleavedRate = "0kbps";
		upFastRate = "0kbps";
		downFastRate = "0kbps";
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
	 * The Tx/Rx line rates are taken as interleaved rates and fast is set to "0"; a missing key
	 * reads as "0".
	 */
	protected void loadSimpleRates() {
		upInterleavedRate = (String) getValue("Tx Line Rate(kbps)"); //上行用 Tx
		downInterleavedRate = (String) getValue("Rx Line Rate(kbps)");  //下行 Rx

		upFastRate = "0";
		downFastRate = "0";
	}

	/**
	 * Each row must be at least 30 characters; a missing key reads as "0", which is too short, so
	 * all four rates become "-". Downstream interleaved is columns 17 to 27 and fast is column 29
	 * onward of AS0/AS1; upstream interleaved is columns 0 to 8 and fast 10 to 15 of LS0/LS1.
	 */
	protected void loadDetailedRates() {

		String AS0, AS1, LS0, LS1;
		AS0 = (String) getValue("AS0(kbps)");
		AS1 = (String) getValue("AS1(kbps)");
		LS0 = (String) getValue("LS0(kbps)");
		LS1 = (String) getValue("LS1(kbps)");
		// 长度低于30则有异常
		if (AS0.length() < 30 || AS1.length() < 30 || LS0.length() < 30
				|| LS1.length() < 30) {
			upFastRate = ("-");
			downFastRate = ("-");
			upInterleavedRate = ("-");
			downInterleavedRate = ("-");
			return;
		}

		String as0DownInterleaved = AS0.substring(17, 28).trim();
		String as0DownFast = AS0.substring(29, AS0.length()).trim();

		String as1DownInterleaved = AS1.substring(17, 28).trim();
		String as1DownFast = AS1.substring(29, AS1.length()).trim();

		String ls0UpInterleaved = LS0.substring(0, 9).trim();
		String ls0UpFast = LS0.substring(10, 16).trim();

		String ls1UpInterleaved = LS1.substring(0, 9).trim();
		String ls1UpFast = LS1.substring(10, 16).trim();
		// AS0/LS0 both zero: take the values from AS1/LS1
		if (("0".equals(as0DownInterleaved)) && ("0".equals(as0DownFast))) {
			downFastRate = as1DownFast;
			downInterleavedRate = as1DownInterleaved;
		} else {
			downFastRate = as0DownFast;
			downInterleavedRate = as0DownInterleaved;
		}

		if (("0".equals(ls0UpInterleaved)) && ("0".equals(ls0UpFast))) {
			upFastRate = ls1UpFast;
			upInterleavedRate = ls1UpInterleaved;
		} else {
			upFastRate = ls0UpFast;
			upInterleavedRate = ls0UpInterleaved;
		}

	}

	/**
	 * Returns "0" for a missing key or unloaded map, so the String casts and length checks above
	 * get a value.
	 */
	public Object getValue(String keyString) {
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

	String interleavedRateKey = "NameVl_InterleavedRate";
	String fastRateKey = "NameVl_FastChannelRate";

	String upKey = "phy_up";
	String downKey = "phy_down";
	String physNameKey = "phy_name";

	/**
	 * 判断速率采用何种信息
	 */
	protected boolean hasSimpleRateFields() {
		ModemCondition modemCondition = (ModemCondition) ConfigStore
				.get(ConfigStore.ConfigKey.idDslConfig);

		// No stored ModemCondition means the detailed AS/LS path.
		if (modemCondition == null) {
			return false;
		} else {
			return modemCondition.isRemoteMode();
		}
	}

	Map<String, Object> infoMap;
}
