/*
 * Opens a telnet login to a given host and port and reads replies up to a known text. connect
 * reads up to "ogin:", picks the vendor and prompt from that banner, sends the user, waits for
 * "assword:", sends the password and then waits for the vendor prompt. sendCommand writes one line
 * and returns the lines received up to that prompt. connect must succeed before sendCommand or
 * getModemType give useful results.
 */
package com.ralvivan.support.modem;

import android.util.Log;

import org.apache.commons.net.telnet.TelnetClient;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class TelnetConnector {


	private static final String TAG = "CONNECTOR";
	private static final String broadcomPrompt = ">";
	private static final String conexantPrompt = "$";
	/**
	 * Static, so every instance shares it. Only detectVendor sets it, and it keeps its last value
	 * when a banner names no vendor.
	 */
	private static String prompt = null;
	private String modemType = null;
	private static final int DEFAULT_PORT = 23;
	/**
	 * Serves as both the connect timeout and the read timeout. A read that times out throws inside
	 * readUntil, which then returns null.
	 */
	private static final int TIMEOUT_MS = 5000;
	private TelnetClient client = new TelnetClient();
	private InputStream is;
	private PrintStream os;
	private String host;
	private String port;
	private String user;
	private String password;

	public TelnetConnector(String host, String user, String password) {
		this.host = host;
		// The port is kept as text and parsed in connect. A non-numeric port throws there, and
		// connect returns false.
		this.port = String.valueOf(DEFAULT_PORT);
		this.user = user;
		this.password = password;
	}

	public TelnetConnector(String host, String port, String user, String password) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
	}

	public boolean connect() {
		boolean connectSucc = true;
		client.setConnectTimeout(TIMEOUT_MS);
		client.setDefaultTimeout(TIMEOUT_MS);
		try {
			client.connect(this.host, Integer.parseInt(this.port));
			is = client.getInputStream();
			os = new PrintStream(client.getOutputStream());
			List<String> buffer = readUntil("ogin:");
			// If no "ogin:" arrives, buffer is null and this call throws, so connect returns
			// false.
			detectVendor(buffer);
			writeLine(user);
			List<String> asked = readUntil("assword:");
			writeLine(password);
			// readUntil gives null when the login is refused (no prompt before the read times
			// out), a read fails or the stream ends: the modem is then not available.
			connectSucc = asked != null && readUntil(prompt) != null;
		} catch (Exception e) {
			connectSucc = false;
			e.printStackTrace();
		}
		return connectSucc;

	}

	// Picks the modem vendor and its shell prompt from the login banner, newest line first
	private String detectVendor(List<String> buffer) {
		// Scans from the last line back, so a vendor name nearer the login prompt wins. If neither
		// name appears, modemType stays null.
		for (int i = buffer.size(); i > 0; i--) {
			if (buffer.get(i - 1).contains("BCM")) {
				this.modemType = "Broadcom";
				prompt = broadcomPrompt;
				break;
			} else if (buffer.get(i - 1).contains("Conexant")) {
				this.modemType = "Conexant";
				prompt = conexantPrompt;
				break;
			}
		}
		return modemType;
	}

	public String getModemType() {
		return modemType;
	}

	private List<String> readUntil(String pattern) {
		try {
			// An empty pattern throws here and a null pattern throws on the call, so both give
			// null. Checking only the last character avoids running endsWith on every byte; with
			// "ogin:", the test runs at each ':'.
			char lastCharInPattern = pattern.charAt(pattern.length() - 1);
			int ch;
			StringBuffer sb = new StringBuffer();
			while ((ch = is.read()) != -1) {
				sb.append((char) ch);
				if (ch == lastCharInPattern) {
					String text = sb.toString();
					if (text.endsWith(pattern)) {
						List<String> returnStringList = new ArrayList<String>();
						if (text.length() > 0) {
							// Runs of CR or LF characters end a line.
							String[] infoStrings = text.split("[\r\n]+");
							for (int i = 0; i < infoStrings.length; i++) {
								Log.d(TAG, infoStrings[i]);
								returnStringList.add(infoStrings[i]);
							}
						}
						return returnStringList;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private void writeLine(String value) {
		try {
			os.println(value);
			os.flush();
			// Masks any value equal to the password in the log, including a command that has the
			// same text.
			String shown = (value != null && value.equals(password)) ? "******" : value;
			Log.d(TAG, "Write:" + shown);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public List<String> sendCommand(String command) {
		try {
			writeLine(command);
			// Returns null if the prompt never arrives, the read fails or the stream ends.
			return readUntil(prompt);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public boolean isConnected() {
		return client.isConnected();
	}

	public boolean isAlive() {
		return client.isAvailable();
	}

	public void disconnect() {
		try {
			client.disconnect();
			Log.d(TAG, "Disconnect---finish");
		} catch (Exception e) {

			e.printStackTrace();
		}

	}
}
