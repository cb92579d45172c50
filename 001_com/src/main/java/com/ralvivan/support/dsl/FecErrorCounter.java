package com.ralvivan.support.dsl;

/**
 * FEC counts. Remote and local modes read one counter key, with no fast slot, and the
 * management keys are shared between modes.
 */
class FecErrorCounter extends AbstractErrorCounter {
	public FecErrorCounter() {
		this.displayName = "NameVl_FEC";

		this.rmtInterleaveKey = "Rmt FEC0";
		this.rmtMgmtKey = "RemoteMgmtFEC0";

		this.farInterleaveKey = "Far FEC Interleave";
		this.farFastKey = "Far FEC Fast";
		this.farMgmtKey = "RemoteMgmtFEC0";

		this.localInterleaveKey = "Local FEC0";
		this.localMgmtKey = "LocalMgmtFEC0";

		this.nearInterleaveKey = "Near FEC Interleave";
		this.nearFastKey = "Near FEC Fast";
		this.nearMgmtKey = "LocalMgmtFEC0";

	}
}
