/*
 * Parses the reply into infoMap and copies the pairs whose label ParamTable knows into one row
 * under the matching keys. The is-methods later read infoMap directly.
 */
package com.ralvivan.support.dsl;

import com.ralvivan.support.modem.DslConstants.DslLabels.ParamTable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 猫的配置与状态: the reply of "get dsl config" as one row of the ParamTable keys.
 */
class ModemCondition extends InfoFilter {

	@Override
	public boolean filter(List<String> oriInfo) {
		infoMap = parseInfo(oriInfo);
		infoList.clear();
		Map<String, Object> row = new HashMap<String, Object>();
		// PARAM_LABELS[i] maps to PARAM_KEYS[i], so the two arrays must line up; absent labels are
		// left out of the row.
		for (int i = 0; i < ParamTable.PARAM_LABELS.length; i++) {
			if (infoMap.containsKey(ParamTable.PARAM_LABELS[i])) {
				row.put(ParamTable.PARAM_KEYS[i], infoMap.get(ParamTable.PARAM_LABELS[i]));
			}
		}
		if (row.isEmpty()) {
			return false;
		}
		infoList.add(row);
		return true;
	}

	/**
	 * The line is up: Oper Status shows Showtime.
	 */
	boolean isActive() {
		return value("Oper Status").startsWith("Showtime");
	}

	/**
	 * ADSL2/2+ lines, for which the modem gives the Local/Remote figures (line rates, the "0"
	 * counters) instead of the AS/LS rates and the Near/Far counters.
	 */
	boolean isRemoteMode() {
		return value("Conn Standard").contains("ADSL2");
	}

	/**
	 * A config has been read.
	 */
	boolean isConfigEnabled() {
		// True whenever the reply had any pair, even when none was a ParamTable label and filter
		// returned false.
		return !infoMap.isEmpty();
	}

	private String value(String label) {
		Object value = infoMap.get(label);
		return value == null ? "" : (String) value;
	}
}
