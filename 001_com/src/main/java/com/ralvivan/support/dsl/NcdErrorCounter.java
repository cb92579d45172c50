package com.ralvivan.support.dsl;

/**
 * NCD counts. Remote and local modes read one counter key, with no fast slot, and the
 * management keys are shared between modes.
 */
class NcdErrorCounter extends AbstractErrorCounter {
	public NcdErrorCounter() {
		this.displayName = "NameVl_NCD";

		this.rmtInterleaveKey = "Rmt NCD0";
		this.rmtMgmtKey = "RemoteMgmtNCD0";

		this.farInterleaveKey = "Far NCD Interleave";
		this.farFastKey = "Far NCD Fast";
		this.farMgmtKey = "RemoteMgmtNCD0";

		this.localInterleaveKey = "Local NCD0";
		this.localMgmtKey = "LocalMgmtNCD0";

		this.nearInterleaveKey = "Near NCD Interleave";
		this.nearFastKey = "Near NCD Fast";
		this.nearMgmtKey = "LocalMgmtNCD0";

	}
}
