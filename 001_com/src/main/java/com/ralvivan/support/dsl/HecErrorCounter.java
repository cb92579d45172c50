package com.ralvivan.support.dsl;

/**
 * HEC counts. Remote and local modes read one counter key, with no fast slot, and the
 * management keys are shared between modes.
 */
class HecErrorCounter extends AbstractErrorCounter {
	public HecErrorCounter() {
		this.displayName = "NameVl_HEC";

		this.rmtInterleaveKey = "Rmt HEC0";
		this.rmtMgmtKey = "RemoteMgmtHEC0";

		this.farInterleaveKey = "Far HEC Interleave";
		this.farFastKey = "Far HEC Fast";
		this.farMgmtKey = "RemoteMgmtHEC0";

		this.localInterleaveKey = "Local HEC0";
		this.localMgmtKey = "LocalMgmtHEC0";

		this.nearInterleaveKey = "Near HEC Interleave";
		this.nearFastKey = "Near HEC Fast";
		this.nearMgmtKey = "LocalMgmtHEC0";

	}
}
