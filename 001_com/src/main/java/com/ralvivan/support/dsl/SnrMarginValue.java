/*
 * Reports SNR margin, remote reading upstream and local downstream, suffixed dB.
 */
package com.ralvivan.support.dsl;

class SnrMarginValue extends AbstractPhyValue {
	public SnrMarginValue() {
		this.displayName = "NameVl_SnrMargin";
		this.upSourceKey = "Remote SNR Margin(dB)";
		this.downSourceKey = "Local SNR Margin(dB)";
		this.unitSuffix = "dB";
	}
}
