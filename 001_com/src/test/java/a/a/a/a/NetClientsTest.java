/*
 * JUnit tests for the time (TCP and UDP), whois, SSL key manager and listener registry classes in
 * a.a.a.a. Each network client talks to a loopback server that StandIns starts on a free port, so
 * no outside network is needed. A PKCS12 store holding two RSA keys is generated once per class
 * with the JDK's keytool before the key manager tests run.
 */
package a.a.a.a;

import static org.junit.Assert.*;

import a.a.a.a.ntp.DatagramTimeClient;
import a.a.a.a.ntp.TcpTimeClient;
import a.a.a.a.ssl.ListenerRegistry;
import a.a.a.a.ssl.SslKeyManagers;
import a.a.a.a.whois.WhoisClient;
import com.ralvivan.standin.StandIns;
import com.ralvivan.support.openapi.ApiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventListener;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.X509KeyManager;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NetClientsTest {
	private static final InetAddress LOCAL = InetAddress.getLoopbackAddress();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void tcpTimeGivesTheServersSecondsAndDate() throws Exception {
		TcpTimeClient client = new TcpTimeClient();
		client.connect(LOCAL, StandIns.tcpTimeServer(0xFFFFFFFFL));
		// 0xFFFFFFFF must come back as 4294967295, so the four big-endian bytes are read as an
		// unsigned 32-bit count.
		assertEquals(4294967295L, client.getTime());
		client.disconnect();
		// Exactly NTP_EPOCH_OFFSET seconds must map to the Unix epoch, Date(0).
		client.connect(LOCAL, StandIns.tcpTimeServer(TcpTimeClient.NTP_EPOCH_OFFSET));
		assertEquals(new Date(0), client.getDate());
		client.disconnect();
	}

	@Test
	public void udpTimeGivesTheServersSecondsAndDate() throws Exception {
		DatagramTimeClient client = new DatagramTimeClient();
		client.open();
		// The timeout bounds each wait for a reply, so a lost datagram fails the test instead of
		// hanging it.
		client.setSoTimeout(5000);
		assertEquals(DatagramTimeClient.NTP_EPOCH_OFFSET + 86400, client.getTime(LOCAL, StandIns.udpTimeServer(DatagramTimeClient.NTP_EPOCH_OFFSET + 86400)));
		assertEquals(new Date(0), client.getDate(LOCAL, StandIns.udpTimeServer(DatagramTimeClient.NTP_EPOCH_OFFSET)));
		client.close();
	}

	@Test
	public void whoisSendsTheQueryAndReadsTheWholeAnswer() throws Exception {
		List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		String answer = "Domain Name: EXAMPLE.TEST\r\nRegistrar: none\r\n";
		// One server answers every connection, so both queries below are recorded in seen, in
		// order.
		int port = StandIns.whoisServer(answer, seen);
		WhoisClient client = new WhoisClient();
		client.connect(LOCAL, port);
		assertEquals(answer, client.queryText("example.test"));
		client.disconnect();
		client.connect(LOCAL, port);
		InputStream in = client.queryStream("other.test");
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		// Reads byte by byte until -1, which shows that the stream ends when the server closes the
		// socket.
		for (int b; (b = in.read()) != -1;) {
			got.write(b);
		}
		client.disconnect();
		assertEquals(answer, got.toString("ISO-8859-1"));
		assertEquals(java.util.Arrays.asList("example.test", "other.test"), seen);
	}

	private static File store;

	@BeforeClass
	public static void makeKeyStore() throws Exception {
		// createTempFile only reserves a unique name. The empty file is deleted so that keytool
		// creates the store itself.
		store = File.createTempFile("keys", ".p12");
		store.delete();
		store.deleteOnExit();
		for (String alias : new String[] { "first", "second" }) {
			Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
					"-genkeypair", "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "secret",
					"-alias", alias, "-keyalg", "RSA", "-keysize", "1024", "-dname", "CN=" + alias)
					.redirectErrorStream(true).start();
			// The merged output is drained before waitFor so keytool cannot block on a full pipe,
			// and exit code 0 means the key was added.
			p.getInputStream().readAllBytes();
			assertEquals(0, p.waitFor());
		}
	}

	@Test
	public void keyManagersOfferTheChosenOrFirstKey() throws Exception {
		X509KeyManager chosen = (X509KeyManager) SslKeyManagers.createKeyManagerWithAlias(store, "secret", "second");
		// With an alias fixed, that alias is always the client alias, its chain and key are
		// returned whatever alias is asked for, and no server alias is offered.
		assertEquals("second", chosen.chooseClientAlias(null, null, null));
		assertEquals("CN=second", chosen.getCertificateChain("x")[0].getSubjectX500Principal().getName());
		assertNotNull(chosen.getPrivateKey("x"));
		assertNull(chosen.chooseServerAlias("RSA", null, null));

		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new java.io.FileInputStream(store), "secret".toCharArray());
		// The store's first alias is read from the store rather than assumed, because KeyStore
		// does not promise an order for its aliases.
		String first = ks.aliases().nextElement();
		assertEquals(first, ((X509KeyManager) SslKeyManagers.createKeyManager(store, "secret")).chooseClientAlias(null, null, null));
		assertEquals(first, ((X509KeyManager) SslKeyManagers.createKeyManager(ks, null, "secret")).getClientAliases("RSA", null)[0]);
		assertEquals("first", ((X509KeyManager) SslKeyManagers.loadKeyManager("PKCS12", store, "secret", "first", "secret"))
				.chooseClientAlias(null, null, null));
	}

	@Test(expected = KeyStoreException.class)
	public void aStoreWithoutKeysThrows() throws Exception {
		// load(null, null) makes an empty store. Once saved, it has no key, and createKeyManager
		// must reject it with KeyStoreException.
		KeyStore empty = KeyStore.getInstance("PKCS12");
		empty.load(null, null);
		File f = tmp.newFile("empty.p12");
		FileOutputStream out = new FileOutputStream(f);
		empty.store(out, "secret".toCharArray());
		out.close();
		SslKeyManagers.createKeyManager(f, "secret");
	}

	@Test
	public void listenerRegistryCountsAddsRemovesAndIterates() {
		ListenerRegistry registry = new ListenerRegistry();
		EventListener a = new EventListener() {
		};
		EventListener b = new EventListener() {
		};
		registry.addListener(a);
		registry.addListener(b);
		// Adding a twice counts it twice. removeListener then drops only the first entry, leaving
		// b followed by a.
		registry.addListener(a);
		assertEquals(3, registry.getListenerCount());
		registry.removeListener(a);
		Iterator<EventListener> it = registry.iterator();
		assertSame(b, it.next());
		assertSame(a, it.next());
		assertFalse(it.hasNext());
		// ApiInfo.getVer() times 100, truncated to an int, must be 240.
		assertEquals(240, (int) (ApiInfo.getVer() * 100));
	}
}
