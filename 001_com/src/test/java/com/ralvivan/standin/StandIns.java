/*
 * Test helpers that start device scripts and loopback servers and write the settings the library
 * reads, so it can run on a development machine. Python scripts under stubs/devices play the
 * device and signal that they are ready with one line. Servers run on daemon threads and return
 * their ephemeral port. Several helpers null private static singletons through reflection and set
 * system properties, so they must run before the code under test reads those values.
 */
package com.ralvivan.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Starts the device stand-ins of stubs/devices for the tests and the example. */
public final class StandIns {
	private StandIns() {
	}

	/** The stand-in root that the device's /proc, /sys, /data, /system and /dev map into. */
	public static File root() {
		// STUB_ROOT must be set, because new File(null) throws NullPointerException.
		File root = new File(System.getenv("STUB_ROOT"));
		root.mkdirs();
		return root;
	}

	/**
	 * Runs stubs/devices/NAME.py with the arguments and waits for its first line ("ready");
	 * destroy() the returned process to end it.
	 */
	public static Process startDevice(String name, String... args) throws IOException {
		// Two slots ahead of args hold the interpreter and the script path, so ("scanner",
		// "ttyHS1") runs python3 …/scanner.py ttyHS1.
		String[] cmd = new String[args.length + 2];
		cmd[0] = "python3";
		cmd[1] = new File("stubs/devices/" + name + ".py").getAbsolutePath();
		System.arraycopy(args, 0, cmd, 2, args.length);
		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.environment().put("STUB_ROOT", root().getAbsolutePath());
		// Inherited stderr shows script errors in the test output, and that pipe can never fill.
		pb.redirectError(ProcessBuilder.Redirect.INHERIT);
		Process p = pb.start();
		// Blocks until the script prints its first line. A null line, which means the script
		// exited, also fails.
		String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
		if (!"ready".equals(line)) {
			p.destroy();
			throw new IOException(name + " did not start: " + line);
		}
		return p;
	}

	/**
	 * The stand-in device becomes product NAME (ro.product.name): ProductSupport forgets what it
	 * detected and detects again. Returns ProductSupport.getInstance() (null for an unknown name).
	 */
	public static com.ralvivan.support.control.ProductSupport product(String name) throws Exception {
		// Setting the property and nulling both cached static fields must both happen before
		// getInstance, which then detects the product afresh.
		com.ralvivan.support.util.SysProp.setSysProp("ro.product.name", name);
		for (String field : new String[] { "instance", "platform" }) {
			java.lang.reflect.Field f = com.ralvivan.support.control.ProductSupport.class.getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, null);
		}
		return com.ralvivan.support.control.ProductSupport.getInstance();
	}

	/**
	 * Writes what the stand-in network hands out, $STUB_ROOT/net/FILE (stubs/bin/start: lease,
	 * pppoe, no-card); null text removes it.
	 */
	public static void network(String file, String text) throws IOException {
		File f = new File(root(), "net/" + file);
		f.getParentFile().mkdirs();
		// Null deletes the file. Any other text replaces its whole content as UTF-8.
		if (text == null) {
			f.delete();
		} else {
			java.nio.file.Files.write(f.toPath(), text.getBytes("UTF-8"));
		}
	}

	/**
	 * The modem stand-in (stubs/devices/modem.py) of VENDOR on a free port of 127.0.0.1 with the
	 * line values KEY=VALUE, and the settings that point the modem connections at it; the modem
	 * driver is chosen anew, as in a fresh app. destroy() the process to end it.
	 */
	public static Process modem(String vendor, String... values) throws Exception {
		int port;
		// Binding port 0 and then closing the socket asks the OS for a free port to hand to the
		// modem script.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		// The modem connection settings point at the loopback host and that port before the driver
		// is rebuilt.
		com.ralvivan.support.util.SysProp.setSysProp("xdsl.modem.host", "127.0.0.1");
		com.ralvivan.support.util.SysProp.setSysProp("xdsl.modem.port", String.valueOf(port));
		com.ralvivan.support.util.SysProp.setSysProp("xdsl.local.host", "127.0.0.1");
		// Clearing ModemDriver.instance makes the next use choose a driver again.
		java.lang.reflect.Field f = com.ralvivan.support.modem.ModemDriver.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		String[] args = new String[values.length + 2];
		args[0] = vendor;
		args[1] = String.valueOf(port);
		System.arraycopy(values, 0, args, 2, values.length);
		return startDevice("modem", args);
	}

	/**
	 * One listener proxy serves the whole run, so removeListener in deviceSleep finds the proxy
	 * that an earlier call added.
	 */
	private static Object sleeper;

	/**
	 * SystemClock.sleep, which under Robolectric only moves the fake clock (that delayed messages
	 * and the devices' polling threads wait for), takes its whole time as on the device, an
	 * interrupt kept for after it, until close() or Robolectric's reset after the test.
	 */
	public static AutoCloseable deviceSleep() throws Exception {
		Class<?> clock = Class.forName("org.robolectric.shadows.ShadowPausedSystemClock");
		Class<?> listener = Class.forName("org.robolectric.shadows.ShadowPausedSystemClock$Listener");
		if (sleeper == null)
			sleeper = java.lang.reflect.Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[] { listener },
					(proxy, method, args) -> {
						if (method.getName().equals("onClockAdvanced")) {
							// Each clock advance by a Duration becomes a real wall-clock wait of
							// the same length.
							long end = System.currentTimeMillis() + ((java.time.Duration) args[0]).toMillis();
							boolean interrupted = false;
							for (long left; (left = end - System.currentTimeMillis()) > 0;) {
								try {
									// After an interrupt the loop sleeps the remaining time, so a
									// 500 ms advance interrupted at 200 ms still waits the other
									// 300 ms.
									Thread.sleep(left);
								} catch (InterruptedException e) {
									interrupted = true;
								}
							}
							if (interrupted)
								Thread.currentThread().interrupt();
						}
						// equals is identity and hashCode is a constant, so the listener set can
						// find and remove this proxy. Every other method returns null.
						return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : null;
					});
		java.lang.reflect.Method add = clock.getDeclaredMethod("addListener", listener);
		final java.lang.reflect.Method remove = clock.getDeclaredMethod("removeListener", listener);
		add.setAccessible(true);
		remove.setAccessible(true);
		// Removing before adding keeps repeated calls from registering the proxy twice.
		remove.invoke(null, sleeper);
		add.invoke(null, sleeper);
		return () -> remove.invoke(null, sleeper);
	}

	/** An RFC 868 time server on 127.0.0.1 over TCP that sends the seconds; returns its port. */
	public static int tcpTimeServer(long seconds) throws IOException {
		// The server sends the four big-endian bytes of seconds and reads no request.
		return tcpServer(be32(seconds), null);
	}

	/** An RFC 868 time server on 127.0.0.1 over UDP that answers each datagram with the seconds. */
	public static int udpTimeServer(final long seconds) throws IOException {
		final DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		daemon(new Runnable() {
			public void run() {
				try {
					while (true) {
						// Each incoming datagram of up to 16 bytes is answered with the 4-byte
						// value, sent to the sender's address.
						DatagramPacket in = new DatagramPacket(new byte[16], 16);
						server.receive(in);
						server.send(new DatagramPacket(be32(seconds), 4, in.getSocketAddress()));
					}
				} catch (IOException e) {
				}
			}
		});
		return server.getLocalPort();
	}

	/** A whois server on 127.0.0.1: records each query line in seen and sends the answer. */
	public static int whoisServer(String answer, List<String> seen) throws IOException {
		// ISO-8859-1 turns each char into one byte, so a client decoding with the same charset
		// gets the exact text back.
		return tcpServer(answer.getBytes("ISO-8859-1"), seen);
	}

	/** A TCP server on 127.0.0.1 that reads a request line into seen (unless null) and sends answer. */
	private static int tcpServer(final byte[] answer, final List<String> seen) throws IOException {
		final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		daemon(new Runnable() {
			public void run() {
				try {
					while (true) {
						// Connections are served one at a time. When seen is given, one request
						// line is read; then answer is written and the socket is closed.
						Socket s = server.accept();
						if (seen != null)
							seen.add(new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1")).readLine());
						s.getOutputStream().write(answer);
						// Closing the socket is what marks the end of the answer for the client.
						s.close();
					}
				} catch (IOException e) {
				}
			}
		});
		return server.getLocalPort();
	}

	/** How many descriptors of this process are open on the stand-in device /dev/NAME. */
	public static int openCount(String dev) throws IOException {
		// toRealPath resolves links so the path matches the targets that the fd links point to. It
		// throws if the device file is missing.
		Path target = new File(root(), "dev/" + dev).toPath().toRealPath();
		int n = 0;
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				// Entries that vanish during the scan or cannot be read as links are skipped.
				n += Files.readSymbolicLink(fd.toPath()).equals(target) ? 1 : 0;
			} catch (IOException e) {
			}
		}
		return n;
	}

	/**
	 * Points the IoT platform's module settings (README) at the stand-in port /dev/ttyS3 and a power
	 * file under the stand-in root; returns the device name for the module stand-ins.
	 */
	public static String iotModule() {
		// Sets the port, baud rate and power path properties, and creates the power file's
		// directory under the root.
		com.ralvivan.support.util.SysProp.setSysProp("iot.module.port", "/dev/ttyS3");
		com.ralvivan.support.util.SysProp.setSysProp("iot.module.baudrate", "115200");
		com.ralvivan.support.util.SysProp.setSysProp("iot.module.power", "/sys/devices/platform/iot_module/power");
		new File(root(), "sys/devices/platform/iot_module").mkdirs();
		return "ttyS3";
	}

	/**
	 * Puts LINE before the IoT Honeywell imager (stubs/java/com/hsm/barcode/Decoder.java:
	 * "SYMBOLOGY X Y DATA", "" nothing) in $STUB_ROOT/dev/imager; null takes the imager away.
	 */
	public static void imager(String line) throws IOException {
		File f = new File(root(), "dev/imager");
		f.getParentFile().mkdirs();
		if (line == null) {
			// Null deletes the file. Any other line replaces its content, written without a
			// trailing newline.
			f.delete();
		} else {
			Files.write(f.toPath(), line.getBytes("UTF-8"));
		}
	}

	/**
	 * Drops the security unit firmware version that the library keeps for the process, so that a
	 * stand-in unit with other firmware can follow.
	 */
	public static void forgetSecurityUnitFirmware() throws Exception {
		// Nulls the private firmwareVersion field on the singleton through reflection.
		Class<?> work = com.ralvivan.iot.support.config.SecurityUnitWorkModelB.class;
		java.lang.reflect.Field version = work.getDeclaredField("firmwareVersion");
		version.setAccessible(true);
		version.set(com.ralvivan.iot.support.config.SecurityUnitWorkModelB.getInstance(), null);
	}

	/**
	 * The bandwidth meter's download server on 127.0.0.1: GET /stream answers 200 and sends bytes
	 * without end, RATE bytes a second on each connection (a twentieth at a time), until the client
	 * goes or the server is stopped (stop(0) it); any other path answers 404.
	 */
	public static com.sun.net.httpserver.HttpServer httpServer(final int rate) throws IOException {
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Each exchange runs on its own daemon thread, so an endless stream neither blocks other
		// requests nor keeps the JVM alive.
		server.setExecutor(command -> daemon(command));
		server.createContext("/", exchange -> {
			try (OutputStream out = exchange.getResponseBody()) {
				if (!exchange.getRequestURI().getPath().equals("/stream")) {
					exchange.sendResponseHeaders(404, -1);
					return;
				}
				// Length 0 selects chunked transfer with no fixed end, which an endless body
				// needs.
				exchange.sendResponseHeaders(200, 0);
				long start = System.currentTimeMillis();
				// Chunk i is due at start + i×50 ms, so a rate of 1000000 writes 50000 bytes every
				// 50 ms. Because the schedule is fixed to start, a slow write is made up on the
				// next sleep.
				for (int i = 1; true; i++) {
					out.write(new byte[rate / 20]);
					out.flush();
					Thread.sleep(Math.max(0, start + i * 50 - System.currentTimeMillis()));
				}
			} catch (IOException | InterruptedException e) {
			}
		});
		server.start();
		return server;
	}

	private static byte[] be32(long v) {
		// Keeps the low 32 bits, big-endian: 0xFFFFFFFF gives FF FF FF FF.
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}
}
