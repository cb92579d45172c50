/*
 * Detects the attached modem and passes later calls to a server for its chip type. connect starts
 * a thread that runs waitModemAvailable. That method waits for the Ethernet card, logs in over
 * telnet and reads the modem type. For Broadcom or Conexant it creates the matching ModemCallback,
 * stores it in the static modemOpr and connects it. Once modemOpr is set, connect, handleBundle
 * and query go straight to it. disconnect interrupts the detection thread and releases modemOpr.
 */
package com.ralvivan.support.modem;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.ralvivan.support.control.ProductSupport;
import com.ralvivan.support.broadcom.BroadcomPhyServer;
import com.ralvivan.support.dsl.DslServiceAdapter;
import com.ralvivan.support.util.NetworkUtil;
import com.ralvivan.support.util.SysProp;

import java.util.ArrayList;
import java.util.Date;

public class PhyServerOpr implements ModemCallback, Runnable {

	/**
	 * Total time allowed for waitModemAvailable, measured by wall clock from its start.
	 */
	public static final long WAIT_TIMEOUT_MS = 60000L;
	public Handler handler = null;
	public String tag = "PHYSERVER_OPR";
	public static String modemType = null;
	public static PhyServerOpr instance = null;
	public static ModemCallback modemOpr = null;
	private ModemDriver modemWatcher;

	/**
	 * Creates the shared instance lazily. The handler only counts on the first call; later calls
	 * return the existing instance unchanged.
	 */
	public static PhyServerOpr getInstance(Handler handler) {

		if (instance == null)
			instance = new PhyServerOpr(handler);
		return instance;
	}

	Thread thread = null;

	/**
	 * Clears the static modem type and server, so a new instance forgets any modem an earlier one
	 * detected.
	 */
	public PhyServerOpr(Handler handler) {
		modemType = null;
		modemOpr = null;
		this.handler = handler;
	}

	@Override
	public void run() {

		try {
			waitModemAvailable();
		} catch (InterruptedException e) {

			e.printStackTrace();
		}

	}

	@Override
	public void setHandler(Handler lisener) {
		this.getInstance(lisener);
	}

	@Override
	public void connect() {

		// Before detection, keeps at most one detection thread alive. After detection, forwards
		// the call to the detected server.
		if (modemOpr == null) {
			if (thread == null || !thread.isAlive()) {
				thread = new Thread(this,"PhyServerOpr.preinitSocket");
				thread.start();
			}
		} else {
			modemOpr.connect();
		}
	}

	@Override
	public Boolean handleBundle(Bundle bundle) {

		// modemOpr stays null until waitModemAvailable has succeeded.
		return modemOpr.handleBundle(bundle);
	}

	@Override
	public ArrayList<Bundle> query(DslConstants.DataKind dataKind) {
		return modemOpr.query(dataKind);
	}

	@Override
	public void disconnect() {

		if (thread != null) {
			if (!thread.isInterrupted()) {
				// The interrupt ends waitModemAvailable at its next sleep with
				// InterruptedException, which run catches.
				thread.interrupt();
				thread = null;
			}
			if (this.modemWatcher != null) {
				this.modemWatcher.disconnect();
				this.modemWatcher = null;
			}
		}
		
		if (modemOpr != null) {
			modemOpr.disconnect();
			modemOpr = null;
		}
	}

	public String getModemType() {
		return modemType;
	}

	/**
	 * Returns true once a known modem type is found and its server's connect has been called.
	 * Returns false for any other type, or when the time budget runs out.
	 */
	public boolean waitModemAvailable() throws InterruptedException {

		int failedAttempts = 0;
		boolean IsAvaluable = false;
		XdslLog.logInfo(tag, "开始测试猫是否可用");
		Date dateStartDate = new Date();
		TelnetConnector modemConn = new TelnetConnector(ModemDriver.modemHost(),
				String.valueOf(ModemDriver.modemPort()), ModemDriver.modemUser(),
				ModemDriver.modemPassword());
		// i is the elapsed time in milliseconds, recomputed after each pass. The loop therefore
		// stops only after a pass ends past the budget; a pass already in progress is not cut
		// short.
		for (long i = 0; i < WAIT_TIMEOUT_MS; i = new Date().getTime()
				- dateStartDate.getTime()) {
			XdslLog.logInfo(tag, "猫连接下一步开始");
			// Both the product layer and NetworkUtil must report eth0 before a telnet login is
			// tried.
			if (!ProductSupport.getInstance().isEth0Present()
					|| !NetworkUtil.isEth0Present()) {
				XdslLog.logInfo(tag, "waitModemAvaluable：网卡检测过程发现网卡暂未可用");

				// An interrupt here, as during the later sleeps, ends the wait and propagates to
				// the caller.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					throw e;
				}

			} else {

				XdslLog.logInfo(tag, "waitModemAvaluable：网卡检测过程发现网卡已经可用");
				try {

					// A thrown exception is handled like a refused login. IsAvaluable is still
					// false here, so the attempt counts as failed.
					IsAvaluable = modemConn.connect();
				} catch (Exception f) {
					f.printStackTrace();

				}
				if (IsAvaluable == true) {
					modemType = modemConn.getModemType();

					if ("Broadcom".equals(modemType)) {
						modemOpr = new BroadcomPhyServer(handler);
						SysProp.setSysProp("MODEM_TYPE", "Broadcom");
						Log.d("PhyServerOpr", "&&&&&&&&&&&&&&&&&&&BROADCOM");
					} else if ("Conexant".equals(modemType)) {
						modemOpr = new DslServiceAdapter(handler);
						SysProp.setSysProp("MODEM_TYPE", "Conexant");
						modemOpr.setHandler(handler);
						Log.d("PhyServerOpr", "&&&&&&&&&&&&&&&&&&&&科胜迅");

					}
					// The telnet session was only needed to read the type, so it is closed before
					// the chip server's connect is called.
					if (modemConn != null) {
						modemConn.disconnect();
						modemConn = null;
					}
					// failedAttempts counts failed telnet attempts. A Broadcom modem that
					// answered within its first two attempts gets 5 s to settle; any other case
					// gets 2 s.
					if (failedAttempts < 2
							&& "Broadcom".equals(modemType))
						Thread.sleep(5000);
					else
						Thread.sleep(2000);
					
					// With any other modem type, modemOpr is not assigned here. If it is null, the
					// wait ends with false instead of retrying.
					if (modemOpr != null) {
						modemOpr.connect();
						XdslLog.logVerbose("PhyServerOpr", "\u00d7\u00d7\u00d7\u00d7\u00d7\u00d7\u00d7\u00d7\u00d7\u00d7\u00d7\u00d7\u00d7\u00d7\u00d7\u00d7\u00d7\u00d7\u00d7\u00d7\u00d7\u00d7\u00d7\u00d7\u00d7\u00d7\u00d7\u00d7\u00d7\u00d7\u00d7\u00d7\u5f00\u59cb\u7b49\u5f85\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026");
						return true;
					} else {
						XdslLog.logVerbose("PhyServerOpr", "\u6b64\u65f6\u7684\u732b\u7684\u7c7b\u578b\u88ab\u5224\u65ad\u4e3a\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026"
								+ modemType);
						return false;
					}

				} else {

					failedAttempts++;
					// The failed attempt's socket is closed before the next attempt reuses the client.
					modemConn.disconnect();

					XdslLog.logInfo(tag, "猫连接暂未可用，准备等待1秒");
					Thread.sleep(1000);

				}

			}

		}

		// Reached when the time budget runs out without a successful login.
		return false;
	}

}
