/*
 * Robolectric tests of NetLayerAPI ping and eth0 control on product ST317, with the LAN restarted
 * before each test. Notifications are queued as "what arg1 arg2 [obj]" lines, and until() gathers
 * them up to a chosen prefix. Ping output arrives line by line as 165 85 1 events, followed by 165
 * 85 0 and then the final result.
 */
package com.ralvivan.support.client.hangzhou;

import static org.junit.Assert.*;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.ralvivan.standin.StandIns;
import com.ralvivan.support.openapi.IHandlerLikeNotify;
import com.ralvivan.support.openapi.StNetCfgInfo;
import com.ralvivan.support.openapi.StNetMnger;
import com.ralvivan.support.util.ShellExecutor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * PING moves eth0 of the stand-in device onto the target's subnet, runs the real ping to
 * 127.0.0.1 and puts eth0 back.
 */
@RunWith(RobolectricTestRunner.class)
public class NetLayerAPITest {
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	private final IHandlerLikeNotify notify = new IHandlerLikeNotify() {
		public void onNotify(int what, int arg1, int arg2, Object obj) {
			events.add(what + " " + arg1 + " " + arg2 + (obj == null ? "" : " " + obj));
		}
	};

	/** The events up to the one that starts with end, as lines. */
	private String until(String end) throws InterruptedException {
		StringBuilder all = new StringBuilder();
		String e;
		do {
			// 40 s per event covers a real ping run. A missing event fails the test and shows
			// everything gathered so far.
			e = events.poll(40, TimeUnit.SECONDS);
			assertNotNull("no " + end + " after " + all, e);
			all.append(e).append('\n');
		} while (!e.startsWith(end));
		return all.toString();
	}

	@Before
	public void lanOn() throws Exception {
		StandIns.product("ST317");
		ShellExecutor.execute("start closelan; start openlan");
	}

	@After
	public void forgetTheProduct() throws Exception {
		StandIns.product("");
	}

	@Test
	public void pingRunsOnTheTargetSubnetAndRestoresEth0() throws Exception {
		// A static address is set first, so PING has an eth0 address to put back afterwards.
		StNetMnger.setStaticIP(new StNetCfgInfo("10.1.2.3", "255.255.255.0", "10.1.2.1", "", ""), notify);
		assertEquals("164 0 0\n", until("164"));
		NetLayerAPI.SET_PING_PARAMS(2, 56);
		assertTrue(NetLayerAPI.PING("127.0.0.1", notify));
		String out = until("165 0 0");
		assertTrue(out, out.contains("165 85 1 PING 127.0.0.1 (127.0.0.1) 56(84) bytes of data."));
		assertTrue(out, out.contains("2 packets transmitted, 2 received"));
		// The output end, 165 85 0, must be followed directly by success, 165 0 0.
		assertTrue(out, out.contains("165 85 0\n165 0 0\n"));
		StNetCfgInfo nci = StNetMnger.getNCardProp();
		// eth0 must have its earlier address and gateway again after the ping.
		assertEquals("10.1.2.3 10.1.2.1", nci.getIP() + " " + nci.getGateway());
	}

	@Test
	public void pingToAHandlerAndAnEth0WithoutAddressToRestore() throws Exception {
		HandlerThread thread = new HandlerThread("ping");
		thread.start();
		NetLayerAPI.SET_PING_PARAMS(1, 56);
		assertTrue(NetLayerAPI.PING("127.0.0.1", new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message m) {
				notify.onNotify(m.what, m.arg1, m.arg2, m.obj);
			}
		}));
		String out = until("165 -1");
		assertTrue(out, out.contains("1 packets transmitted, 1 received"));
		// With no address set on eth0, the ping itself succeeds but restoring fails, which is
		// reported as 165 -1 256 with the text "when restoring IP".
		assertTrue(out, out.endsWith("165 -1 256 when restoring IP\n"));
		thread.quit();
	}

	@Test
	public void pingRefusesWhatIsNotAnAddress() {
		// A shell separator, a host name, a truncated address and an empty second argument are all
		// refused, and none of them sends a notification.
		assertFalse(NetLayerAPI.PING("127.0.0.1; reboot", notify));
		assertFalse(NetLayerAPI.PING("localhost", notify));
		assertFalse(NetLayerAPI.PING("127.0.0.", notify));
		assertFalse(NetLayerAPI.PING("127.0.0.1", "", notify));
		assertTrue(events.isEmpty());
	}

	@Test
	public void eth0CanBeSeenAndDisabled() {
		assertTrue(NetLayerAPI.IS_ETH0_ENABLED());
		NetLayerAPI.DISABLE_ETH0();
		assertFalse(NetLayerAPI.IS_ETH0_ENABLED());
	}
}
