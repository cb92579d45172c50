/*
 * Robolectric tests of BandwidthMeterAPI on product ST317. Each run brings the link up by DHCP or
 * a PPPoE dial and then measures downloads from a local HTTP server that sends 1000000 bytes a
 * second. Notifications are queued as "what arg1 arg2" strings, either directly or through a
 * Handler on its own thread. Worker quit notices are counted instead of queued.
 */
package com.ralvivan.support.client.hangzhou;

import static org.junit.Assert.*;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.ralvivan.standin.StandIns;
import com.ralvivan.support.openapi.IHandlerLikeNotify;
import com.ralvivan.support.openapi.StBandwidthMeter;
import com.ralvivan.support.util.ShellExecutor;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The one-call test on a stand-in ST317: DHCP or a PPPoE dial (stubs/bin/start), then the meter
 * with two workers on a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class BandwidthMeterAPITest {
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	private final AtomicInteger quits = new AtomicInteger();
	private final IHandlerLikeNotify notify = new IHandlerLikeNotify() {
		public void onNotify(int what, int arg1, int arg2, Object obj) {
			// Quit notices, 170 with arg1 2, are counted apart so their timing cannot disturb the
			// ordered checks on the queue.
			if (what == 170 && arg1 == 2)
				quits.incrementAndGet();
			else
				events.add(what + " " + arg1 + " " + arg2);
		}
	};
	private HttpServer server;

	@Before
	public void networkAndServer() throws Exception {
		StandIns.product("ST317");
		// Deleting the no-card file and writing the lease and pppoe files set what the DHCP
		// request and the dial receive.
		StandIns.network("no-card", null);
		StandIns.network("lease", "10.7.0.20 255.255.0.0 10.7.0.1 10.7.0.53 10.7.0.54\n");
		StandIns.network("pppoe", "alice s3cret 100.64.0.2 100.64.0.1 100.64.0.53 100.64.0.54\n");
		// Restarts the LAN services through the shell after the files are written, and stops
		// pppd_aim_pppoe first.
		ShellExecutor.execute("stop pppd_aim_pppoe; start closelan; start openlan");
		server = StandIns.httpServer(1000000);
		BandwidthMeterAPI.SET_SERVER("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
		// Two workers are configured, which is why stop() waits for two quit notices.
		StBandwidthMeter.CONFIG(2, 8192);
	}

	@After
	public void forget() throws Exception {
		server.stop(0);
		// Product "" clears the detected product so that later tests detect their own.
		StandIns.product("");
	}

	private String next() throws InterruptedException {
		// The 10 s limit turns a missing notification into a failed assertion instead of a hang.
		String e = events.poll(10, TimeUnit.SECONDS);
		assertNotNull("no notification", e);
		return e;
	}

	/** The events up to the first sample of the meter. */
	private List<String> firstSample() throws InterruptedException {
		List<String> got = new ArrayList<String>();
		// Collects events until the last one is "170 1 5". The tests then check that the connect
		// and start events are among those collected.
		while (got.isEmpty() || !got.get(got.size() - 1).equals("170 1 5"))
			got.add(next());
		return got;
	}

	/** STOP: the meter ends at its next sample (170, 3, 3) and both workers quit (a notice each). */
	private void stop() throws InterruptedException {
		BandwidthMeterAPI.STOP();
		// Skips events up to the first that starts with "170 3 ". It then polls up to 50×100 ms =
		// 5 s for both quit notices and resets the count for the next run.
		while (!next().startsWith("170 3 "))
			;
		for (int i = 0; i < 50 && quits.get() < 2; i++)
			Thread.sleep(100);
		assertEquals(2, quits.getAndSet(0));
	}

	@Test
	public void dhcpThenTheMeter() throws Exception {
		assertTrue(BandwidthMeterAPI.START(new BMOptions(6), notify));
		assertTrue(firstSample().containsAll(Arrays.asList("163 0 0", "170 1 1", "170 1 2")));
		stop();
	}

	@Test
	public void pppoeThenTheMeterToAHandlerAndOnTheLinkThatIsUp() throws Exception {
		HandlerThread thread = new HandlerThread("bandwidth");
		thread.start();
		Handler handler = new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message m) {
				notify.onNotify(m.what, m.arg1, m.arg2, m.obj);
			}
		};
		assertTrue(BandwidthMeterAPI.START(new BMOptions("alice", "s3cret", 20), handler));
		assertTrue(firstSample().containsAll(Arrays.asList("162 0 0", "170 1 1", "170 1 2")));
		stop();
		// The dial stays up after STOP, and a second START on that link must again report 162 0 0.
		assertTrue(BandwidthMeterAPI.IS_PPPOE_CONN());
		assertTrue(BandwidthMeterAPI.START(new BMOptions("alice", "s3cret", 20), handler));
		assertTrue(firstSample().containsAll(Arrays.asList("162 0 0", "170 1 1", "170 1 2")));
		stop();
		thread.quit();
		BandwidthMeterAPI.DISCONN_PPPOE();
		assertFalse(BandwidthMeterAPI.IS_PPPOE_CONN());
		assertTrue(BandwidthMeterAPI.IS_ETH0_ENABLED());
		BandwidthMeterAPI.DISABLE_ETH0();
		assertFalse(BandwidthMeterAPI.IS_ETH0_ENABLED());
	}

	@Test
	public void aStopDuringTheDialKeepsTheMeterOff() throws Exception {
		assertTrue(BandwidthMeterAPI.START(new BMOptions("alice", "s3cret", 6), notify));
		BandwidthMeterAPI.STOP();
		// A STOP during the dial is reported first as 170 4 2. The dial then ends with 162 0 0,
		// and no meter event follows within a second.
		assertEquals("170 4 2", next());
		assertEquals("162 0 0", next());
		assertNull(events.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void refusals() {
		assertFalse(BandwidthMeterAPI.START(null, notify));
		assertFalse(BandwidthMeterAPI.START(new BMOptions("", "s3cret", 10), notify));
		// BMOptions(5) and BMOptions(21) are refused, while 6 and 20 are accepted in the other
		// tests.
		assertFalse(BandwidthMeterAPI.START(new BMOptions(5), notify));
		assertFalse(BandwidthMeterAPI.START(new BMOptions(21), notify));
		assertFalse(BandwidthMeterAPI.START(new BMOptions(10), (Handler) null));
		assertTrue(events.isEmpty());
	}
}
