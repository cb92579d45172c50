/*
 * Forwards each ModemCallback call to a PhyServer instance that setHandler fetches. The
 * constructor ignores its handler, so setHandler must run before connect, handleBundle, disconnect
 * or query.
 */
package com.ralvivan.support.dsl;

import android.os.Bundle;
import android.os.Handler;

import com.ralvivan.support.modem.DslConstants;
import com.ralvivan.support.modem.ModemCallback;

import java.util.ArrayList;

public class DslServiceAdapter implements ModemCallback {
	
	private PhyServer collector;

	public DslServiceAdapter(Handler myHandler) {
	}

	@Override
	public void connect() {
		collector.setMode(PhyServer.MODE_RUN);
		collector.startThread();
	}

	@Override
	public Boolean handleBundle(Bundle bundle) {
		return collector.handleCommand(bundle);
	}

	@Override
	public void disconnect() {
		collector.destroy();
	}

	@Override
	public ArrayList<Bundle> query(DslConstants.DataKind kind) {
		return collector.getBundles(kind);
	}

	@Override
	public void setHandler(Handler lisener) {
		// Later calls keep the first instance and ignore the new handler.
		if (collector != null) {
			return;
		}
		collector = PhyServer.getInstance(lisener);
	}

}
