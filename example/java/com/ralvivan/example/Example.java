package com.ralvivan.example;

import a.a.a.a.ntp.DatagramTimeClient;
import a.a.a.a.ntp.TcpTimeClient;
import a.a.a.a.whois.WhoisClient;
import com.ralvivan.standin.StandIns;
import com.ralvivan.support.openapi.ApiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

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
}
