/*
 * Connects a TCP socket and wraps its streams in a text writer and reader. Outgoing text can be
 * written as-is, as a line or as one char, and each write is flushed at once. Incoming text is
 * read in chunks of at most a given number of chars. closeConnection closes the wrappers, the
 * streams and then the socket.
 */
package com.ralvivan.support.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.CharBuffer;

/**
 * 按行socket
 * 
 * 
 */
public class LineSocket extends Socket {
	public LineSocket(String host, int port) throws UnknownHostException, IOException {
		super(host, port);
	}

	public LineSocket(String dstName, int dstPort, InetAddress localAddress, int localPort) throws IOException {
		super(dstName, dstPort, localAddress, localPort);
	}

	private static final String TAG = "MySocket";

	/**
	 * Field initializers run after the super(...) call in each constructor has connected the
	 * socket, so both streams are available here.
	 */
	private OutputStream outStream = getOutputStream();

	private InputStream inStream = getInputStream();

	/**
	 * Autoflush only acts on println, so every send method also flushes explicitly.
	 */
	private PrintWriter writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(outStream)), true);

	private BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));

	public void printData(String data) {
		// data is sent as it is; print does not autoflush, so the flush below sends it.
		writer.print(data);
		writer.flush();
		Log.d(TAG, data);
	}

	public void sendLine(String orderString) {
		writer.println(orderString);
		writer.flush();
		Log.d(TAG, orderString);
	}

	public void sendChar(char orderChar) {
		writer.print(orderChar);
		// Unlike the other send methods, this one does not log what it sends.
		writer.flush();
	}

	/**
	 * @param capacity
	 *            最多可读字符的数量
	 * @throws InterruptedException
	 * @throws IOException
	 */
	public String readString(int capacity) throws InterruptedException, IOException {

		CharBuffer cb;
		CharBuffer cbRet;

		cb = CharBuffer.allocate(capacity);

		if (cb == null) {
			return null;
		}

		/*** 读字符 */
		cbRet = readChars(cb);
		// On end of stream read returns -1 and leaves the position at 0, so end of stream and an
		// empty read both give null. read blocks until at least one char is available.
		if (cbRet == null || cbRet.position() == 0) {
			return null;
		}
		// allocate gives a heap buffer at offset 0, so array() holds exactly the chars read. With
		// capacity 16 and 5 chars received, the position is 5 and a 5-char string is returned.
		return new String(cbRet.array(), 0, cbRet.position());
	}

	/**
	 * Synchronized, so two threads never read into buffers from this reader at the same time.
	 */
	public synchronized CharBuffer readChars(CharBuffer scktCharBuffer) throws InterruptedException, IOException {

		reader.read(scktCharBuffer);
		return scktCharBuffer;
	}

	public void closeConnection() {
		// The first close that throws skips the remaining closes; it is only logged.
		try {
			this.reader.close();
			writer.close();
			outStream.close();
			inStream.close();
			this.close();
		} catch (IOException ex) {
			Log.e(TAG, "close socket failed");
		}
	}
}
