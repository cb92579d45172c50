/*
 * Calls the library as an app would, in the order run sets: time, whois, key manager and listener
 * clients; the network card, DHCP and PPPoE; the bandwidth meter; a scanner and an optical power
 * meter; the IoT modules; the xDSL line test; the UHF reader; and the IoT barcode module. Each
 * section sets the product or module port it needs, starts device processes or local servers
 * through StandIns, and prints what the calls return. Library events arrive on other threads
 * through IHandlerLikeNotify and go into a BlockingQueue. The main thread polls that queue with a
 * 60 s limit, so a missing event ends a wait instead of hanging.
 */
package com.ralvivan.example;

import a.a.a.a.ntp.DatagramTimeClient;
import a.a.a.a.ntp.TcpTimeClient;
import a.a.a.a.ssl.ListenerRegistry;
import a.a.a.a.ssl.SslKeyManagers;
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
import com.ralvivan.support.client.hangzhou.BMOptions;
import com.ralvivan.support.client.hangzhou.BandwidthMeterAPI;
import com.ralvivan.support.openapi.BandwidthMeterKit;
import com.ralvivan.support.openapi.StBandwidthMeter;
import com.sun.net.httpserver.HttpServer;
import com.ralvivan.support.util.ShellExecutor;
import com.ralvivan.iot.support.util.ByteUtils;
import com.ralvivan.support.openapi.LaserRangingModelC;
import com.ralvivan.support.openapi.SamCardModelA;
import com.ralvivan.support.openapi.SecurityUnitModelB;
import com.ralvivan.support.openapi.StUhf;
import com.ralvivan.support.openapi.StXdsl;
import com.ralvivan.function.openapi.client.Client;
import com.ralvivan.support.modem.DslConstants;
import com.ralvivan.support.modem.XdslManager;
import android.os.Bundle;
import android.os.SystemClock;
import com.ralvivan.support.uhf.UhfStandIn;
import com.ralvivan.support.uhf.util.RfidLog;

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
	/**
	 * Every server the example starts listens on this loopback address, so no call leaves the
	 * machine.
	 */
	private static final InetAddress LOCAL = InetAddress.getLoopbackAddress();

	@Test
	public void run() throws Exception {
		System.out.println("API version " + ApiInfo.getVer());
		netClients();
		network();
		bandwidth();
		scannerAndPowerMeter();
		iotModules();
		xdsl();
		uhf();
		iotBarcode();
	}

	private static void netClients() throws Exception {
		TcpTimeClient tcp = new TcpTimeClient();
		// tcpTimeServer and udpTimeServer each start a local server for the given value and return
		// its port, where the clients then connect.
		tcp.connect(LOCAL, StandIns.tcpTimeServer(3913056000L));
		System.out.println("TCP time server: " + tcp.getDate());
		tcp.disconnect();
		DatagramTimeClient udp = new DatagramTimeClient();
		// The UDP client must be opened before getTime and closed after it.
		udp.open();
		System.out.println("UDP time server: " + udp.getTime(LOCAL, StandIns.udpTimeServer(3913056000L)));
		udp.close();
		WhoisClient whois = new WhoisClient();
		whois.connect(LOCAL, StandIns.whoisServer("Domain Name: EXAMPLE.TEST\n", new ArrayList<String>()));
		System.out.print("whois example.test: " + whois.queryText("example.test"));
		whois.disconnect();
		// createTempFile only reserves a unique name; deleting the file lets keytool create the
		// keystore there itself instead of meeting an empty file.
		java.io.File store = java.io.File.createTempFile("keys", ".p12");
		store.delete();
		// keytool runs once per alias into the same store, which ends with two key pairs; waitFor
		// keeps the second run from starting before the first has written the file.
		for (String alias : new String[] { "first", "second" })
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getPath(),
					"-storepass", "secret", "-alias", alias, "-keyalg", "RSA", "-dname", "CN=" + alias).start().waitFor();
		// The result is cast to X509KeyManager and asked for a chain with a null alias; the
		// printed subject shows which key the manager was bound to.
		javax.net.ssl.X509KeyManager km = (javax.net.ssl.X509KeyManager) SslKeyManagers.createKeyManagerWithAlias(store, "secret", "second");
		System.out.println("key manager for alias second offers: " + km.getCertificateChain(null)[0].getSubjectX500Principal());
		store.delete();
		// EventListener declares no methods, so an empty anonymous class is enough to register one
		// listener.
		ListenerRegistry registry = new ListenerRegistry();
		registry.addListener(new java.util.EventListener() {
		});
		System.out.println("listeners registered: " + registry.getListenerCount());
	}

	/** The network card and PPPoE of a stand-in ST317, its LAN card off; DHCP and PPPoE servers in STUB_ROOT/net. */
	private static void network() throws Exception {
		StandIns.product("ST317");
		// Before any dial, the PPPoE service is stopped and the LAN card switched off, leaving the
		// network card in use.
		ShellExecutor.execute("stop pppd_aim_pppoe; start closelan");
		// Each line tells a server what to hand out. The lease holds an address, a mask, a gateway
		// and two DNS servers, which text prints back from getNCardProp. The PPPoE line starts
		// with the user and password that startPPPoEDial sends.
		StandIns.network("lease", "10.7.0.20 255.255.255.0 10.7.0.1 10.7.0.53 10.7.0.54\n");
		StandIns.network("pppoe", "alice s3cret 100.64.0.2 100.64.0.1 100.64.0.53 100.64.0.54\n");
		final BlockingQueue<String> got = new LinkedBlockingQueue<String>();
		// Turns each callback into one line of what, arg1, arg2 and obj when present, so events
		// can be matched by prefix.
		IHandlerLikeNotify rcver = (what, arg1, arg2, obj) -> got.add(what + " " + arg1 + " " + arg2 + (obj == null ? "" : " " + obj));
		System.out.println("network card connected: " + StNetMnger.getNCardState());
		StNetMnger.startDHCP(rcver);
		// poll takes only the first event, or null after 60 s, so each request prints one event.
		System.out.println("DHCP (what arg1 arg2): " + got.poll(60, TimeUnit.SECONDS));
		System.out.println("network card: " + text(StNetMnger.getNCardProp()));
		StNetMnger.startPPPoEDial("alice", "s3cret", rcver);
		System.out.println("PPPoE dial: " + got.poll(60, TimeUnit.SECONDS) + ", state " + StNetMnger.getPPPoEState());
		System.out.println("PPPoE link: " + text(StNetMnger.getPPPoEProp()));
		System.out.println("PPPoE hung up: " + StNetMnger.stopPPPoEDial() + ", state " + StNetMnger.getPPPoEState());
		NetLayerAPI.SET_PING_PARAMS(2, 56);
		NetLayerAPI.PING("127.0.0.1", rcver);
		// Prints PING events until one begins 165 0 0; e starts empty so the loop runs at least
		// once, and a null from poll also ends it.
		for (String e = ""; e != null && !e.startsWith("165 0 0"); ) {
			System.out.println("PING: " + (e = got.poll(60, TimeUnit.SECONDS)));
		}
	}

	/**
	 * The bandwidth meter with two workers on a local HTTP server that sends 1 MB/s a connection,
	 * then the one-call test after DHCP and after a PPPoE dial of a stand-in ST317, each stopped
	 * after its first sample.
	 */
	private static void bandwidth() throws Exception {
		StandIns.product("ST317");
		// closelan, then openlan, leaves the LAN card restarted, unlike network, which leaves it
		// off.
		ShellExecutor.execute("stop pppd_aim_pppoe; start closelan; start openlan");
		StandIns.network("lease", "10.7.0.20 255.255.255.0 10.7.0.1 10.7.0.53 10.7.0.54\n");
		StandIns.network("pppoe", "alice s3cret 100.64.0.2 100.64.0.1 100.64.0.53 100.64.0.54\n");
		// The server streams to each connection at 1000000 bytes a second; its port is chosen at
		// start and read back for the URL.
		HttpServer server = StandIns.httpServer(1000000);
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
		final BlockingQueue<String> got = new LinkedBlockingQueue<String>();
		// all but the workers' "stopped" notices (170 2 0)
		IHandlerLikeNotify rcver = (what, arg1, arg2, obj) -> {
			if (what != 170 || arg1 != 2)
				got.add(what + " " + arg1 + " " + arg2 + (obj instanceof BandwidthMeterKit ? speeds((BandwidthMeterKit) obj) : obj == null ? "" : " " + obj));
		};
		try {
			// Two workers; all of the meter's settings come before START.
			StBandwidthMeter.CONFIG(2, 8192);
			StBandwidthMeter.SET_TIMEOUT(3);
			StBandwidthMeter.SET_CONNECT_TIMEOUT(3, 5000, 5000);
			StBandwidthMeter.SET_EVALUATION_LEAP(5);
			StBandwidthMeter.START(rcver, url);
			// Prints the meter's events until one starts with 170 3, or until 60 s pass with none.
			print(got, "bandwidth meter (what arg1 arg2)", "170 3");
			BandwidthMeterAPI.SET_SERVER(url);
			// The return value of each START is printed as it comes; only the DHCP and bridge runs
			// are then followed through their events.
			System.out.println("one-call test with a timeout of 30 s: " + BandwidthMeterAPI.START(new BMOptions(30), rcver));
			System.out.println("one-call test, DHCP: " + BandwidthMeterAPI.START(new BMOptions(6), rcver));
			// Each run goes on until the event starting 170 1 5, then STOP; its events are drained
			// up to 170 3, so the next run's queue starts clean.
			print(got, "one-call test", "170 1 5");
			BandwidthMeterAPI.STOP();
			print(got, "one-call test", "170 3");
			// The bridge run takes the PPPoE user and password in BMOptions.
			System.out.println("one-call test, bridge: " + BandwidthMeterAPI.START(new BMOptions("alice", "s3cret", 6), rcver));
			print(got, "one-call test", "170 1 5");
			BandwidthMeterAPI.STOP();
			print(got, "one-call test", "170 3");
			// The PPPoE state and eth0 are read before and after each change, so the printout
			// shows whether DISCONN_PPPOE and DISABLE_ETH0 took effect.
			System.out.println("PPPoE connected: " + BandwidthMeterAPI.IS_PPPOE_CONN());
			BandwidthMeterAPI.DISCONN_PPPOE();
			System.out.println("PPPoE connected after DISCONN_PPPOE: " + BandwidthMeterAPI.IS_PPPOE_CONN());
			System.out.println("eth0 enabled: " + BandwidthMeterAPI.IS_ETH0_ENABLED());
			BandwidthMeterAPI.DISABLE_ETH0();
			System.out.println("eth0 enabled after DISABLE_ETH0: " + BandwidthMeterAPI.IS_ETH0_ENABLED());
		} finally {
			// A delay of 0 stops the server at once, also when a step above threw.
			server.stop(0);
		}
	}

	private static String speeds(BandwidthMeterKit kit) {
		// Values in bytes a second, rounded to whole numbers by %.0f.
		return String.format(" current %.0f average %.0f maximum %.0f evaluation %.0f B/s", kit.getCurrent(), kit.getAverage(), kit.getMaximum(), kit.getEvaluation());
	}

	/** Prints the events up to the one that starts with end. */
	private static void print(BlockingQueue<String> got, String what, String end) throws InterruptedException {
		// A 60 s limit per event: if the end event never comes, a null from poll ends the loop,
		// and null is printed.
		for (String e = ""; e != null && !e.startsWith(end); ) {
			System.out.println(what + ": " + (e = got.poll(60, TimeUnit.SECONDS)));
		}
	}

	/** The barcode scanner (holding two codes) and the optical power meter of a stand-in ST317, also through Client. */
	private static void scannerAndPowerMeter() throws Exception {
		StandIns.product("ST317");
		// The scanner device on ttyHS1 holds two codes; the power meter holds one value for each
		// of the wavelengths 1310 and 1490.
		Process scanner = StandIns.startDevice("scanner", "ttyHS1", "start_scan", "6901234567892", "4006381333931");
		Process meter = StandIns.startDevice("powermeter", "1310=-7.5", "1490=-18.25");
		try {
			System.out.println("barcode: " + StBarcodeScanner.getInstance().scan());
			// The XML call also scans and takes the second code, so the scan after it finds none.
			System.out.println("Client getScanner: " + Client.executeXML("<CALL_METHOD>getScanner</CALL_METHOD>"));
			System.out.println("barcode, none left: " + StBarcodeScanner.getInstance().scan());
			StPonTest pon = StPonTest.getInstance();
			// The meter is started anew for each wavelength and read once; a single stop follows
			// both.
			for (StPonTest.WaveLength wl : new StPonTest.WaveLength[] { StPonTest.WaveLength.WL1310nm, StPonTest.WaveLength.WL1490nm }) {
				System.out.println("optical power meter started at " + wl + ": " + pon.start(wl));
				StPonTest.OpticalPower p = pon.getPower();
				System.out.println("optical power: " + p.getWaveLenth() + " " + OpticalPowerManager.PowerFormatter.formatDbm(p));
			}
			pon.stop();
			System.out.println("Client getLightData: " + Client.executeXML("<CALL_METHOD>getLightData</CALL_METHOD>"));
		} finally {
			scanner.destroy();
			meter.destroy();
		}
	}

	/**
	 * The IoT modules on the module port of the platform settings (README), each module's stand-in
	 * in turn: SAM card, laser range finder, security unit on new and on legacy firmware.
	 */
	private static void iotModules() throws Exception {
		String port = StandIns.iotModule();
		// The SAM device gets an answer-to-reset and one command=response pair.
		Process device = StandIns.startDevice("samcard", port, "3B6800000073C84013009000", "0084000008=1122334455667788" + "9000");
		try {
			SamCardModelA sam = SamCardModelA.getInstance();
			System.out.println("SAM card init: " + sam.init() + ", inited " + sam.isInited());
			System.out.println("SAM card ATR: " + ByteUtils.toHexString(sam.resetSamCard().getData()));
			// The five command bytes equal the hex left of = in the pair, so the device answers
			// with the bytes right of it.
			SamCardModelA.Result challenge = sam.requestAPDUCommand(new byte[] { 0x00, (byte) 0x84, 0x00, 0x00, 0x08 });
			System.out.println("SAM card GET CHALLENGE: " + challenge.isSuccess() + " " + ByteUtils.toHexString(challenge.getData()));
			// uninit comes before the device is killed, and waitFor before the next device starts,
			// since all three devices share one port.
			sam.uninit();
		} finally {
			device.destroy();
			device.waitFor();
		}
		// In LaserRangingModelCTest, 12345 and 87 came back as 12.345 and quality 87; by the same
		// reading, each mode here should print 23.456 and 120.
		device = StandIns.startDevice("laser", port, "23456", "120");
		try {
			LaserRangingModelC laser = LaserRangingModelC.getInstance();
			System.out.println("laser init: " + laser.init() + ", laser on: " + laser.openLaser());
			for (LaserRangingModelC.RangeInfo r : new LaserRangingModelC.RangeInfo[] { laser.startAutoMeasure(), laser.startSlowMeasure(), laser.startFastMeasure() }) {
				System.out.println("laser auto/slow/fast measure: " + r.getDistance() + " m, quality " + r.getQuality());
			}
			System.out.println("laser off: " + laser.closeLaser());
			laser.uninit();
		} finally {
			device.destroy();
			device.waitFor();
		}
		SecurityUnitModelB unit = SecurityUnitModelB.getInstance();
		// Asked before any init, to show the status a call gets on a unit that is not inited.
		System.out.println("security unit before init: " + unit.getSessionCounterInfo().getStatus());
		for (String software : new String[] { "1.02", "0.10" }) {
			// Clearing the remembered firmware before each start lets the 0.10 device be read as
			// itself after the 1.02 one.
			StandIns.forgetSecurityUnitFirmware();
			// Arguments: software version, hardware version, the 8-byte SN and the key, in hex.
			device = StandIns.startDevice("secunit", port, software, "H1.0", "0102030405060708", "0011223344556677");
			try {
				System.out.println("security unit init: " + unit.init() + ", inited " + unit.isInited());
				SecurityUnitModelB.FirmwareVersion fw = unit.getFirmwareVersion();
				System.out.println("security unit firmware: " + fw.getSoftwareVersion() + " " + fw.getHardwareVersion());
				SecurityUnitModelB.BootValidationResult boot = unit.bootValidation();
				System.out.println("security unit boot validation: " + boot.getStatus() + " SN " + ByteUtils.toHexString(boot.getSn()));
				SecurityUnitModelB.GetSessionCounterInfoResult info = unit.getSessionCounterInfo();
				System.out.println("security unit session counter: " + info.getStatus() + " " + ByteUtils.toHexString(info.getAmctr()));
				// Session jobs run only on 1.02 firmware; for the legacy unit, the round ends
				// after boot validation and the counter info.
				if (software.equals("1.02")) {
					securityUnitSession(unit);
				}
				unit.uninit();
			} finally {
				device.destroy();
				device.waitFor();
			}
		}
	}

	/** The session jobs; the app's server side (here: the stand-in's key and MAC) made EnData1, its MAC, the password... */
	private static void securityUnitSession(SecurityUnitModelB unit) {
		// The same eight bytes as the key hex given to the device, so mac and the XOR below match
		// what the unit computes.
		byte[] key = { 0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77 };
		byte[] enData1 = new byte[48];
		// Null arguments must still give a result with a status, not an exception.
		System.out.println("null argument: " + unit.sessionKeyNegotiate(null, null).getStatus());
		// EnData1 is 48 zero bytes, sent with the MAC computed here.
		SecurityUnitModelB.SessionKeyNegotiateResult session = unit.sessionKeyNegotiate(enData1, mac(key, enData1));
		System.out.println("session key negotiated: " + session.getStatus() + " MAC2 " + ByteUtils.toHexString(session.getMAC2()));
		System.out.println("session confirmed, label check set up: " + unit.confirmSessionAndInitLabel(new byte[16]).getStatus());
		System.out.println("symmetric session valid: " + unit.setSymmetricSessionValid(new byte[16]).getStatus());
		byte[] label = "label 0001".getBytes();
		SecurityUnitModelB.EncryptDataUseSessionKeyResult sealed = unit.encryptDataUseSessionKey(label);
		System.out.println("encrypted: " + sealed.getStatus() + " " + ByteUtils.toHexString(sealed.getEnData()) + " MAC " + ByteUtils.toHexString(sealed.getMac()));
		System.out.println("MAC checked, decrypted: " + new String(unit.verifyMacAndDecryptDataUseSessionKey(sealed.getEnData(), sealed.getMac()).getData()));
		System.out.println("label decrypted: " + new String(unit.decryptLabel(sealed.getEnData(), sealed.getMac()).getData()));
		sealed = unit.encryptDataUseSessionKey_C(label);
		System.out.println("_C encrypted, then decrypted: " + new String(unit.verifyMacAndDecryptDataUseSessionKey_C(sealed.getEnData(), sealed.getMac()).getData())
				+ ", label _C: " + new String(unit.decryptLabel_C(sealed.getEnData(), sealed.getMac()).getData()));
		byte[] mac = unit.calMacDataUseSessionKey(label).getMac();
		// The second check uses a zero MAC, which the unit must refuse.
		System.out.println("MAC " + ByteUtils.toHexString(mac) + " checks: " + unit.verifyMacUseSessionKey(label, mac).getStatus() + ", a wrong one: "
				+ unit.verifyMacUseSessionKey(label, new byte[4]).getStatus());
		mac = unit.calMacDataUseSessionKey_C(label).getMac();
		System.out.println("MAC _C " + ByteUtils.toHexString(mac) + " checks: " + unit.verifyMacUseSessionKey_C(label, mac).getStatus());
		byte[] password = "pass".getBytes();
		// Encrypts the password as the unit expects, byte i XOR key[i]; four bytes need no wrap of
		// the 8-byte key.
		for (int i = 0; i < password.length; i++) {
			password[i] ^= key[i];
		}
		System.out.println("access password: " + new String(unit.getAccessPassword(password, mac(key, password)).getData()));
		System.out.println("offline counter set: " + unit.setOfflineCounter(new byte[6]).getStatus());
		// token1 is built from the encrypted password, its MAC and four bytes, and its data are
		// passed straight back as token2.
		SecurityUnitModelB.Result token1 = unit.createToken1(password, mac(key, password), new byte[] { 1, 2, 3, 4 });
		System.out.println("token1: " + ByteUtils.toHexString(token1.getData()) + ", token2 verified: " + unit.verityToken2(token1.getData()).getStatus());
		// A raw send with cmd_get_version returns the software and hardware versions joined,
		// 1.02H1.0 for this device.
		System.out.println("raw send (version): " + new String(unit.send((byte) 0, (byte) 0xA0, (byte) 0, (byte) 0, null, SecurityUnitModelB.Command.cmd_get_version).getData()));
		System.out.println("firmware upgrade, 300 bytes: " + unit.upgrade(new byte[300]).getStatus());
	}

	/** The security unit stand-in's MAC: CRC-32 of key + data. */
	private static byte[] mac(byte[] key, byte[] data) {
		// The same MAC as the unit's: CRC-32 over key, then data, with all 32 bits kept by the int
		// cast and written as 4 bytes.
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		crc.update(key);
		crc.update(data);
		return ByteUtils.toIntBytes((int) crc.getValue(), 4);
	}

	private static String text(StNetCfgInfo nci) {
		return "IP " + nci.getIP() + " mask " + nci.getNetmask() + " gateway " + nci.getGateway() + " DNS " + nci.getDNS1() + " " + nci.getDNS2();
	}

	/**
	 * The UHF RFID reader: its stand-in as the RMU900+, then as the tag module, each holding two
	 * tags (the first with an access and a kill password).
	 */
	/**
	 * The xDSL line test of a stand-in ST317 on a Conexant modem, then on a Broadcom one (the modem
	 * stand-in, with the line values given), and the XML calls of Client.
	 */
	private static void xdsl() throws Exception {
		StandIns.product("ST317");
		// deviceSleep returns a handle, which is closed at the end of the method.
		AutoCloseable sleep = StandIns.deviceSleep();
		ShellExecutor.execute("start closelan");
		for (String vendor : new String[] { "conexant", "broadcom" }) {
			// Both modem vendors get the same key=value line figures, among them two PVCs in
			// VPI/VCI form.
			Process modem = StandIns.modem(vendor, "up=1024", "down=8192", "maxup=1280", "maxdown=20059", "snrup=12.5",
					"snrdown=30.5", "attnup=10.5", "attndown=25.5", "pwrup=12.4", "pwrdown=20.5", "crcup=7", "fecdown=4",
					"hecup=2", "pvc=0/35,8/81");
			StXdsl xdsl = StXdsl.getInstance();
			System.out.println("xDSL on the " + vendor + " modem, start: " + xdsl.start() + " (state Running: "
					+ (xdsl.getState() == StXdsl.State.Running) + ")");
			// Waits up to 60 × 500 ms = 30 s for the downstream transmit power to appear, taken as
			// the sign that the line values are in.
			for (int i = 0; i < 60 && xdsl.getPhyParams().getData(StXdsl.PhyParams.PhyParamsType.TxPowerDw) == null; i++)
				SystemClock.sleep(500);
			StXdsl.Config config = xdsl.getConfig();
			System.out.println("  active: " + xdsl.isActived() + ", standard " + config.getData(StXdsl.Config.ConfigType.ConnStandard)
					+ ", status " + config.getData(StXdsl.Config.ConfigType.OperStatus) + ", activated "
					+ config.getData(StXdsl.Config.ConfigType.ActivedTimes) + " time(s)");
			StXdsl.PhyParams phy = xdsl.getPhyParams();
			System.out.println("  up/down: interleaved " + phy.getData(StXdsl.PhyParams.PhyParamsType.InterleavedRateUp) + " / "
					+ phy.getData(StXdsl.PhyParams.PhyParamsType.InterleavedRateDw) + ", max "
					+ phy.getData(StXdsl.PhyParams.PhyParamsType.MaxSpeedUp) + " / " + phy.getData(StXdsl.PhyParams.PhyParamsType.MaxSpeedDw)
					+ ", SNR margin " + phy.getData(StXdsl.PhyParams.PhyParamsType.SNRMarginUp) + " / "
					+ phy.getData(StXdsl.PhyParams.PhyParamsType.SNRMarginDw) + ", attenuation "
					+ phy.getData(StXdsl.PhyParams.PhyParamsType.LineAttnUp) + " / " + phy.getData(StXdsl.PhyParams.PhyParamsType.LineAttnDw)
					+ ", power " + phy.getData(StXdsl.PhyParams.PhyParamsType.TxPowerUp) + " / "
					+ phy.getData(StXdsl.PhyParams.PhyParamsType.TxPowerDw));
			StXdsl.ErrorStats errors = xdsl.getErrorStats();
			System.out.println("  errors up/down: CRC " + errors.getData(StXdsl.ErrorStats.ErrorStatsType.CrcUp) + " / "
					+ errors.getData(StXdsl.ErrorStats.ErrorStatsType.CrcDw) + ", SFErr "
					+ errors.getData(StXdsl.ErrorStats.ErrorStatsType.SFErrUp) + " / "
					+ errors.getData(StXdsl.ErrorStats.ErrorStatsType.SFErrDw) + ", FEC "
					+ errors.getData(StXdsl.ErrorStats.ErrorStatsType.FecUp) + " / " + errors.getData(StXdsl.ErrorStats.ErrorStatsType.FecDw)
					+ ", HEC " + errors.getData(StXdsl.ErrorStats.ErrorStatsType.HecUp) + " / "
					+ errors.getData(StXdsl.ErrorStats.ErrorStatsType.HecDw));
			// XdslManager's data lists: channel bits are counted as tones, and each PVC is a
			// Bundle with name, VPI and VCI.
			System.out.print("  channel bits: " + XdslManager.getInstance().getData(DslConstants.DataKind.ChannelBits).size()
					+ " tones; PVCs:");
			for (Bundle pvc : XdslManager.getInstance().getData(DslConstants.DataKind.Pvc))
				System.out.print(" " + pvc.getString("name") + " " + pvc.getString("VPI") + "/" + pvc.getString("VCI"));
			System.out.println();
			// Two XML routes to the same rate query: executeXML with the full CALL_METHOD element,
			// and Client.Xdsl given only the method name.
			System.out.println("  Client getADSLRate: " + Client.executeXML("<CALL_METHOD>getADSLRate</CALL_METHOD>"));
			System.out.println("  Client.Xdsl getADSLRate: " + new Client.Xdsl(null).excuteXML("getADSLRate"));
			// The first vendor is stopped through StXdsl.stop and the second through the XML
			// closeADSLRate; both must leave the state Stoped.
			if (vendor.equals("conexant"))
				xdsl.stop();
			else
				System.out.println("  Client closeADSLRate: " + Client.executeXML("<CALL_METHOD>closeADSLRate</CALL_METHOD>"));
			System.out.println("  state Stoped: " + (xdsl.getState() == StXdsl.State.Stoped));
			modem.destroy();
		}
		// An unknown method name, then getInstance on another product and the rate query on an
		// unknown one, each printing what it gives back.
		System.out.println("Client unknown call: " + Client.executeXML("<CALL_METHOD>getFoo</CALL_METHOD>"));
		StandIns.product("ST308");
		System.out.println("xDSL on an ST308: " + StXdsl.getInstance());
		StandIns.product("XY100");
		System.out.println("Client on an unknown product: " + Client.executeXML("<CALL_METHOD>getADSLRate</CALL_METHOD>"));
		// The product is set back before the sleep handle is closed.
		StandIns.product("ST317");
		sleep.close();
	}

	private static void uhf() throws Exception {
		// tag1 carries slash-separated fields after its UII, the last two equal to the access and
		// kill password bytes below; tag2 is a UII alone.
		String tag1 = "300833B2DDD9014000000001/00000000000000000000000000000000/11223344/87654321", tag2 = "300833B2DDD9014000000002";
		StUhf.AccessPassword none = new StUhf.AccessPassword(new byte[4]);
		StUhf.AccessPassword password = new StUhf.AccessPassword(new byte[] { 0x11, 0x22, 0x33, 0x44 });
		StUhf.KillPassword kill = new StUhf.KillPassword(new byte[] { (byte) 0x87, 0x65, 0x43, 0x21 });
		StUhf.LockParameter lockUser = new StUhf.LockParameter(0x002, 0x002);
		// Called for each UII found during a continuous inventory, printing it in hex.
		StUhf.OnNewUiiInventoried listener = new StUhf.OnNewUiiInventoried() {
			public void onNewUiiReceived(StUhf.UII uii) {
				System.out.println("UHF inventoried " + RfidLog.toHex(uii.getBytes()));
			}
		};
		// UhfStandIn.start launches the reader process with the given arguments;
		// StUhf.getInstance, called after it, returns the implementation whose class name is
		// printed.
		Process device = UhfStandIn.start("0102030405", tag1, tag2);
		try {
			StUhf rmu = StUhf.getInstance();
			System.out.println("UHF module " + rmu.getClass().getSimpleName() + ": init " + rmu.init() + ", ready " + rmu.isReady());
			StUhf.Version v = rmu.getVersion();
			System.out.println("UHF version: hardware " + RfidLog.toHex(v.getHardwareVersion()) + ", software " + RfidLog.toHex(v.getSoftwareVersion()));
			System.out.println("UHF set power 30: " + rmu.setPower(30) + ", power " + rmu.getPower());
			StUhf.Frequency f = new StUhf.Frequency((byte) 0, (byte) 1, (byte) 0x20, (byte) 8, (byte) 4, (byte) 1);
			System.out.println("UHF set frequency: " + rmu.setFrequency(f) + ", frequency " + RfidLog.toHex(rmu.getFrequency().getBytes()));
			// Each continuous inventory runs 300 ms so the listener can print the tags, and
			// stopOperation ends it before the next command.
			System.out.println("UHF single-tag inventory: " + rmu.startInventorySingleTag(listener));
			Thread.sleep(300);
			System.out.println("UHF stop: " + rmu.stopOperation());
			System.out.println("UHF anti-collision inventory: " + rmu.startInventoryWithAntiCollision(new StUhf.Q(4), listener));
			Thread.sleep(300);
			System.out.println("UHF stop: " + rmu.stopOperation());
			// A single step returns one tag's UII, used for every ByUii call that follows.
			StUhf.UII uii = rmu.inventorySingleStep();
			System.out.println("UHF single step: " + RfidLog.toHex(uii.getBytes()));
			System.out.println("UHF read EPC by UII: " + show(rmu.readDataByUii(none, StUhf.Bank.UII, 2, (byte) 6, uii)));
			System.out.println("UHF write user word 0 by UII: " + show(rmu.writeWordDataByUii(none, StUhf.Bank.USER, 0, new byte[] { (byte) 0xCA, (byte) 0xFE }, uii)));
			System.out.println("UHF write user word 1 on the single tag: " + show(rmu.writeWordDataToSingleTag(none, StUhf.Bank.USER, 1, new byte[] { (byte) 0xBE, (byte) 0xEF })));
			System.out.println("UHF read user words 0-1 from the single tag: " + show(rmu.readDataFromSingleTag(none, StUhf.Bank.USER, 0, (byte) 2)));
			System.out.println("UHF erase user word 0 by UII: " + show(rmu.eraseDataByUii(none, StUhf.Bank.USER, 0, (byte) 1, uii)));
			System.out.println("UHF read user words 0-1 by UII: " + show(rmu.readDataByUii(none, StUhf.Bank.USER, 0, (byte) 2, uii)));
			// A lock without the password, then one with it, then a write to the locked bank
			// without it: the three results show whether the lock takes hold.
			System.out.println("UHF lock user bank, no password: " + show(rmu.lockMemByUii(none, lockUser, uii)));
			System.out.println("UHF lock user bank: " + show(rmu.lockMemByUii(password, lockUser, uii)));
			System.out.println("UHF write locked user bank, no password: " + show(rmu.writeWordDataByUii(none, StUhf.Bank.USER, 0, new byte[2], uii)));
			// After the kill, a single step shows which tag still answers.
			System.out.println("UHF kill: " + show(rmu.killTagByUii(kill, uii)));
			System.out.println("UHF single step after the kill: " + RfidLog.toHex(rmu.inventorySingleStep().getBytes()));
			// This reader has no readUid, so the exception's message is printed instead.
			try {
				rmu.readUid();
			} catch (UnsupportedOperationException e) {
				System.out.println("UHF readUid on the RMU900+: " + e.getMessage());
			}
			rmu.uninit();
		} finally {
			device.destroy();
			device.waitFor();
		}
		// The second start adds a uid argument; the calls that follow use block writes, filters,
		// sleep and readUid.
		device = UhfStandIn.start("010203", "uid=A1B2C3D4", tag1, tag2);
		try {
			StUhf tags = StUhf.getInstance();
			System.out.println("UHF module " + tags.getClass().getSimpleName() + ": init " + tags.init() + ", software version "
					+ RfidLog.toHex(tags.getVersion().getSoftwareVersion()));
			StUhf.UII uii = tags.inventorySingleStep();
			byte[] block = { 1, 2, 3, 4, 5, 6, 7, 8 };
			System.out.println("UHF block write on the single tag: " + show(tags.writeBlockDataToSingleTag(none, StUhf.Bank.USER, 0, block)));
			System.out.println("UHF read user bank from the single tag: " + show(tags.readDataFromSingleTagAfterIndex(none, StUhf.Bank.USER, 0)));
			// The block from word 6 reaches past the bank; show prints the failure, and the words
			// written when the result is a WriteResult.
			System.out.println("UHF block write past the bank by UII: " + show(tags.writeBlockDataByUii(none, StUhf.Bank.USER, 6, block, uii)));
			System.out.println("UHF erase user word 7 on the single tag: " + show(tags.eraseDataFromSingleTag(none, StUhf.Bank.USER, 7, (byte) 1)));
			System.out.println("UHF read user bank from word 4 by UII: " + show(tags.readDataByUiiAfterIndex(none, StUhf.Bank.USER, 4, uii)));
			System.out.println("UHF lock user bank of the single tag: " + show(tags.lockMemFromSingleTag(password, lockUser)));
			// Filter 0 matches the UII bank by the given offset and byte; getFilterByIndex(0, 4)
			// lists the stored records.
			StUhf.SelectionRecord.SelectionCommand second = new StUhf.SelectionRecord.SelectionCommand(StUhf.Bank.UII, 120, new byte[] { 2 });
			System.out.println("UHF add filter 0 (EPC ending 02): " + tags.addFilter(0, second));
			for (StUhf.SelectionRecord r : tags.getFilterByIndex(0, 4)) {
				System.out.println("UHF filter " + r.getIndex() + ": " + RfidLog.toHex(r.getCommand().getBytes()));
			}
			// With filter 0 selected, the single step shows which tag still answers.
			System.out.println("UHF select filter 0: " + tags.selectFilterByIndex(0, 1) + ", single step " + RfidLog.toHex(tags.inventorySingleStep().getBytes()));
			System.out.println("UHF delete filter 0: " + tags.deleteFilterByIndex(0));
			System.out.println("UHF kill the single tag: " + show(tags.killSingleTag(kill)));
			System.out.println("UHF sleep: " + tags.enterSleepMode() + ", UID " + RfidLog.toHex(tags.readUid().getBytes()));
			tags.uninit();
		} finally {
			device.destroy();
			device.waitFor();
		}
	}

	/**
	 * StBarcodeScanner on a platform with an IoT barcode module (product Delta, model Bravo), the
	 * scanner named by iot.barcode.scanner: the SSI scanner stand-in holding two codes, then the
	 * Honeywell imager with a Code 128 code before it (enabled in the app's preferences).
	 */
	private static void iotBarcode() throws Exception {
		String port = StandIns.iotModule();
		// The platform product and barcode model are set so the IoT barcode module is used; the
		// scanner is then named by iot.barcode.scanner.
		com.ralvivan.support.util.SysProp.setSysProp("iot.platform.product", "Delta");
		com.ralvivan.support.util.SysProp.setSysProp("iot.barcode.model", "Bravo");
		Process device = StandIns.startDevice("ssi_scanner", port, "6901234567892", "RV-0002");
		try {
			com.ralvivan.support.util.SysProp.setSysProp("iot.barcode.scanner", "CompatibleTrigPin");
			// The same instance scans again after the setting changes, so the scanner follows the
			// setting at each scan.
			StBarcodeScanner scanner = StBarcodeScanner.getInstance();
			System.out.println("IoT serial scanner: " + scanner.scan() + ", " + scanner.scan() + ", none left: " + scanner.scan());
			android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
			com.ralvivan.support.util.SharedPrefs.init(app, "example");
			// Code 128 is enabled in the app's preferences so that the imager's code is accepted.
			android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sym_code128_enable", true).commit();
			StandIns.imager("3 320 240 HW-0001");
			com.ralvivan.support.util.SysProp.setSysProp("iot.barcode.scanner", "HoneywellN6603");
			System.out.println("IoT Honeywell imager: " + scanner.scan());
		} finally {
			// Clears the setting and the imager as the unit test's teardown does, so later scans
			// use the other scanners.
			com.ralvivan.support.util.SysProp.setSysProp("iot.barcode.scanner", "");
			StandIns.imager(null);
			device.destroy();
			device.waitFor();
		}
	}

	/**
	 * null means the reader gave no answer. A failure shows the error code, plus the words written
	 * for a WriteResult. A success adds the UII, the data for a ReadResult and the word count for
	 * a WriteResult.
	 */
	private static String show(StUhf.Result r) {
		if (r == null)
			return "no answer";
		if (!r.isSuccess())
			return "failed, error " + r.getErrorCode() + (r instanceof StUhf.Result.WriteResult ? ", words written " + ((StUhf.Result.WriteResult) r).getWords() : "");
		String s = "ok" + (r.getUii() == null ? "" : ", UII " + RfidLog.toHex(r.getUii().getBytes()));
		if (r instanceof StUhf.Result.ReadResult)
			s += ", data " + RfidLog.toHex(((StUhf.Result.ReadResult) r).getData());
		return r instanceof StUhf.Result.WriteResult ? s + ", words " + ((StUhf.Result.WriteResult) r).getWords() : s;
	}
}
