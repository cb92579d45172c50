/*
 * Rejects every input: filter returns false whatever lines it receives.
 */
package com.ralvivan.support.dsl;

import java.util.List;

/**
 * 此过滤器将拒绝所有的内容
 *
 */
public class RejectAllFilter extends InfoFilter{

	@Override
	public boolean filter(List<String> oriInfo) {
		return false;
	}

}
