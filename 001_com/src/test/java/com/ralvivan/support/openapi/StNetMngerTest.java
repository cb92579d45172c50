/*
 * Drives StNetMnger's static IP, DHCP, PPPoE and card calls against the network set up through
 * StandIns.network. Results come later through the notify listener as "what arg1 arg2 [obj]"
 * strings: 164 for static IP, 163 for DHCP and 162 for PPPoE. In these strings arg1 is 0 on
 * success, or -1 with the error code in arg2. Before each test the product is ST317, any
 * pppd_aim_pppoe is stopped and the LAN is closed and opened again. next() waits up to 40 s
 * because DHCP and dialing wait in rounds.
 */
package com.ralvivan.support.openapi;

import static org.junit.Assert.*;

import com.ralvivan.standin.StandIns;
import com.ralvivan.support.command.NetCfgListener;
import com.ralvivan.support.command.NetworkFacade;
import com.ralvivan.support.command.PppoeFacade;
import com.ralvivan.support.util.ShellExecutor;
import com.ralvivan.support.util.SysProp;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The network jobs against the stand-in LAN card, DHCP server and PPPoE server (stubs/bin/start). */
@RunWith(RobolectricTestRunner.class)
public class StNetMngerTest {
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	private final IHandlerLikeNotify notify = new IHandlerLikeNotify() {
		public void onNotify(int what, int arg1, int arg2, Object obj) {
			// obj is added only when it is not null, so a plain success reads "164 0 0".
			events.add(what + " " + arg1 + " " + arg2 + (obj == null ? "" : " " + obj));
		}
	};

	private String next() throws InterruptedException {
		String e = events.poll(40, TimeUnit.SECONDS);
		assertNotNull("no notification", e);
		return e;
	}

	@Before
	public void lanOn() throws Exception {
		StandIns.product("ST317");
		// no-card is set to null here, unlike the empty value in
		// aCardThatDoesNotOpenIsReportedAsSuch, where the card then fails to open.
		StandIns.network("no-card", null);
		// Stops any dial and restarts the LAN, so each test starts with the card open and no PPPoE
		// link.
		ShellExecutor.execute("stop pppd_aim_pppoe; start closelan; start openlan");
	}

	@After
	public void forgetTheProduct() throws Exception {
		StandIns.product("");
	}

	@Test
	public void staticIpIsAppliedAndReadBack() throws Exception {
		// The fields are IP, netmask, gateway, DNS1 and DNS2, in the order getNCardProp gives them
		// back.
		StNetMnger.setStaticIP(new StNetCfgInfo("10.1.2.3", "255.255.255.0", "10.1.2.1", "10.1.2.53", "10.1.2.54"), notify);
		assertEquals("164 0 0", next());
		assertTrue(StNetMnger.getNCardState());
		StNetCfgInfo nci = StNetMnger.getNCardProp();
		assertEquals("10.1.2.3 255.255.255.0 10.1.2.1 10.1.2.53 10.1.2.54",
				String.join(" ", nci.getIP(), nci.getNetmask(), nci.getGateway(), nci.getDNS1(), nci.getDNS2()));
		// DNS1 is also written to the net.dns1 system property.
		assertEquals("10.1.2.53", SysProp.getSysProp("net.dns1"));
	}

	@Test
	public void badAddressesGiveTheCodeOfTheirField() throws Exception {
		// Each row breaks one field in the order IP, netmask, gateway, DNS1, DNS2, and leaves the
		// other optional fields empty. For example, row index 1, with its three-part netmask, must
		// give E_INVALID_IP + 1.
		String[][] bad = { { "10.1.2.300", "255.255.255.0", "10.1.2.1", "", "" }, { "10.1.2.3", "255.255.255", "", "", "" },
				{ "10.1.2.3", "", "10.1.2.x", "", "" }, { "10.1.2.3", "", "", "1.2.3.4.5", "" }, { "10.1.2.3", "", "", "", "8.8..8" } };
		for (int i = 0; i < bad.length; i++) {
			StNetMnger.setStaticIP(new StNetCfgInfo(bad[i][0], bad[i][1], bad[i][2], bad[i][3], bad[i][4]), notify);
			assertEquals(Arrays.toString(bad[i]), "164 -1 " + (StConst.E_INVALID_IP + i), next());
		}
	}

	@Test
	public void aCardThatDoesNotOpenIsReportedAsSuch() throws Exception {
		StandIns.network("no-card", "");
		// Disables the card first, so setStaticIP has to open it and meets the no-card setting.
		StNetMnger.disableNcard();
		// DNS values of null are accepted, so the only failure here is the card that does not
		// open.
		StNetMnger.setStaticIP(new StNetCfgInfo("10.1.2.3", "255.255.255.0", "10.1.2.1", null, null), notify);
		assertEquals("164 -1 " + StConst.E_NCARD_OPEN, next());
	}

	@Test
	public void dhcpAppliesTheLease() throws Exception {
		// A lease line holds IP, netmask, gateway, DNS1 and DNS2, separated by spaces.
		StandIns.network("lease", "10.7.0.20 255.255.0.0 10.7.0.1 10.7.0.53 10.7.0.54\n");
		// startDHCP returns false here; the outcome comes later as "163 0 0".
		assertFalse(StNetMnger.startDHCP(notify));
		assertEquals("163 0 0", next());
		StNetCfgInfo nci = StNetMnger.getNCardProp();
		assertEquals("10.7.0.20 255.255.0.0 10.7.0.1 10.7.0.53 10.7.0.54",
				String.join(" ", nci.getIP(), nci.getNetmask(), nci.getGateway(), nci.getDNS1(), nci.getDNS2()));
		assertEquals("10.7.0.53", SysProp.getSysProp("net.dns1"));
		// a lease without DNS servers: the address, once the rounds of waiting for DNS are over
		StandIns.network("lease", "10.7.0.21 255.255.0.0 10.7.0.1\n");
		StNetMnger.startDHCP(notify);
		assertEquals("163 0 0", next());
		assertEquals("10.7.0.21", StNetMnger.getNCardProp().getIP());
	}

	@Test
	public void dhcpWithoutALeaseTimesOut() throws Exception {
		// With no lease configured no address comes, and the job ends with E_DHCP_TIMEOUT and its
		// message as obj.
		StandIns.network("lease", null);
		StNetMnger.startDHCP(notify);
		assertEquals("163 -1 " + StConst.E_DHCP_TIMEOUT + " DHCP 超时", next());
	}

	@Test
	public void pppoeDialsReadsTheLinkAndHangsUp() throws Exception {
		// The dial runs on ST306, replacing the ST317 set in lanOn.
		StandIns.product("ST306");
		// Deletes am.log so that only this dial's broadcasts are in it when the file is read
		// below.
		new File(StandIns.root(), "am.log").delete();
		// A PPPoE account line holds user, password, IP, gateway, DNS1 and DNS2.
		StandIns.network("pppoe", "alice s3cret 100.64.0.2 100.64.0.1 100.64.0.53 100.64.0.54\n");
		StNetMnger.startPPPoEDial("alice", "s3cret", notify);
		assertEquals("162 0 0", next());
		// getPPPoEState is 1 while the link is up and 3 after the hang-up below.
		assertEquals(1, StNetMnger.getPPPoEState());
		assertTrue(PppoeFacade.isPppoeOnline());
		StNetCfgInfo nci = StNetMnger.getPPPoEProp();
		assertEquals("100.64.0.2 100.64.0.1 100.64.0.53", String.join(" ", nci.getIP(), nci.getGateway(), nci.getDNS1()));
		assertEquals("100.64.0.53", SysProp.getSysProp("net.dns1"));
		// the LAN was on before the dial, so the LAN service is told to keep it
		assertEquals(Arrays.asList("broadcast act=com.ralvivan.lanoper closelan=no"),
				Files.readAllLines(new File(StandIns.root(), "am.log").toPath()));
		assertTrue(StNetMnger.stopPPPoEDial());
		assertEquals(3, StNetMnger.getPPPoEState());
		assertFalse(PppoeFacade.isPppoeOnline());
	}

	@Test
	public void aRefusedAccountGivesThePppdExitCode() throws Exception {
		StandIns.network("pppoe", "alice s3cret 100.64.0.2 100.64.0.1 100.64.0.53 100.64.0.54\n");
		StNetMnger.startPPPoEDial("alice", "wrong", notify);
		// The error code is the ordinal of the PppoeErr value, here the failed authentication for
		// a wrong password.
		assertEquals("162 -1 " + StConst.PPPoE_Err.EXIT_AUTH_TOPEER_FAILED.ordinal(), next());
		// a pppd that ends at once, before ppp0 comes: its code once the dial's checks are over
		StandIns.network("pppd-exit", "4\n");
		try {
			StNetMnger.startPPPoEDial("alice", "s3cret", notify);
			assertEquals("162 -1 " + StConst.PPPoE_Err.EXIT_NO_KERNEL_SUPPORT.ordinal(), next());
		} finally {
			// Cleared in finally so that later tests get a pppd that does not exit at once.
			StandIns.network("pppd-exit", null);
		}
	}

	@Test
	public void disableNcardTakesTheCardAway() {
		StNetMnger.disableNcard();
		assertFalse(StNetMnger.getNCardState());
	}

	@Test
	public void subIpIsAddedAndReadBackAndAPositionOver4IsRefused() throws Exception {
		final BlockingQueue<String> results = new LinkedBlockingQueue<String>();
		NetCfgListener listener = new NetCfgListener() {
			// The listener gets the config type, the error phase (0 on success, -1 on failure) and
			// the error code.
			public void onConfigChanged(StConst.NET_CFG_TYPE type, int errorPhase, int errorCode) {
				results.add(type + " " + errorPhase + " " + errorCode);
			}
		};
		// Adds a sub IP at position 2; readSubIp(2) must then return it.
		NetworkFacade.addSubIpAsync(2, "10.9.0.5", "255.255.255.0", listener);
		assertEquals("TYPE_SUBIP 0 0", results.poll(40, TimeUnit.SECONDS));
		assertEquals("10.9.0.5", NetworkFacade.readSubIp(2));
		// Position 5 is past the four allowed, so the add fails with E_SUBIP_COUNTOUT.
		NetworkFacade.addSubIpAsync(5, "10.9.0.6", "255.255.255.0", listener);
		assertEquals("TYPE_SUBIP -1 " + StConst.E_SUBIP_COUNTOUT, results.poll(40, TimeUnit.SECONDS));
	}
}
