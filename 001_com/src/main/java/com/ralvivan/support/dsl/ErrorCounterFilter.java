/*
 * Parses the raw lines with parseInfo and rebuilds infoList with one entry per error counter, in
 * the order CRC, HEC, FEC, NCD, OCD.
 */
package com.ralvivan.support.dsl;

import java.util.List;
import java.util.Map;

/**
 * 错误计数过滤器,收集错误计数的信息
 * 
 *
 */
public class ErrorCounterFilter extends InfoFilter {

	public ErrorCounterFilter(List<Map<String, Object>> info) {
		super(info);
	}

	@Override
	public boolean filter(List<String> oriInfo) {

		infoMap = parseInfo(oriInfo);

		infoList.clear();

		// 错误计数器
		crcCounter.refreshRemoteFlag(true);

		// The refresh above updates the static mode flag shared by every counter, so it must come
		// before all five collect calls.
		infoList.add(crcCounter.collect(infoMap));

		infoList.add(hecCounter.collect(infoMap));

		infoList.add(fecCounter.collect(infoMap));

		infoList.add(ncdCounter.collect(infoMap));

		infoList.add(ocdCounter.collect(infoMap));

		return true;
	}

	private CrcErrorCounter crcCounter = new CrcErrorCounter();
	private FecErrorCounter fecCounter = new FecErrorCounter();
	private HecErrorCounter hecCounter = new HecErrorCounter();
	private NcdErrorCounter ncdCounter = new NcdErrorCounter();
	private OcdErrorCounter ocdCounter = new OcdErrorCounter();
}
