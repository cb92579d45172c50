package com.ralvivan.support.dsl;

/**
 * CRC counts. Remote and local modes read one counter key, with no fast slot, and the
 * management keys are shared between modes.
 */
class CrcErrorCounter extends AbstractErrorCounter {
	public CrcErrorCounter() {
		this.displayName = "NameVl_CRC";

		this.rmtInterleaveKey = "Rmt CRC0";
		this.rmtMgmtKey = "RemoteMgmtCRC0";

		this.farInterleaveKey = "Far CRC Interleave";
		this.farFastKey = "Far CRC Fast";
		this.farMgmtKey = "RemoteMgmtCRC0";

		this.localInterleaveKey = "Local CRC0";
		this.localMgmtKey = "LocalMgmtCRC0";

		this.nearInterleaveKey = "Near CRC Interleave";
		this.nearFastKey = "Near CRC Fast";
		this.nearMgmtKey = "LocalMgmtCRC0";

	}
}
