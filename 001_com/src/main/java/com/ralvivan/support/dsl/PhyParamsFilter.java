/*
 * Ignores the raw lines; returns false when no PhyParams is stored under idDslParams, otherwise
 * whatever its accepts gives for infoList.
 */
package com.ralvivan.support.dsl;

import java.util.List;
import java.util.Map;

public class PhyParamsFilter extends InfoFilter{

	public PhyParamsFilter(List<Map<String, Object>> info) {
		super(info);
	}

	@Override
	public boolean filter(List<String> oriInfo) {
		PhyParams phyInfo = (PhyParams)ConfigStore.get(ConfigStore.ConfigKey.idDslParams);
		if (phyInfo == null) {
			return false;
		}
		return phyInfo.accepts(infoList);
	}

}
