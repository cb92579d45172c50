/*
 * filter keeps the raw lines and their pairs and hands the row building to PhyParamsFilter.
 * accepts later rebuilds rows from the stored pairs into any list, using one reused
 * SpeedRateParser and the six value builders in row order.
 */
package com.ralvivan.support.dsl;

import java.util.List;
import java.util.Map;

/**
 * 物理层参数: the reply of "get dsl params" as the rows of the fast and interleaved rates, then
 * max speed, utilisation, SNR margin, attenuation, power and quality. Keeps the reply's lines for
 * ChannelBitsInfo.
 */
class PhyParams extends InfoFilter {

	List<String> lines;

	private final SpeedRateParser speeds = new SpeedRateParser();

	private final AbstractPhyValue[] values = { new MaxSpeedValue(), new UtilizationValue(), new SnrMarginValue(),
			new LineAttenValue(), new TxPowerValue(), new QosValue() };

	/**
	 * No reply (null) gives the default rows.
	 */
	@Override
	public boolean filter(List<String> oriInfo) {
		lines = oriInfo;
		// A null reply sets infoMap to null, which accepts reads as no reply; before any filter,
		// infoMap is still the empty map.
		infoMap = oriInfo == null ? null : parseInfo(oriInfo);
		return new PhyParamsFilter(infoList).filter(oriInfo);
	}

	/**
	 * Builds the rows of the last reply into rows; false when there was none.
	 */
	boolean accepts(List<Map<String, Object>> rows) {
		rows.clear();
		if (infoMap == null) {
			rows.add(speeds.buildFastEmptyInfo());
			rows.add(speeds.buildInterleavedEmptyInfo());
			for (AbstractPhyValue value : values) {
				rows.add(value.buildDefaultMap());
			}
			return false;
		}
		// Speeds are parsed from this reply before the two rate rows are built.
		speeds.parseSpeeds(infoMap);
		rows.add(speeds.buildFastInfo());
		rows.add(speeds.buildInterleavedInfo());
		for (AbstractPhyValue value : values) {
			rows.add(value.collect(infoMap));
		}
		return true;
	}
}
