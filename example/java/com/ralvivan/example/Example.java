package com.ralvivan.example;

import a.a.a.a.ntp.DatagramTimeClient;
import a.a.a.a.ntp.TcpTimeClient;
import a.a.a.a.whois.WhoisClient;
import com.ralvivan.standin.StandIns;
import com.ralvivan.support.openapi.ApiInfo;
import com.ralvivan.support.openapi.IHandlerLikeNotify;
import com.ralvivan.support.openapi.StNetCfgInfo;
import com.ralvivan.support.openapi.StNetMnger;
import com.ralvivan.support.openapi.StBarcodeScanner;
import com.ralvivan.support.openapi.StPonTest;
import com.ralvivan.support.optical.OpticalPowerManager;
import com.ralvivan.support.client.hangzhou.NetLayerAPI;
import com.ralvivan.support.util.ShellExecutor;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library called as an app would, under Robolectric, against the stand-ins of stubs/:
 * mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	private static final InetAddress LOCAL = InetAddress.getLoopbackAddress();

	@Test
	public void run() throws Exception {
		System.out.println("API version " + ApiInfo.getVer());
		netClients();
		network();
		scannerAndPowerMeter();
	}

	private static void netClients() throws Exception {
		TcpTimeClient tcp = new TcpTimeClient();
		tcp.connect(LOCAL, StandIns.tcpTimeServer(3913056000L));
		System.out.println("TCP time server: " + tcp.getDate());
		tcp.disconnect();
		DatagramTimeClient udp = new DatagramTimeClient();
		udp.open();
		System.out.println("UDP time server: " + udp.getTime(LOCAL, StandIns.udpTimeServer(3913056000L)));
		udp.close();
		WhoisClient whois = new WhoisClient();
		whois.connect(LOCAL, StandIns.whoisServer("Domain Name: EXAMPLE.TEST\n", new ArrayList<String>()));
		System.out.print("whois example.test: " + whois.queryText("example.test"));
		whois.disconnect();
	}

	/** The network card and PPPoE of a stand-in ST317, its LAN card off; DHCP and PPPoE servers in STUB_ROOT/net. */
	private static void network() throws Exception {
		StandIns.product("ST317");
		ShellExecutor.execute("stop pppd_aim_pppoe; start closelan");
		StandIns.network("lease", "10.7.0.20 255.255.255.0 10.7.0.1 10.7.0.53 10.7.0.54\n");
		StandIns.network("pppoe", "alice s3cret 100.64.0.2 100.64.0.1 100.64.0.53 100.64.0.54\n");
		final BlockingQueue<String> got = new LinkedBlockingQueue<String>();
		IHandlerLikeNotify rcver = (what, arg1, arg2, obj) -> got.add(what + " " + arg1 + " " + arg2 + (obj == null ? "" : " " + obj));
		System.out.println("network card connected: " + StNetMnger.getNCardState());
		StNetMnger.startDHCP(rcver);
		System.out.println("DHCP (what arg1 arg2): " + got.poll(60, TimeUnit.SECONDS));
		System.out.println("network card: " + text(StNetMnger.getNCardProp()));
		StNetMnger.startPPPoEDial("alice", "s3cret", rcver);
		System.out.println("PPPoE dial: " + got.poll(60, TimeUnit.SECONDS) + ", state " + StNetMnger.getPPPoEState());
		System.out.println("PPPoE link: " + text(StNetMnger.getPPPoEProp()));
		System.out.println("PPPoE hung up: " + StNetMnger.stopPPPoEDial() + ", state " + StNetMnger.getPPPoEState());
		NetLayerAPI.SET_PING_PARAMS(2, 56);
		NetLayerAPI.PING("127.0.0.1", rcver);
		for (String e = ""; e != null && !e.startsWith("165 0 0"); ) {
			System.out.println("PING: " + (e = got.poll(60, TimeUnit.SECONDS)));
		}
	}

	/** The barcode scanner (holding one code) and the optical power meter of a stand-in ST317. */
	private static void scannerAndPowerMeter() throws Exception {
		StandIns.product("ST317");
		Process scanner = StandIns.startDevice("scanner", "ttyHS1", "start_scan", "6901234567892");
		Process meter = StandIns.startDevice("powermeter", "1310=-7.5", "1490=-18.25");
		try {
			System.out.println("barcode: " + StBarcodeScanner.getInstance().scan());
			System.out.println("barcode, none left: " + StBarcodeScanner.getInstance().scan());
			StPonTest pon = StPonTest.getInstance();
			for (StPonTest.WaveLength wl : new StPonTest.WaveLength[] { StPonTest.WaveLength.WL1310nm, StPonTest.WaveLength.WL1490nm }) {
				System.out.println("optical power meter started at " + wl + ": " + pon.start(wl));
				StPonTest.OpticalPower p = pon.getPower();
				System.out.println("optical power: " + p.getWaveLenth() + " " + OpticalPowerManager.PowerFormatter.formatDbm(p));
			}
			pon.stop();
		} finally {
			scanner.destroy();
			meter.destroy();
		}
	}

	private static String text(StNetCfgInfo nci) {
		return "IP " + nci.getIP() + " mask " + nci.getNetmask() + " gateway " + nci.getGateway() + " DNS " + nci.getDNS1() + " " + nci.getDNS2();
	}
}
