/*
 * Gives its subclasses one parser for the modem's "Key : value" lines, parseInfo, and the infoList
 * they fill in filter; fill is the entry point and just calls filter.
 */
package com.ralvivan.support.dsl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 信息过滤器: reads the modem's "Key : value   Key2 : value2" reply lines and builds its rows of
 * them into infoList.
 */
public abstract class InfoFilter {

	/**
	 * One pair: the key up to its colon, then the value from its first character up to the two or
	 * more spaces before the next key (text ending in a colon) or to the end of the line.
	 */
	private static final Pattern PAIR = Pattern.compile("([^:]+?)\\s*:\\s*(.*?)(?=\\s{2,}[^\\s:][^:]*:|$)");

	/**
	 * The last parsed pairs, for subclasses that answer questions after filter; it starts empty.
	 */
	protected Map<String, Object> infoMap = new HashMap<String, Object>();

	/**
	 * Not owned here: ConfigStore.open replaces it with the caller's list, and ModemCondition,
	 * AtmVcFilter and ChannelBitsInfo clear it before adding.
	 */
	protected List<Map<String, Object>> infoList;

	public InfoFilter() {
		this(new ArrayList<Map<String, Object>>());
	}

	public InfoFilter(List<Map<String, Object>> info) {
		infoList = info;
	}

	/**
	 * Keys and values trimmed; lines without a colon and pairs with an empty key are skipped, and
	 * a key seen twice keeps its last value.
	 */
	public Map<String, Object> parseInfo(List<String> oriInfo) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (oriInfo == null) {
			return map;
		}
		for (String line : oriInfo) {
			Matcher m = PAIR.matcher(line);
			// Each find resumes after the last value: "Oper Status : Showtime   Conn Standard :
			// ADSL2+" yields Oper Status=Showtime and Conn Standard=ADSL2+. A colon inside a value
			// stays in it unless two spaces come before it.
			while (m.find()) {
				String key = m.group(1).trim();
				if (key.length() > 0) {
					map.put(key, m.group(2).trim());
				}
			}
		}
		return map;
	}

	/**
	 * Builds the rows of the reply lines into infoList; false when it gives none.
	 */
	public abstract boolean filter(List<String> oriInfo);

	/**
	 * What ConfigStore's users call on the filter it opened for a command.
	 */
	public boolean fill(List<String> oriInfo) {
		return filter(oriInfo);
	}
}
