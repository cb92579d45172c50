package com.ralvivan.support.dsl;

/**
 * OCD counts, downstream only. Remote and local modes read one counter key, with no fast
 * slot.
 */
class OcdErrorCounter extends AbstractErrorCounter {
	public OcdErrorCounter() {
		this.displayName = "NameVl_OCD";

		this.rmtInterleaveKey = "Rmt OCD0";
		this.rmtMgmtKey = "RemoteMgmtOCD0";

		this.farInterleaveKey = "Far OCD Interleave";
		this.farFastKey = "Far OCD Fast";
		this.farMgmtKey = "RemoteMgmtOCD0";

		this.localInterleaveKey = "Local OCD0";
		this.localMgmtKey = "LocalMgmtOCD0";

		this.nearInterleaveKey = "Near OCD Interleave";
		this.nearFastKey = "Near OCD Fast";
		this.nearMgmtKey = "LocalMgmtOCD0";

	}

	/**
	 * Upstream is never summed for OCD and always reports "-".
	 */
	@Override
	public Object upValue() {
		return "-";
	}
	
}
