/*
 * Chooses and runs the parser for each kind of Broadcom reply. forKind makes a parser the first
 * time a kind is asked for, caches it in a static map and points it at the caller's row list;
 * parse then clears that list and lets the subclass's read fill it. The subclasses share the
 * helpers columns, row and orZero, and StatsParser serves both the stats kind and the error kind
 * with different label tables. init empties the cache, so the next forKind builds fresh parsers.
 */
package com.ralvivan.support.broadcom;

import com.ralvivan.support.modem.DslConstants;
import com.ralvivan.support.modem.DslConstants.DslLabels.ErrorCounterGroup.ErrorCounterKeys;
import com.ralvivan.support.modem.DslConstants.DslLabels.PhyStatGroup.PhyStatKeys;
import com.ralvivan.support.modem.DslConstants.DslLabels.VpiVciGroup.VpiVciFields;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parsers of the Broadcom modem's replies, one a kind (a command, or the part of the "adsl info
 * --stats" reply that a poller reads), kept until init(). parse replaces the rows given to
 * forKind with those of the reply.
 */
class ModemDataParser {

	/**
	 * Names the parser that forId looks up; the kind it carries must be the string forKind was
	 * given, or forId returns null.
	 */
	enum ParserId {
		idDslConfig(DslConstants.KEY_BROADCOM_DSL_CONDITION);

		final String kind;

		ParserId(String kind) {
			this.kind = kind;
		}
	}

	/**
	 * "Max:" and "Channel: FAST," lines: the channel (none for Max), then both rates.
	 */
	private static final Pattern RATES = Pattern
			.compile("^(\\w+):\\s*(?:(\\w+),\\s*)?Upstream rate = (\\d+ Kbps), Downstream rate = (\\d+ Kbps)");

	/**
	 * "wan show" connection lines begin with the VCC: port.vpi.vci.
	 */
	private static final Pattern VCC = Pattern.compile("^\\s*\\d+\\.(\\d+)\\.(\\d+)\\s");

	/**
	 * Stats lines read as rows: the label, the row's name, the unit appended.
	 */
	private static final String[][] PARAMS = { { "SNR (dB)", PhyStatKeys.SNR_MARGIN, "dB" },
			{ "Attn(dB)", PhyStatKeys.LINE_ATTN, "dB" }, { "Pwr(dBm)", PhyStatKeys.TX_POWER, "dBm" } };
	/**
	 * Error counters have no unit, so the empty third cells leave the values as printed.
	 */
	private static final String[][] ERRORS = { { "SFErr", ErrorCounterKeys.SFERR, "" },
			{ "RSCorr", ErrorCounterKeys.FEC, "" }, { "HEC", ErrorCounterKeys.HEC, "" },
			{ "OCD", ErrorCounterKeys.OCD, "" }, { "INP", ErrorCounterKeys.INP, "" } };

	/**
	 * Shared by every caller; the synchronized statics are the only code that touches it.
	 */
	private static final Map<String, ModemDataParser> parsers = new HashMap<String, ModemDataParser>();

	/**
	 * The caller's list from the last forKind; parse writes into it and does nothing while it is
	 * null.
	 */
	List<Map<String, Object>> rows;

	static synchronized void init() {
		parsers.clear();
	}

	static synchronized ModemDataParser forKind(String kind, List<Map<String, Object>> rows) {
		ModemDataParser parser = parsers.get(kind);
		if (parser == null) {
			if (kind.equals(DslConstants.KEY_BROADCOM_DSL_CONDITION)) {
				parser = new ConditionParser();
			} else if (kind.equals(DslConstants.CMD_ADSL_BITS)) {
				parser = new BitsParser();
			} else if (kind.equals(DslConstants.CMD_ADSL_STATS)) {
				parser = new StatsParser(PARAMS, new ChannelRateCollector());
			} else if (kind.equals(DslConstants.KEY_BROADCOM_DSL_ERR)) {
				parser = new StatsParser(ERRORS, null);
			} else if (kind.equals(DslConstants.CMD_WAN_SHOW)) {
				parser = new PvcParser();
			} else {
				// Unknown kinds get the base class, whose empty read makes parse only clear the
				// rows.
				parser = new ModemDataParser();
			}
			parsers.put(kind, parser);
		}
		// Rebound on every call, also for a cached parser, so the list given last receives the
		// next parse.
		parser.rows = rows;
		return parser;
	}

	/**
	 * Null until forKind first asked for the kind.
	 */
	static synchronized ModemDataParser forId(ParserId id) {
		return parsers.get(id.kind);
	}

	/**
	 * Null lines leave no rows.
	 */
	public void parse(List<String> lines) {
		if (rows == null) {
			return;
		}
		// Cleared first so rows never mixes two replies; PvcParser's numbering counts on starting
		// from an empty list.
		rows.clear();
		if (lines != null) {
			read(lines);
		}
	}

	/**
	 * Adds the rows of the reply; a kind without a parser adds none.
	 */
	protected void read(List<String> lines) {
	}

	/**
	 * "Label:  down  up" and "Label: text" lines: the label, then the words after its colon.
	 */
	static Map<String, String[]> columns(List<String> lines) {
		Map<String, String[]> map = new HashMap<String, String[]>();
		for (String line : lines) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				// Splits at the first colon only, and a label seen twice keeps its last line: "SNR
				// (dB):  12.3  8.1" gives "SNR (dB)" with [12.3, 8.1].
				map.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim().split("\\s+"));
			}
		}
		return map;
	}

	/**
	 * Takes up before down, the reverse of the order that columns() returns the cells in.
	 */
	static Map<String, Object> row(String name, Object up, Object down) {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put(PhyStatKeys.PHY_NAME, name);
		row.put(PhyStatKeys.PHY_UP, up);
		row.put(PhyStatKeys.PHY_DOWN, down);
		return row;
	}

	/**
	 * "adsl info --stats" as rows of its Down/Up columns, for the phy parameters after the
	 * channel and max rates ("0" for those it does not show).
	 */
	private static class StatsParser extends ModemDataParser {
		private final String[][] table;
		private final ChannelRateCollector rates;

		StatsParser(String[][] table, ChannelRateCollector rates) {
			this.table = table;
			this.rates = rates;
		}

		@Override
		protected void read(List<String> lines) {
			// Only the stats kind has a collector; the error kind goes straight to its table.
			if (rates != null) {
				Map<String, Object> channel = new HashMap<String, Object>();
				Map<String, Object> max = new HashMap<String, Object>();
				for (String line : lines) {
					Matcher m = RATES.matcher(line.trim());
					if (m.find()) {
						// "Channel: FAST, Upstream rate = 1024 Kbps, Downstream rate = 8192 Kbps"
						// fills channel with FAST, 1024 Kbps and 8192 Kbps. A Max line fills max
						// and leaves its channel null, and a later line of the same group
						// overwrites the earlier one.
						Map<String, Object> map = m.group(1).equals("Max") ? max : channel;
						map.put("Channel", m.group(2));
						map.put("Upstream rate", m.group(3));
						map.put("Downstream rate", m.group(4));
					}
				}
				// The collector is loaded before its two build calls and is reused by this parser
				// on every parse.
				rates.load(channel);
				rows.add(rates.buildFastInfo());
				rows.add(rates.buildInterleavedInfo());
				rows.add(row(PhyStatKeys.MAX_SPEED, orZero(max.get("Upstream rate")), orZero(max.get("Downstream rate"))));
			}
			Map<String, String[]> columns = columns(lines);
			for (String[] entry : table) {
				String[] cells = columns.get(entry[0]);
				if (cells != null && cells.length >= 2) {
					// Cells are down then up: "Attn(dB):  20.5  10.0" gives LINE_ATTN with up
					// 10.0dB and down 20.5dB. Labels with fewer than two cells give no row.
					rows.add(row(entry[1], cells[1] + entry[2], cells[0] + entry[2]));
				}
			}
		}
	}

	static Object orZero(Object value) {
		return value == null ? "0" : value;
	}

	/**
	 * "wan show": a row (name, VPI, VCI) for each connection line, named PVC-1, PVC-2... in order.
	 */
	private static class PvcParser extends ModemDataParser {
		@Override
		protected void read(List<String> lines) {
			for (String line : lines) {
				Matcher m = VCC.matcher(line);
				if (m.find()) {
					Map<String, Object> row = new HashMap<String, Object>();
					// Counts the rows already added, so the first match is PVC-1; the VCC pattern
					// needs whitespace after the VCI.
					row.put(VpiVciFields.NAME, "PVC-" + (rows.size() + 1));
					row.put(VpiVciFields.VPI, m.group(1));
					row.put(VpiVciFields.VCI, m.group(2));
					rows.add(row);
				}
			}
		}
	}
}
