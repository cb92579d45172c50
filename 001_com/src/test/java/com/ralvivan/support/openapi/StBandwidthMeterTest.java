/*
 * Runs StBandwidthMeter against a local HTTP server from StandIns, then checks the order of its
 * notifications and its final figures. The listener rcver turns each notification into a "what
 * arg1 arg2 [text]" string on events, except the workers' quit notices, which it only counts. It
 * also overwrites kit with every BandwidthMeterKit it sees. Tests read events through next(),
 * which fails after 5 s of silence, and close a run with end(). The meter's settings live on the
 * class, so serve() sets two workers again before each test.
 */
package com.ralvivan.support.openapi;

import static org.junit.Assert.*;

import com.ralvivan.standin.StandIns;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The bandwidth meter with two workers on a local HTTP server that sends 1 MB/s a connection. */
public class StBandwidthMeterTest {
	/**
	 * Used both as the server's rate per connection and, doubled, as the figure expected from the
	 * two workers.
	 */
	private static final int RATE = 1000000;
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	/** The workers' "stopped" notices (170, 2, 0): each worker gives one when it quits. */
	private final AtomicInteger quits = new AtomicInteger();
	/** current, average, maximum, evaluation of the last BandwidthMeterKit received. */
	private volatile float[] kit;
	/**
	 * Runs on the meter's threads, so kit is volatile and the counters and queue are thread-safe
	 * types.
	 */
	private final IHandlerLikeNotify rcver = new IHandlerLikeNotify() {
		public void onNotify(int what, int arg1, int arg2, Object obj) {
			if (obj instanceof BandwidthMeterKit) {
				BandwidthMeterKit k = (BandwidthMeterKit) obj;
				kit = new float[] { k.getCurrent(), k.getAverage(), k.getMaximum(), k.getEvaluation() };
			}
			// Quit notices can come after the end event, so they are counted apart and end() waits
			// for them rather than reading them from the queue.
			if (what == 170 && arg1 == 2)
				quits.incrementAndGet();
			else
				events.add(what + " " + arg1 + " " + arg2 + (obj instanceof String ? " " + obj : ""));
		}
	};
	private HttpServer server;
	private String base;

	@Before
	public void serve() throws Exception {
		server = StandIns.httpServer(RATE);
		// The server listens on a port of its own choosing, so the base URL takes the port from
		// its bound address.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Sets two workers, which the two "170 1 x" openings and the two quit notices rely on.
		StBandwidthMeter.CONFIG(2, 8192);
	}

	@After
	public void stopServing() {
		server.stop(0);
	}

	private String next() throws InterruptedException {
		// A null poll means nothing came within 5 s, which fails the test with "no notification".
		String e = events.poll(5, TimeUnit.SECONDS);
		assertNotNull("no notification", e);
		return e;
	}

	/** The events up to the end of the run (170, 3, x); then waits until both workers quit. */
	private List<String> end() throws InterruptedException {
		List<String> got = new ArrayList<String>();
		// The isEmpty check comes first so that get(size - 1) is never called on an empty list.
		while (got.isEmpty() || !got.get(got.size() - 1).startsWith("170 3"))
			got.add(next());
		// Waits at most 50 rounds of 100 ms, 5 s in all, for both workers to report that they
		// quit.
		for (int i = 0; i < 50 && quits.get() < 2; i++)
			Thread.sleep(100);
		// getAndSet(0) resets the count, so a second run in the same test counts its own quits.
		assertEquals(2, quits.getAndSet(0));
		return got;
	}

	@Test
	public void measuresWhatTheServerSendsUntilTheTimeout() throws Exception {
		StBandwidthMeter.SET_TIMEOUT(4);
		StBandwidthMeter.SET_CONNECT_TIMEOUT(3, 2000, 2000);
		StBandwidthMeter.SET_EVALUATION_LEAP(6);
		StBandwidthMeter.START(rcver, base + "/stream");
		List<String> got = end();
		// The two workers start in no fixed order, so their first notices are compared as a set.
		assertEquals(new HashSet<String>(Arrays.asList("170 1 1", "170 1 2")), new HashSet<String>(got.subList(0, 2)));
		// a sample each 500 ms; the 7th finds the window of 6 full (170, 1, 3); at 4 s the end
		List<String> samples = new ArrayList<String>(Collections.nCopies(6, "170 1 5"));
		// Nine samples in all: six "170 1 5", one "170 1 3" when the window fills, two more "170 1
		// 5", then "170 3 1" for the end by timeout.
		samples.addAll(Arrays.asList("170 1 3", "170 1 5", "170 1 5", "170 3 1"));
		assertEquals(samples, got.subList(2, got.size()));
		// two connections at RATE
		assertEquals(2 * RATE, kit[0], 0.3 * 2 * RATE);
		assertEquals(2 * RATE, kit[1], 0.15 * 2 * RATE);
		assertTrue(kit[2] >= kit[0] && kit[2] >= kit[1]);
		assertEquals(2 * RATE, kit[3], 0.15 * 2 * RATE);
	}

	@Test
	public void aSecondStartIsRefusedAndStopEndsTheRun() throws Exception {
		// A 10 s timeout keeps the run going while the second START and the STOP are made.
		StBandwidthMeter.SET_TIMEOUT(10);
		StBandwidthMeter.START(rcver, base + "/stream");
		// Skips notices until the first sample "170 1 5", so the run is under way before the
		// second START.
		while (!next().equals("170 1 5"))
			;
		StBandwidthMeter.START(rcver, base + "/stream");
		// A START while a run is going is refused with "170 4 1".
		assertEquals("170 4 1", next());
		StBandwidthMeter.STOP(rcver);
		List<String> got = end();
		// An end by STOP is "170 3 3", unlike the end by timeout "170 3 1".
		assertEquals("170 3 3", got.get(got.size() - 1));
		// the sample window never filled: the evaluation is the average
		assertTrue(kit[1] > 0);
		assertEquals(kit[1], kit[3], 0);
		// A STOP with no run going gives "170 4 2".
		StBandwidthMeter.STOP(rcver);
		assertEquals("170 4 2", next());
	}

	@Test
	public void aProbeThatFailsEndsTheRun() throws Exception {
		StBandwidthMeter.START(rcver, base + "/missing");
		// A 404 from the probe gives "170 4 3" with the status code as text, next to the first
		// worker's opening in either order.
		assertEquals(new HashSet<String>(Arrays.asList("170 1 1", "170 4 3 404")), new HashSet<String>(Arrays.asList(next(), next())));
		// a server that takes the connection and never answers: no answer within the read timeout
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// A 1000 ms read timeout makes the silent probe fail quickly with "170 4 4".
			StBandwidthMeter.SET_CONNECT_TIMEOUT(3, 1000, 1000);
			StBandwidthMeter.START(rcver, "http://127.0.0.1:" + silent.getLocalPort() + "/stream");
			assertEquals(new HashSet<String>(Arrays.asList("170 1 1", "170 4 4")), new HashSet<String>(Arrays.asList(next(), next())));
		}
	}
}
