/*
 * Reports transmit power: local reading upstream, remote downstream, suffixed dBm.
 */
package com.ralvivan.support.dsl;

class TxPowerValue extends AbstractPhyValue {
	public TxPowerValue() {
		this.displayName = "NameVl_TxPower";
		this.upSourceKey = "Local Tx. Power(dB)";
		this.downSourceKey = "Remote Tx.Power(dB)";
		this.unitSuffix = "dBm";
	}
}
