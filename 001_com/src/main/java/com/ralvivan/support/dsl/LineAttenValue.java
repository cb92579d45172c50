/*
 * Reports line attenuation: remote reading upstream, local downstream, suffixed dB.
 */
package com.ralvivan.support.dsl;

class LineAttenValue extends AbstractPhyValue {
	
	public LineAttenValue() {
		this.displayName = "NameVl_LineAttn";
		this.upSourceKey = "Remote Line Atten(dB)";
		this.downSourceKey = "Local Line Atten(dB)";
		this.unitSuffix = "dB";
	}
}
