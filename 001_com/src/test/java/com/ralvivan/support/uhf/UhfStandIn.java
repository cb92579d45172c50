/*
 * Starts the UHF device process for the tests and makes the next StUhf.getInstance() probe that
 * process rather than reuse an earlier reader.
 */
package com.ralvivan.support.uhf;

import com.ralvivan.standin.StandIns;

/** The UHF reader stand-in (stubs/devices/uhf_reader.py) for the tests and the example. */
public final class UhfStandIn {
	private UhfStandIn() {
	}

	/**
	 * Starts the stand-in with the arguments, as a module put into the device: the next
	 * StUhf.getInstance() probes again. SystemClock.sleep takes its time as on the device (the
	 * reader's thread polls with it, getFilterByIndex waits with it for the records) until
	 * Robolectric's reset after the test. destroy() the process to end the stand-in.
	 */
	public static Process start(String... args) throws Exception {
		Process device = StandIns.startDevice("uhf_reader", args);
		// Clearing the cached instance is what forces the new probe. Without it, getInstance would
		// return the reader bound to the previous process.
		BaseUhfReader.instance = null;
		StandIns.deviceSleep();
		return device;
	}
}
