/*
 * Keeps one InfoFilter per modem command in an EnumMap. init() fills it with fresh filters. open
 * finds a filter by its command text, points it at the caller's list and returns it for fill. get
 * hands out the same instance, so ChannelBitsInfo can read what PhyParams stored. Before init()
 * the map is empty, and open returns only RejectAllFilter.
 */
package com.ralvivan.support.dsl;

import com.ralvivan.support.modem.DslConstants.DslLabels.VpiVciGroup.VpiVciFields;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 命令解析仓库: one filter a modem command, made anew by init(). open hands a command's filter the
 * result list it fills, get returns it by key with what it read last.
 */
class ConfigStore {

	enum ConfigKey {
		idDslConfig("get dsl config"), idDslParams("get dsl params"), idDslStats("get dsl stats cntrs"), idDslRoute(
				"get dsl route"), idAtmVc("get atm vc intf");

		final String command;

		ConfigKey(String command) {
			this.command = command;
		}
	}

	private static final Map<ConfigKey, InfoFilter> store = new EnumMap<ConfigKey, InfoFilter>(ConfigKey.class);

	/**
	 * Replaces every entry, so state from earlier replies is dropped; the idDslParams entry must
	 * stay a PhyParams, because ChannelBitsInfo casts it.
	 */
	static synchronized void init() {
		store.put(ConfigKey.idDslConfig, new ModemCondition());
		store.put(ConfigKey.idDslParams, new PhyParams());
		store.put(ConfigKey.idDslStats, new ErrorCounterFilter(null));
		store.put(ConfigKey.idDslRoute, new ChannelBitsInfo());
		store.put(ConfigKey.idAtmVc, new AtmVcFilter());
	}

	/**
	 * A command without a filter gets a RejectAllFilter, which fills nothing.
	 */
	static synchronized InfoFilter open(String command, List<Map<String, Object>> results) {
		InfoFilter filter = new RejectAllFilter();
		for (ConfigKey key : ConfigKey.values()) {
			if (key.command.equals(command) && store.containsKey(key)) {
				filter = store.get(key);
			}
		}
		// The filter is shared: a later open for the same command points it at that caller's list
		// instead.
		filter.infoList = results;
		return filter;
	}

	static synchronized InfoFilter get(ConfigKey key) {
		return store.get(key);
	}

	/**
	 * "get atm vc intf": a row (name, VPI, VCI) for each record, named by its VC IfName.
	 */
	private static class AtmVcFilter extends InfoFilter {
		@Override
		public boolean filter(List<String> oriInfo) {
			infoList.clear();
			Map<String, Object> row = null;
			for (String line : oriInfo) {
				Map<String, Object> pairs = parseInfo(Collections.singletonList(line));
				// Each line is parsed alone. A VPI line starts a row and takes VCI from the same
				// line (null if absent), and a later VC IfName line names the newest row. An
				// IfName line before any VPI line is dropped.
				if (pairs.containsKey("VPI")) {
					row = new HashMap<String, Object>();
					row.put(VpiVciFields.VPI, pairs.get("VPI"));
					row.put(VpiVciFields.VCI, pairs.get("VCI"));
					infoList.add(row);
				} else if (row != null && pairs.containsKey("VC IfName")) {
					row.put(VpiVciFields.NAME, pairs.get("VC IfName"));
				}
			}
			return !infoList.isEmpty();
		}
	}
}
