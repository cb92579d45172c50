package com.ralvivan.support.dsl;

/**
 * NCD counts. Remote and local modes read one key for both the interleaved and fast slots, and the
 * management keys are shared between modes.
 */
class NcdErrorCounter extends AbstractErrorCounter {
	public NcdErrorCounter() {
		this.displayName = "NameVl_NCD";

		this.rmtInterleaveKey = "Rmt NCD0";
		this.rmtFastKey = "Rmt NCD0";
		this.rmtMgmtKey = "RemoteMgmtNCD0";

		this.farInterleaveKey = "Far NCD Interleave";
		this.farFastKey = "Far NCD Fast";
		this.farMgmtKey = "RemoteMgmtNCD0";

		this.localInterleaveKey = "Local NCD0";
		this.localFastKey = "Local NCD0";
		this.localMgmtKey = "LocalMgmtNCD0";

		this.nearInterleaveKey = "Near NCD Interleave";
		this.nearFastKey = "Near NCD Fast";
		this.nearMgmtKey = "LocalMgmtNCD0";

	}
}
