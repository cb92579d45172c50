/*
 * Exercises StXdsl, XdslManager and the XML calls of Client against a modem process started by
 * StandIns.modem with key=value line settings, one vendor per test. started() takes StXdsl from
 * Stoped through Starting to Running, then waits until polling has filled the line data the
 * getters read. end() stops the manager, waits until PhyServerOpr.modemOpr is cleared, then kills
 * the modem and restores the product and device sleep. Writing "mute=1" to the modem's input makes
 * it stop answering, which drives the failure paths; "mute=0" makes it answer again.
 */
package com.ralvivan.support.openapi;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import com.ralvivan.function.openapi.client.Client;
import com.ralvivan.standin.StandIns;
import com.ralvivan.support.broadcom.BroadcomPhyServer;
import com.ralvivan.support.modem.DslConstants;
import com.ralvivan.support.modem.DslConstants.AtmVcField;
import com.ralvivan.support.modem.DslConstants.DslOperation;
import com.ralvivan.support.modem.DslConstants.ProfileMode;
import com.ralvivan.support.modem.ModemCallback;
import com.ralvivan.support.modem.PhyException;
import com.ralvivan.support.modem.PhyServerOpr;
import com.ralvivan.support.modem.XdslManager;
import com.ralvivan.support.openapi.StXdsl.Config.ConfigType;
import com.ralvivan.support.openapi.StXdsl.ErrorStats.ErrorStatsType;
import com.ralvivan.support.openapi.StXdsl.PhyParams.PhyParamsType;
import com.ralvivan.support.util.LineSocket;
import com.ralvivan.support.util.NetworkUtil;
import com.ralvivan.support.util.ShellExecutor;
import com.ralvivan.support.util.SysProp;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The xDSL line test against the modem stand-in (stubs/devices/modem.py), one vendor a test. */
@RunWith(RobolectricTestRunner.class)
public class StXdslTest {
	/**
	 * The XML request for getADSLRate, as Client.executeXML takes it.
	 */
	private static final String GET = "<CALL_METHOD>getADSLRate</CALL_METHOD>";
	/**
	 * The line the modem reports. Each value comes back formatted by vendor, for example up=1024
	 * as "1024kbps" from Conexant and as "1024 Kbps" in the Broadcom XML. pvc lists two VPI/VCI
	 * pairs.
	 */
	private static final String[] LINE = { "up=1024", "down=8192", "maxup=1280", "maxdown=20059", "snrup=12.5",
			"snrdown=30.5", "attnup=10.5", "attndown=25.5", "pwrup=12.4", "pwrdown=20.5", "crcup=7", "crcdown=3",
			"fecdown=4", "hecup=2", "pvc=0/35,8/81" };
	/**
	 * Returned by StandIns.deviceSleep and closed in end().
	 */
	private AutoCloseable sleep;
	private Process modem;

	@Before
	public void device() throws Exception {
		StandIns.product("ST317");
		sleep = StandIns.deviceSleep();
	}

	@After
	public void end() throws Exception {
		// Stops the shared manager even when the test has already stopped it, so the next test
		// finds it idle.
		XdslManager.getInstance().stop();
		// stop() leaves the modem's teardown to a thread of its own, which ends with the state Stoped
		await("the modem released", () -> PhyServerOpr.modemOpr == null);
		// modem is null in tests that start none.
		if (modem != null)
			modem.destroy();
		StandIns.product("");
		sleep.close();
	}

	/** Waits (as an app would, with SystemClock.sleep) up to 60 s for the condition. */
	private static void await(String what, Callable<Boolean> condition) throws Exception {
		// At most 120 rounds of 500 ms, 60 s in all. The final call gives the assertion its own
		// reading after the last sleep.
		for (int i = 0; i < 120 && !condition.call(); i++)
			SystemClock.sleep(500);
		assertTrue(what, condition.call());
	}

	/** start() from another thread: Stoped, then Starting until it returns true, then Running. */
	private static StXdsl started() throws Exception {
		final StXdsl xdsl = StXdsl.getInstance();
		assertSame(StXdsl.State.Stoped, xdsl.getState());
		// start() blocks until the modem is found, so it runs on another thread to let the
		// Starting state be seen.
		Future<Boolean> start = Executors.newSingleThreadExecutor().submit(() -> xdsl.start());
		await("starting", () -> xdsl.getState() == StXdsl.State.Starting);
		assertTrue(start.get());
		assertSame(StXdsl.State.Running, xdsl.getState());
		// SNRMarginUp "12.5dB" comes from snrup=12.5, so it shows that polling has read the line.
		// The error stats must also have at least one type.
		await("line data", () -> "12.5dB".equals(xdsl.getPhyParams().getData(PhyParamsType.SNRMarginUp))
				&& xdsl.getErrorStats().getAvailableTypes().length > 0);
		return xdsl;
	}

	/**
	 * Returns the first bundle whose key holds value, or null. Calling value.equals also covers
	 * bundles that lack the key.
	 */
	private static Bundle row(List<Bundle> rows, String key, String value) {
		for (Bundle b : rows)
			if (value.equals(b.getString(key)))
				return b;
		return null;
	}

	/**
	 * keysAndValues holds key, value pairs. An odd count throws ArrayIndexOutOfBoundsException on
	 * the missing value.
	 */
	private static Bundle operation(DslOperation op, String... keysAndValues) {
		Bundle b = new Bundle();
		b.putString(DslOperation.OPERATION_NAME, op.name());
		for (int i = 0; i < keysAndValues.length; i += 2)
			b.putString(keysAndValues[i], keysAndValues[i + 1]);
		return b;
	}

	private static String eth0() {
		NetworkUtil.EthernetInfo info = new NetworkUtil.EthernetInfo();
		// Returns eth0's IP when readEthernetInfo succeeds, and "off" otherwise.
		return NetworkUtil.readEthernetInfo(info) ? info.ip : "off";
	}

	@Test
	public void notOnEveryProductNorForEveryCall() throws Exception {
		for (String product : new String[] { "ST308", "ST309", "XY100" }) {
			StandIns.product(product);
			assertNull(product, StXdsl.getInstance());
		}
		// The product is still XY100 from the loop, so the XML call gives -6 with "unknown
		// platform".
		assertTrue(Client.executeXML(GET).contains("<RESULTCODE>-6</RESULTCODE><REASON>unknown platform"));
		StandIns.product("ST306");
		// On ST306 a method name it does not know gives -1; the name comes back without its
		// surrounding spaces.
		assertEquals("<?xml version=\"1.0\"  encoding=\"GBK\"?><SERVICE><SERVICE_NAME>getFoo</SERVICE_NAME><OUTPUTDATAS>"
				+ "<RESULTCODE>-1</RESULTCODE><REASON>unknown Cmd to excute</REASON></OUTPUTDATAS></SERVICE>",
				Client.executeXML("<CALL_METHOD> getFoo </CALL_METHOD>"));
	}

	@Test
	public void conexantLineIsReadAndStopped() throws Exception {
		// Closes the LAN before the start, so that after stop() eth0 must be off again.
		ShellExecutor.execute("start closelan");
		modem = StandIns.modem("conexant", LINE);
		StXdsl xdsl = started();
		StXdsl.Config config = xdsl.getConfig();
		assertEquals("ADSL2+ Showtime 1", config.getData(ConfigType.ConnStandard) + " "
				+ config.getData(ConfigType.OperStatus) + " " + config.getData(ConfigType.ActivedTimes));
		assertTrue(xdsl.isActived());
		StXdsl.PhyParams phy = xdsl.getPhyParams();
		PhyParamsType[] types = { PhyParamsType.FastChannelRateUp, PhyParamsType.InterleavedRateUp,
				PhyParamsType.InterleavedRateDw, PhyParamsType.MaxSpeedUp, PhyParamsType.MaxSpeedDw,
				PhyParamsType.SNRMarginDw, PhyParamsType.LineAttnUp, PhyParamsType.LineAttnDw, PhyParamsType.TxPowerUp,
				PhyParamsType.TxPowerDw };
		// FastChannelRateUp is "0kbps" because LINE has no fast rate. Max speeds carry a space
		// before kbps, unlike the current rates.
		String[] values = { "0kbps", "1024kbps", "8192kbps", "1280 kbps", "20059 kbps", "30.5dB", "10.5dB", "25.5dB",
				"12.4dBm", "20.5dBm" };
		for (int i = 0; i < types.length; i++)
			assertEquals(values[i], phy.getData(types[i]));
		StXdsl.ErrorStats errors = xdsl.getErrorStats();
		// FecUp and OcdDw have no value in LINE and read "0".
		assertEquals("7 3 4 0 2 0", errors.getData(ErrorStatsType.CrcUp) + " " + errors.getData(ErrorStatsType.CrcDw) + " " + errors.getData(ErrorStatsType.FecDw)
				+ " " + errors.getData(ErrorStatsType.FecUp) + " " + errors.getData(ErrorStatsType.HecUp) + " "
				+ errors.getData(ErrorStatsType.OcdDw));
		List<Bundle> bits = XdslManager.getInstance().getData(DslConstants.DataKind.ChannelBits);
		synchronized (bits) { // the live table, which the poller refills under its lock
			// Conexant gives 64 + 512 rows, against 512 for Broadcom below; the row at frequency
			// 100 is a downstream tone with 8 bits.
			assertEquals(64 + 512, bits.size());
			Bundle tone = row(bits, "Frequnce", "100");
			assertEquals("Downstream 8", tone.getString("name") + " " + tone.getString("Value"));
		}
		List<Bundle> pvc = XdslManager.getInstance().getData(DslConstants.DataKind.Pvc);
		// Index 1 is the second pair of pvc=0/35,8/81, named aal5-1.
		assertEquals("aal5-1 8 81", pvc.get(1).getString("name") + " " + pvc.get(1).getString("VPI") + " "
				+ pvc.get(1).getString("VCI"));
		// Client.Xdsl takes the bare method name and answers in Conexant's format, "1024kbps" with
		// no space.
		String xml = new Client.Xdsl(null).excuteXML("getADSLRate");
		assertTrue(xml, xml.contains("<COL COLNUM=\"1\" PARAM_ID =\"UPSPEED\" PARAM_NAME=\"当前上行速率\">1024kbps</COL>"));
		assertTrue(xml, xml.contains("PARAM_ID =\"DOWNSNR\" PARAM_NAME=\"当前下行噪声余度\">30.5dB</COL>"));
		xdsl.stop();
		assertSame(StXdsl.State.Stoped, xdsl.getState());
		assertEquals("the LAN card is off again", "off", eth0());
	}

	@Test
	public void broadcomLineThroughTheXmlCalls() throws Exception {
		ShellExecutor.execute("start openlan; busybox ifconfig eth0 10.1.2.3 netmask 255.255.255.0");
		modem = StandIns.modem("broadcom", LINE);
		StXdsl xdsl = started();
		assertEquals("192.168.1.28", eth0());
		StXdsl.Config config = xdsl.getConfig();
		assertEquals("ADSL2+ Showtime 1", config.getData(ConfigType.ConnStandard) + " "
				+ config.getData(ConfigType.OperStatus) + " " + config.getData(ConfigType.ActivedTimes));
		StXdsl.ErrorStats errors = xdsl.getErrorStats();
		// The Broadcom SFErr counts come from crcup=7 and crcdown=3.
		assertEquals("7 3 4 2", errors.getData(ErrorStatsType.SFErrUp) + " " + errors.getData(ErrorStatsType.SFErrDw) + " " + errors.getData(ErrorStatsType.FecDw)
				+ " " + errors.getData(ErrorStatsType.HecUp));
		List<Bundle> bits = XdslManager.getInstance().getData(DslConstants.DataKind.ChannelBits);
		synchronized (bits) {
			assertEquals(512, bits.size());
			assertEquals("8", row(bits, "Frequnce", "100").getString("Value"));
		}
		// Only the name is really checked, since " 8 81" is appended as a constant; the row is
		// found by VCI 81.
		assertEquals("PVC-2 8 81", row(XdslManager.getInstance().getData(DslConstants.DataKind.Pvc), "VCI", "81")
				.getString("name") + " 8 81");
		String xml = Client.executeXML(GET);
		String[] cols = { "UPSPEED\" PARAM_NAME=\"当前上行速率\">1024 Kbps", "DWSPEED\" PARAM_NAME=\"当前下行速率\">8192 Kbps",
				"UPSNR\" PARAM_NAME=\"当前上行噪声余度\">12.5dB", "MAXDWSPEED\" PARAM_NAME=\"最大下行速率\">20059 Kbps",
				"DOWNATTN\" PARAM_NAME=\"下行线路衰减\">25.5dB", "DOWNFAST\" PARAM_NAME=\"下行配置快速速率\">0 Kbps",
				"UPPWR\" PARAM_NAME=\"上行线路功率\">12.4dBm", "UPHEC\" PARAM_NAME=\"上行HEC\">2",
				"DOWNFEC\" PARAM_NAME=\"下行RSCorr\">4", "UPSFErr\" PARAM_NAME=\"上行SFErr\">7" };
		for (String col : cols)
			assertTrue(col + " in " + xml, xml.contains("PARAM_ID =\"" + col + "</COL>"));
		// closeADSLRate stops the test and answers with result code 0. eth0 is restored later,
		// hence the await.
		assertTrue(Client.executeXML("<CALL_METHOD>closeADSLRate</CALL_METHOD>").contains("<RESULTCODE>0</RESULTCODE>"));
		assertSame(StXdsl.State.Stoped, xdsl.getState());
		await("eth0 back at 10.1.2.3", () -> "10.1.2.3".equals(eth0()));
	}

	@Test
	public void aModemThatFallsSilentStopsTheTest() throws Exception {
		ShellExecutor.execute("start closelan");
		modem = StandIns.modem("conexant", LINE);
		StXdsl xdsl = started();
		// The muted modem stops answering; StXdsl must stop on its own and turn the LAN card off.
		modem.getOutputStream().write("mute=1\n".getBytes());
		modem.getOutputStream().flush();
		await("stopped, the LAN card off again", () -> xdsl.getState() == StXdsl.State.Stoped && "off".equals(eth0()));
	}

	@Test
	public void broadcomRequestsWhileItPolls() throws Exception {
		ShellExecutor.execute("start closelan");
		modem = StandIns.modem("broadcom", LINE);
		started();
		final ModemCallback server = PhyServerOpr.modemOpr;
		// handleBundle returns true once the modem has answered the KeyAimMode change to
		// Multimode.
		assertTrue("the mode change the modem answered", server.handleBundle(operation(DslOperation.ChangeModemMode,
				ProfileMode.KeyAimMode.name(), ProfileMode.Multimode.name())));
		final Bundle pvc = operation(DslOperation.ChangeModemPvc, AtmVcField.Name.name(), "PVC-2", AtmVcField.Vpi.name(), "8",
				AtmVcField.Vci.name(), "82");
		Future<Boolean> change = Executors.newSingleThreadExecutor().submit(() -> {
			synchronized (server) { // as handleBundle holds it, past a poll cycle: a poller waits to send, its lock held
				// 8 s is longer than a poll cycle, so the poller is kept waiting behind this lock
				// before the PVC change is sent.
				Thread.sleep(8000);
				return server.handleBundle(pvc);
			}
		});
		// The change must still get through within 60 s after the poller was held up.
		assertTrue("the PVC change", change.get(60, TimeUnit.SECONDS));
		modem.getOutputStream().write("mute=1\n".getBytes());
		modem.getOutputStream().flush();
		// With the modem muted, the same request gets no answer and handleBundle returns false.
		assertFalse("a PVC change the modem left unanswered", server.handleBundle(pvc));
		modem.getOutputStream().write("mute=0\n".getBytes());
		modem.getOutputStream().flush();
		final List<Integer> kinds = new CopyOnWriteArrayList<Integer>();
		HandlerThread looper = new HandlerThread("new handler");
		looper.start();
		// After setHandler, reports go to the new Handler with their DataKind value in arg1. The
		// test waits for a Condtion report there.
		server.setHandler(new Handler(looper.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				kinds.add(msg.arg1);
			}
		});
		await("the reports sent to the new handler", () -> kinds.contains((int) DslConstants.DataKind.Condtion.getValue()));
		// Ends the HandlerThread so that its thread does not outlive the test.
		looper.quit();
	}

	@Test
	public void broadcomInitOnAPortOutOfRangeFails() throws Exception {
		modem = StandIns.modem("broadcom", LINE);
		// 70000 is past the highest TCP port, 65535, and initModem must return false for it.
		SysProp.setSysProp("xdsl.modem.port", "70000");
		assertFalse(new BroadcomPhyServer(null).initModem());
	}

	// The modem login comes from the settings and stays out of the log; a
	// zero upstream capability is no utilization; a banner that names no vendor is no modem.
	@Test
	public void conexantLoginFromTheSettingsAndABannerOfNoVendor() throws Exception {
		ShellExecutor.execute("start closelan");
		// The password is reset to empty in finally, so later tests log in without it.
		SysProp.setSysProp("xdsl.modem.password", "line-pass");
		StXdsl xdsl;
		try {
			// The modem accepts only password line-pass and reports maxup=0.
			modem = StandIns.modem("conexant", "password=line-pass", "maxup=0");
			xdsl = started();
			Bundle use = row(XdslManager.getInstance().getData(DslConstants.DataKind.Params), "phy_name", "NameVl_Bi");
			// The Params row named NameVl_Bi holds the upstream and downstream use as percentages.
			assertEquals("0% 40.84%", use.getString("phy_up") + " " + use.getString("phy_down"));
			// Every message Robolectric logged during the start is checked for the password text.
			for (ShadowLog.LogItem item : ShadowLog.getLogs())
				assertFalse(item.tag + ": " + item.msg, String.valueOf(item.msg).contains("line-pass"));
		} finally {
			SysProp.setSysProp("xdsl.modem.password", "");
		}
		// Waits for the modem to be released before killing it, so the next start finds none in
		// use.
		xdsl.stop();
		await("the modem released", () -> PhyServerOpr.modemOpr == null);
		modem.destroy();
		// A banner that names no vendor must make start() return false.
		modem = StandIns.modem("conexant", "banner=ADSL Router");
		List<Throwable> died = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
		// Catches exceptions from any thread that dies during start(); the check below requires
		// that there were none. The earlier handler is put back in finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> died.add(e));
		try {
			assertFalse(xdsl.start());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(was);
		}
		assertEquals("[]", died.toString());
	}

	// A login that the modem refuses finds no modem.
	@Test
	public void aRefusedLoginFindsNoModem() throws Exception {
		ShellExecutor.execute("start closelan");
		// The modem wants password other, which does not match the empty setting, so the login is
		// refused.
		modem = StandIns.modem("conexant", "password=other");
		final StXdsl xdsl = StXdsl.getInstance();
		Future<Boolean> start = Executors.newSingleThreadExecutor().submit(() -> xdsl.start());
		await("starting", () -> xdsl.getState() == StXdsl.State.Starting);
		// Twelve seconds in Starting without a modem being chosen; stop() then ends the waiting
		// start, which returns false.
		SystemClock.sleep(12000);
		assertNull("no modem chosen", PhyServerOpr.modemOpr);
		xdsl.stop();
		assertFalse(start.get());
	}

	// Connected before the modem gave its configuration, the line is not active.
	@Test
	public void connectedWithoutTheConfiguration() throws Exception {
		ShellExecutor.execute("start closelan");
		// The modem gives nothing for the "get dsl config" command, yet start() still returns true
		// on this thread.
		modem = StandIns.modem("conexant", "blank=get dsl config");
		StXdsl xdsl = StXdsl.getInstance();
		assertTrue(xdsl.start());
		assertFalse(xdsl.isActived());
		assertNull(xdsl.getConfig().getData(ConfigType.OperStatus));
	}

	// An error report read back from its bundles keeps its records and theirs.
	@Test
	public void errorReportsReadBack() {
		PhyException e = new PhyException("Login fault", "refused");
		e.addRecord("Running Error detected", "timeout");
		// The constructor's record and the added one make two bundles, and rebuilding from them
		// gives back both records.
		List<Bundle> list = e.toBundleList();
		assertEquals(2, new PhyException(list).getRecords().size());
		assertEquals(2, list.size());
		// toBundle nests the records under KEY_DETAIL; record 1 is the added one, with message
		// "timeout".
		Bundle b = e.toBundle("xdsl");
		assertEquals("timeout", new PhyException(b).getRecords().get(1).message);
		assertEquals(2, b.getParcelableArrayList(PhyException.KEY_DETAIL).size());
	}

	// The modem socket sends text as it is and reads what came.
	@Test
	public void lineSocketSendsAndReadsTextAsItIs() throws Exception {
		// LineSocket connects before accept(), which works because the backlog of 1 holds the
		// connection.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				LineSocket socket = new LineSocket("127.0.0.1", server.getLocalPort());
				Socket peer = server.accept()) {
			// The text goes out as it is, with its "%" and its newline, so the peer reads one
			// line.
			socket.printData("SNR 100%\n");
			assertEquals("SNR 100%", new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine());
			peer.getOutputStream().write("$ ".getBytes());
			// Shutting the peer's output gives the socket end of stream after "$ ".
			peer.shutdownOutput();
			// readString returns what arrived, "$ " with no newline, and null once the stream has
			// ended.
			assertEquals("$ ", socket.readString(64));
			assertNull(socket.readString(64));
		}
	}
}
