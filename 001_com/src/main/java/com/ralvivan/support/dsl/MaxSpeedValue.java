/*
 * Reports line capability, upstream from Tx and downstream from Rx readings.
 */
package com.ralvivan.support.dsl;

class MaxSpeedValue extends AbstractPhyValue {
	public MaxSpeedValue() {
		this.displayName = "NameVl_MaxSpeed";
		this.upSourceKey = "Tx Line Capability";
		this.downSourceKey = "Rx Line Capability";
	}
}
