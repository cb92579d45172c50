/*
 * Turns the bit-allocation table of the modem's reply into tone rows. Each heading line names the
 * rows that follow it, and every line of exactly two integers becomes a row of tone number and
 * bits, kept as the printed strings.
 */
package com.ralvivan.support.broadcom;

import com.ralvivan.support.modem.DslConstants.DslLabels.ToneKeys.ToneFields;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * "adsl info --Bits": below its "Tone number   Bit Allocation" heading, one row a tone, named by
 * the heading's second column.
 */
class BitsParser extends ModemDataParser {

	private static final String HEADING = "Tone number";

	@Override
	protected void read(List<String> lines) {
		String name = null;
		for (String line : lines) {
			String[] cells = line.trim().split("\\s+");
			// No line gives a row before the first heading. After it, any line that is not two
			// integers is skipped without ending the table, and a new heading renames the rows
			// that follow.
			if (line.contains(HEADING)) {
				name = line.substring(line.indexOf(HEADING) + HEADING.length()).trim();
			} else if (name != null && cells.length == 2 && cells[0].matches("\\d+") && cells[1].matches("\\d+")) {
				Map<String, Object> row = new HashMap<String, Object>();
				row.put(ToneFields.NAME, name);
				row.put(ToneFields.FREQUENCY, cells[0]);
				row.put(ToneFields.VALUE, cells[1]);
				rows.add(row);
			}
		}
	}
}
