/*
 * Reads the labelled lines of the stats reply with columns() and stores the Mode and Status words
 * as one row under the ParamTable keys; isActivated then checks that row.
 */
package com.ralvivan.support.broadcom;

import com.ralvivan.support.modem.DslConstants.DslLabels.ParamTable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * "adsl info --stats" as the line's condition: one row of Conn_Standard (its Mode) and
 * Oper_Status (its Status).
 */
class ConditionParser extends ModemDataParser {

	/**
	 * Looked up by the enum's ordinal, so PARAM_KEYS must list its keys in ParamId order.
	 */
	private static final String OPER_STATUS = ParamTable.PARAM_KEYS[ParamTable.ParamId.idOperStatus.ordinal()];

	@Override
	protected void read(List<String> lines) {
		Map<String, String[]> columns = columns(lines);
		Map<String, Object> row = new HashMap<String, Object>();
		row.put(ParamTable.PARAM_KEYS[ParamTable.ParamId.idConnStandard.ordinal()], text(columns.get("Mode")));
		row.put(OPER_STATUS, text(columns.get("Status")));
		rows.add(row);
	}

	/**
	 * The line is up: the last reply's Status is Showtime.
	 */
	boolean isActivated() {
		List<Map<String, Object>> last = rows;
		// False when rows is null or empty; only the first row is checked, which is the one row
		// that read adds.
		return last != null && !last.isEmpty() && String.valueOf(last.get(0).get(OPER_STATUS)).startsWith("Showtime");
	}

	private static String text(String[] words) {
		// A missing label gives an empty string, and words are joined with single spaces, so
		// "Status:  Showtime" gives "Showtime".
		return words == null ? "" : String.join(" ", words);
	}
}
