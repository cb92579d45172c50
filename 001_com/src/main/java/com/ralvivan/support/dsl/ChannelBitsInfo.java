/*
 * Ignores the lines it is given and reads instead the reply that PhyParams kept from its last
 * filter, turning each Bits Per Bin table into rows.
 */
package com.ralvivan.support.dsl;

import com.ralvivan.support.modem.DslConstants.DslLabels.ToneKeys.ToneFields;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通道比特: the "Bits Per Bin" tables of the last "get dsl params" reply, one row a bin: its
 * table (Upstream, Downstream), the bin and its bits. No reply gives no rows.
 */
class ChannelBitsInfo extends InfoFilter {

	private static final String TABLE = " Bits Per Bin:";

	@Override
	public boolean filter(List<String> oriInfo) {
		infoList.clear();
		// Relies on init() having stored a PhyParams under idDslParams; a PhyParams whose filter
		// never ran leaves lines null, and the method returns false.
		PhyParams params = (PhyParams) ConfigStore.get(ConfigStore.ConfigKey.idDslParams);
		List<String> lines = params == null ? null : params.lines;
		if (lines == null) {
			return false;
		}
		String name = null;
		for (String line : lines) {
			line = line.trim();
			if (line.endsWith(TABLE)) {
				name = line.substring(0, line.length() - TABLE.length());
			} else if (name != null && line.startsWith("Bin ")) {
				// "Bin  16 =  A  B  C ...": the first bin, then its bits in hex
				String[] cells = line.substring(4).trim().split("\\s*=\\s*|\\s+");
				// "Bin  16 =  A  B  C" splits to 16, A, B and C, giving bins 16, 17 and 18 with
				// bits 10, 11 and 12.
				int bin = Integer.parseInt(cells[0]);
				for (int i = 1; i < cells.length; i++) {
					Map<String, Object> row = new HashMap<String, Object>();
					row.put(ToneFields.NAME, name);
					row.put(ToneFields.FREQUENCY, String.valueOf(bin + i - 1));
					row.put(ToneFields.VALUE, String.valueOf(Integer.parseInt(cells[i], 16)));
					infoList.add(row);
				}
			} else {
				// Any other line, blank ones included after the trim, ends the table, so Bin lines
				// after it are skipped.
				name = null;
			}
		}
		return !infoList.isEmpty();
	}
}
