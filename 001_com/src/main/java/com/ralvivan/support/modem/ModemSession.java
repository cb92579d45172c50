/*
 * Runs a line-based text command session with a modem over one socket kept in a static field,
 * through the single instance that getInstance creates on first use. connect makes up to five
 * attempts. Each attempt checks that host, user and password are set, opens a LineSocket bound to
 * the next local port, sets its options and sends the user name and password as separate lines.
 * After that, sendCommand writes a command one character at a time ending in CR LF, waits the
 * given delay and splits what the socket returns into lines; disconnect closes the socket and
 * clears it. sendCommand needs a prior successful connect, because writeCommand uses the socket
 * directly. The string constants at the end keep the modem's layout, with the echoed command first
 * and a '$' prompt last.
 */
package com.ralvivan.support.modem;

import android.util.Log;

import com.ralvivan.support.util.LineSocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

class ModemSession extends ModemDriver {

	private static final String TAG = "ModemSocket";

	/**
	 * Static, so every ModemSession shares it; null means there is no open connection.
	 * establishConnectionOnce sets it, disconnect and a failed re-login clear it, and writeCommand
	 * and readResponseLines need it to be non-null.
	 */
	private static LineSocket socket = null;

	/**
	 * Number of establishConnectionOnce attempts connect makes before it returns false.
	 */
	private final int maxRetries = 5;

	/**
	 * The password that login last sent (the setting xdsl.modem.password), kept out of the log.
	 */
	private String password = null;
	/**
	 * Set only by getInstance; the private constructor leaves that as the only way to get an
	 * object.
	 */
	private static ModemSession instance = null;

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static ModemSession getInstance() {
		if (instance == null) {
			instance = new ModemSession();
		}
		return instance;
	}

	/**
	 * Applies options to the shared socket. It logs and returns false at the first
	 * SocketException, and options set before that one stay set. The receive buffer uses
	 * BUFFER_SIZE, the same count readResponseLines passes to readString, and the receive timeout
	 * is 5 * 1000 = 5000 ms.
	 */
	private boolean configureSocket() {
		// 设置接收缓冲区、流量类别与接收超时
		try {
			socket.setReceiveBufferSize(BUFFER_SIZE);
			socket.setTrafficClass(0x14);
			socket.setSoTimeout(5 * 1000);
		} catch (SocketException se) {
			se.printStackTrace();
			Log.e(TAG, "scktSetParams:socket set timeout error");
			return false;
		}
		return true;
	}

	/**
	 * Records the password before sending anything so that writeCommand can mask it in the log. It
	 * then sends the user and the password as two lines with a 2000 ms pause after each, about 4 s
	 * plus the per-character delays. It reads no reply, so it returns true whenever nothing is
	 * thrown.
	 */
	protected synchronized boolean login() throws InterruptedException,
			IOException {
		password = modemPassword();
		writeCommand(modemUser());
		Thread.sleep(2000);
		writeCommand(password);
		Thread.sleep(2000);
		return true;
	}

	/**
	 * One connection attempt. It returns false when host, user or password is missing, logs in
	 * again on an existing socket, and otherwise opens, configures and logs in on a new socket.
	 * UnknownHostException from resolving localHost and IOException from opening the socket go to
	 * the caller, and connect counts either one as a failed attempt.
	 */
	protected synchronized boolean establishConnectionOnce()
			throws InterruptedException, UnknownHostException, IOException {
		Log.w(TAG, "communicationEstablishTryOnce: 准备与猫建立连接");
		// 判断各项信息是否有效
		if ((modemHost() == null) || (modemUser() == null)
				|| (modemPassword() == null)) {
			Log.e(TAG, "communicationEstablishTryOnce: 当前信息不足以重建连接，请注意传入的参数是否合法");
			Log.e(TAG, "communicationEstablishTryOnce: 当前地址为：" + modemHost());
			Log.e(TAG, "communicationEstablishTryOnce: 当前端口为：" + String.valueOf(modemPort()));
			Log.e(TAG, "communicationEstablishTryOnce: 当前用户为：" + modemUser());
			Log.e(TAG, "communicationEstablishTryOnce: 当前密码为：******");
			return false;
		}

		// 如果当前SOCKET未释放，则释放之
		if (socket != null) {
			// An existing socket gets a fresh login, not a new connection. If that login throws
			// IOException, the reference is dropped without closing and a new socket is opened
			// below.
			try {
				// 登录失败时只能CLOSE并重建连接
				if (this.login()) {
					Log.e(TAG, "若当前的SOCKET已经被初始化过，则清理之111111111");
					return true;
				} else {
					socket.close();
					socket = null;
					Log.e(TAG, "若当前的SOCKET已经被初始化过，则清理之22222222222222");
				}
			} catch (IOException e) {
				Log.e(TAG, "communicationEstablishTryOnce: 清理猫先前的连接时 出现异常");
				e.printStackTrace();
				socket = null;
			}
		}

		// 建立新的SOCKET
		InetAddress localInetAddress = InetAddress.getByName(localHost());
		Log.e(TAG, "communicationEstablishTryOnce: 猫SOCKET 尝试连接准备");
		// localPort++ binds this socket to the current value and then advances the shared counter.
		// The first socket uses 60000 and the next 60001; five failed attempts that each reach
		// this line use 60000 to 60004.
		socket = new LineSocket(modemHost(), modemPort(), localInetAddress, localPort++);
		Log.e(TAG, "若当前的SOCKET已经被初始化过，则清理之3333333333333333");
		if (socket == null) {
			Log.e(TAG, "communicationEstablishTryOnce: 猫SOCKET 重建连接失败:socket is null");
			return false;
		}
		// login below runs whether or not these options were applied.
		configureSocket();

		// 发送用户名和密码，等待响应
		return login();
	}

	/**
	 * Tries up to maxRetries (5) times with no pause between attempts and stops at the first
	 * success. An attempt that returns false or throws UnknownHostException or IOException only
	 * uses up a retry; InterruptedException leaves the loop and goes to the caller. Example: three
	 * failures then a success return true after four calls.
	 */
	@Override
	public synchronized boolean connect() throws InterruptedException {
		boolean bRet = false;
		for (int i = 0; i < this.maxRetries; i++) {
			try {
				if (this.establishConnectionOnce()) {
					bRet = true;
					break;
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
				Log.e(TAG, "猫SOCKET:连接失败" + e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG, "猫SOCKET:连接失败" + e.getMessage());
			}
		}
		return bRet;
	}

	/**
	 * Writes the command, waits delay ms only when delay is positive, then returns the result of
	 * one readResponseLines call, which is null when the socket read gives null. The wait gives
	 * the modem time to answer before that single read.
	 */
	@Override
	public synchronized List<String> sendCommand(String command, int delay)
			throws InterruptedException, IOException {
		writeCommand(command);
		if (delay > 0) Thread.sleep(delay);
		return readResponseLines();
	}

	/**
	 * Sends each character with a 10 ms pause after it, then CR and LF the same way. "get dsl
	 * params" is 14 + 2 = 16 characters, so it takes at least 160 ms. An empty command sends only
	 * CR LF. With socket null, the first sendChar throws NullPointerException, so a connection
	 * must already be open.
	 */
	private synchronized void writeCommand(String command) throws InterruptedException {
		long threadId = Thread.currentThread().getId();
		for (int i = 0; i < command.length(); i++) {
			char ordeChar = command.charAt(i);
			socket.sendChar(ordeChar);
			Thread.sleep(10);
		}
		char ordeChar = '\r';
		socket.sendChar(ordeChar);
		Thread.sleep(10);
		ordeChar = '\n';
		socket.sendChar(ordeChar);
		Thread.sleep(10);
		// The thread id is used only in this log line. A command equal to the login password is
		// masked in it.
		Log.i(TAG, "send:" + threadId + "  " + (command.equals(password) ? "******" : command));
	}

	/**
	 * Reads once with BUFFER_SIZE as the limit and splits the text into lines. A null read is
	 * returned as null, not as an empty list.
	 */
	private synchronized List<String> readResponseLines() throws InterruptedException, IOException {
		String allinfoString = socket.readString(BUFFER_SIZE);
		if (allinfoString == null)
			return null;
		List<String> returnStringList = new ArrayList<String>();
		// Runs of CR or LF characters count as one separator, so blank lines vanish. For
		// example, "a\r\n\r\nb" gives ["a", "b"]. String.split drops trailing empty strings but
		// keeps a leading one, so "\r\nx" gives ["", "x"].
		String[] infoStrings = allinfoString.split("[\r\n]+");
		for (int index = 0; index < infoStrings.length; index++) {
			returnStringList.add(infoStrings[index]);
		}
		return returnStringList;
	}

	
	/**
	 * Closes and clears the shared socket and does nothing when there is none. If close throws,
	 * the error is logged and socket stays set, because the null assignment comes after close.
	 */
	@Override
	public synchronized void disconnect() {
		// 释放当前的SOCKET连接
		try {
			if (socket != null) {
				socket.close();
				socket = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "destroy： close socket failed");
		} catch (Exception e2) {
			e2.printStackTrace();
		}

	}

	/**
	 * Private, so a ModemSession can only come from getInstance.
	 */
	private ModemSession() {
		super();
	}

	/**
	 * Local port for the next new socket. It is shared by all instances and advanced each time a
	 * socket is created; nothing here resets it, so it keeps rising across connect and disconnect
	 * calls.
	 */
	static int localPort = 60000;

	// 以下为猫的模拟回复字串
	static final String DSL_CONFIG_RESPONSE = "$get dsl config\r\n"
			+ "\r\n"
			+ "Whip              : Disable               Annex Type         : ADSL2/2+\r\n"
			+ "Standard          : Adsl2PlusAuto         Trellis coding     : Enable\r\n"
			+ "Conn Standard     : ADSL2/2+              Max Down Rate      : 0x1ff\r\n"
			+ "ExpExchSeq        : Expanded              Framing structure  : Framing-3ET\r\n"
			+ "TxAttenuation(dB) : 0                     Coding Gain        : Auto\r\n"
			+ "TxBinAdjust       : Enable                RxBinAdjust        : Disable\r\n"
			+ "TxStartBin        : 6                     TxEndBin           : 31\r\n"
			+ "RxStartBin        : 6                     RxEndBin           : 511\r\n"
			+ "Fast Retrain      : Enable                Esc Fast Retrain   : Disable\r\n"
			+ "MaxBits/bin On Rx : 15                    Bit Swap           : Enable\r\n"
			+ "Dual Latency      : Disable               Pmode              : Enable\r\n"
			+ "Pilot Request     : Enable                Last Failed Status : 0x0\r\n"
			+ "Oper Status       : Showtime/Data         Startup Progress   : 0x0\r\n"
			+ "AC Mode item      : dbm                   AC Ttr R Offset    : 42\r\n"
			+ "AC Pilot Request  : Enable                EC Fdm Mode        : EC\r\n"
			+ "Auto SRA          : Disable               AutoSRA Sec/CRC    : 1800\r\n"
			+ "AutoSRA Sec/FEC   : 60                    AutoSRA UpShftPerd : 3600\r\n"
			+ "SRA Pwr Mgmt Mode : L2L3BothAllwd         AutoSRA DnShftPerd : 600\r\n"
			+ "Profile           : Mii\r\n"
			+ "Adv Capability    : Annex A T1.413 ADSL2\r\n"
			+ "                  : ADSL2/2+\r\n"
			+ "UpstreamBitswap   : Enable                Memory Mode       : Disabled\r\n"
			+ "\r\n" + "$";

	/**
	 * Unlike the other replies, it starts with the command text without a leading '$'. After
	 * readResponseLines splits it, the blank lines are gone, the first element is "get dsl params"
	 * and the last is "$".
	 */
	static final String DSL_PARAMS_RESPONSE = "get dsl params\r\n"
			+ "\r\n"
			+ "Vendor ID            : 0039\r\n"
			+ "Revision Number      : E.37.5.22\r\n"
			+ "Serial number        : 123456789abcdx\r\n"
			+ "Self Test            : Passed              Framing Structure     : Unknown\r\n"
			+ "Standard             : ADSL2/2+            Trellis Coding        : -\r\n"
			+ "Local Tx. Power(dB)  : 12.4                Remote Tx.Power(dB)   : 20.5\r\n"
			+ "Local Line Atten(dB) : 25.5                Remote Line Atten(dB) : 13.5\r\n"
			+ "Local SNR Margin(dB) : 34.5                Remote SNR Margin(dB) : 25.5\r\n"
			+ "Tx Line Rate(kbps)   : 509                 Rx Line Rate(kbps)    : 4091\r\n"
			+ "Up SValue            : -                   Down SValue           : -\r\n"
			+ "Up DValue            : 2                   Down DValue           : 6\r\n"
			+ "Data Boost           : Enabled             Max Att. DnS LR(kbps) : 20059\r\n"
			+ "\r\n"
			+ "           UpIntrlvd UpFast DownIntrlvd DownFast\r\n"
			+ "AS0(kbps): -         -      -           -\r\n"
			+ "AS1(kbps): -         -      -           -\r\n"
			+ "LS0(kbps): -         -      -           -\r\n"
			+ "LS1(kbps): -         -      -           -\r\n"
			+ "RValue   : -         -      -           -\r\n"
			+ "\r\n"
			+ "Upstream Bits Per Bin:\r\n"
			+ "Bin   0 =  0  1  2  3  4  5  6  7  8  9  a  b  c  d  e  f\r\n"
			+ "Bin  16 =  A  B  C  D  E  F  8  8  7  7  6  5  5  4  3  2\r\n"
			+ "Bin  32 =  0  0  0  0  0  0  0  0  0  0  0  0  0  0  0  0\r\n"
			+ "Bin  48 =  0  0  0  0  0  0  0  0  0  0  0  0  0  0  0  0\r\n"
			+ "Downstream Bits Per Bin:\r\n"
			+ "Bin   0 =  f  f  F  F  0  0  0  0  0  0  0  0  0  0  0  0\r\n"
			+ "Bin  16 =  0  0  0  1  1  2  1  1  2  2  2  3  3  3  4  4\r\n"
			+ "Bin  32 =  4  4  5  4  5  5  5  5  5  5  5  5  5  5  5  5\r\n"
			+ "Bin  48 =  5  5  5  5  5  5  5  5  5  5  5  5  5  5  5  5\r\n"
			+ "Bin  64 =  5  5  5  5  5  5  5  5  5  5  5  5  2  5  2  5\r\n"
			+ "Bin  80 =  5  5  5  5  6  2  5  5  6  5  5  6  5  5  6  5\r\n"
			+ "Bin  96 =  5  5  5  5  6  5  5  5  5  5  5  5  5  5  5  5\r\n"
			+ "Bin 112 =  5  5  5  5  5  5  5  5  5  5  5  5  5  4  5  5\r\n"
			+ "Bin 128 =  5  5  5  5  5  5  5  5  5  4  3  4  5  5  4  5\r\n"
			+ "Bin 144 =  5  4  4  4  4  4  3  3  0  1  3  4  4  4  5  5\r\n"
			+ "Bin 160 =  4  5  5  4  5  5  4  5  4  4  4  4  4  4  4  4\r\n"
			+ "Bin 176 =  4  4  4  4  4  4  4  4  3  2  0  2  3  3  3  4\r\n"
			+ "Bin 192 =  4  4  4  4  3  4  4  4  3  4  4  4  4  4  4  4\r\n"
			+ "Bin 208 =  4  4  4  4  4  3  4  4  4  4  4  4  4  4  4  4\r\n"
			+ "Bin 224 =  4  3  3  2  1  1  2  3  3  4  4  4  4  4  4  4\r\n"
			+ "Bin 240 =  0  4  4  4  3  4  4  4  4  4  3  4  3  3  3  4\r\n"
			+ "Bin 256 =  3  4  3  4  3  4  3  4  4  0  3  4  4  3  4  4\r\n"
			+ "Bin 272 =  3  4  3  4  3  3  3  4  3  3  3  3  3  3  3  3\r\n"
			+ "Bin 288 =  3  3  3  3  3  3  3  3  3  4  3  3  3  3  3  3\r\n"
			+ "Bin 304 =  2  1  3  3  3  3  3  3  3  3  3  3  3  3  3  2\r\n"
			+ "Bin 320 =  3  3  3  2  3  2  2  2  2  2  2  2  2  1  2  1\r\n"
			+ "Bin 336 =  1  2  1  1  1  0  0  0  0  1  0  1  1  1  1  1\r\n"
			+ "Bin 352 =  1  1  1  1  0  1  1  1  1  1  1  0  1  1  1  1\r\n"
			+ "Bin 368 =  1  0  1  0  1  1  1  1  0  0  0  0  0  0  0  0\r\n"
			+ "Bin 384 =  0  0  0  0  1  0  1  1  1  0  0  1  1  0  1  1\r\n"
			+ "Bin 400 =  0  0  0  1  0  1  1  0  0  0  1  1  1  1  0  0\r\n"
			+ "Bin 416 =  0  0  0  0  0  0  1  0  0  1  1  1  1  1  1  0\r\n"
			+ "Bin 432 =  0  0  1  0  0  1  0  0  1  1  0  0  0  0  0  0\r\n"
			+ "Bin 448 =  0  0  0  0  0  0  0  0  0  0  0  0  0  0  0  0\r\n"
			+ "Bin 464 =  0  0  0  0  0  0  0  0  0  0  0  0  0  0  0  0\r\n"
			+ "Bin 480 =  0  0  0  0  0  0  0  0  0  0  0  0  0  0  0  0\r\n"
			+ "Bin 496 =  0  0  0  0  0  0  0  0  0  0  0  0  0  0  0  0\r\n"
			+ "Rx Line Capability :  20059 kbps        Tx Line Capability :   1280 kbps\r\n"
			+ "SNR Margin Per Bin:\r\n"
			+ "Bin   0 =    0    0    0    0    0    0    0    0    0    0    0    0    0    0    0    0\r\n"
			+ "Bin  16 =    0    0    0   c2   b7   cd   ac   b7   b7   a3   9a   ac   b7   ac   d9   a3\r\n"
			+ "Bin  32 =   cd   cd   f4   b7  133  112   e6   d9  112   f4   f4   d9  112   cd   cd   cd\r\n"
			+ "Bin  48 =  102   e6   b7   c2   cd   cd   c2   e6   cd   f4   d9   d9   c2   c2   c2   c2\r\n"
			+ "Bin  64 =   c2   c2   e6   cd   cd   cd   d9   d9   cd   c2   c2   e6   d9   c2   d9   cd\r\n"
			+ "Bin  80 =   c2   c2   c2   cd   e6    0   cd   b7   b7   cd   c2   cd   c2   c2   cd   cd\r\n"
			+ "Bin  96 =   c2   cd   c2   c2   cd   b7   c2   cd   c2   c2   c2   cd   cd   d9   cd   c2\r\n"
			+ "Bin 112 =   c2   cd   c2   c2   c2   cd   cd   cd   d9   cd   d9   cd   cd   d9   cd   d9\r\n"
			+ "Bin 128 =   e6   cd   cd   c2   cd   cd   e6   c2   c2   d9   b7   cd   cd   cd   cd   cd\r\n"
			+ "Bin 144 =   cd   cd   cd   cd   cd   cd   cd   ac    0   ac   ac   c2   d9   d9   cd   cd\r\n"
			+ "Bin 160 =   cd   cd   c2   c2   c2   c2   cd   cd   d9   cd   cd   d9   d9   cd   d9   cd\r\n"
			+ "Bin 176 =   d9   d9   cd   cd   d9   cd   cd   cd   ac   cd    0   cd   ac   ac   a3   cd\r\n"
			+ "Bin 192 =   c2   cd   cd   cd   ac   b7   c2   cd   a3   cd   d9   cd   cd   cd   cd   cd\r\n"
			+ "Bin 208 =   c2   cd   c2   cd   cd   b7   b7   cd   d9   cd   c2   b7   c2   cd   c2   c2\r\n"
			+ "Bin 224 =   cd   c2   d9   d9  102   b7   cd   c2   ac   cd   cd   c2   c2   cd   cd   c2\r\n"
			+ "Bin 240 =    0   cd   cd   d9   ac   cd   cd   cd   e6   cd   ac   d9   a3   ac   b7   b7\r\n"
			+ "Bin 256 =   91   cd   ac   cd   b7   c2   a3   c2   cd    0   ac   c2   cd   ac   cd   c2\r\n"
			+ "Bin 272 =   a3   c2   a3   cd   ac   a3   ac   cd   b7   ac   ac   b7   ac   b7   b7   b7\r\n"
			+ "Bin 288 =   ac   b7   ac   ac   b7   b7   ac   a3   a3   cd   ac   9a   a3   c2   b7   b7\r\n"
			+ "Bin 304 =  102   b7   b7   b7   c2   c2   ac   ac   b7   ac   ac   a3   cd   a3   b7   c2\r\n"
			+ "Bin 320 =   ac   ac   b7   b7   cd   c2   c2   cd   ac   b7   b7   c2   c2   c2   cd   d9\r\n"
			+ "Bin 336 =   cd   b7   cd   d9   d9    0    0    0    0   cd    0   f4   d9   cd   d9   cd\r\n"
			+ "Bin 352 =   d9   e6   cd   d9    0   cd   c2   cd   d9   f4   d9    0   c2   cd   d9   cd\r\n"
			+ "Bin 368 =   d9    0   e6    0   cd   cd   e6   f4    0    0    0    0    0    0    0    0\r\n"
			+ "Bin 384 =    0    0    0    0   c2    0   c2   cd   cd    0    0   cd   d9    0   f4   d9\r\n"
			+ "Bin 400 =    0    0    0   c2    0   cd   cd    0    0    0   cd   c2   cd   c2    0    0\r\n"
			+ "Bin 416 =    0    0    0    0    0    0   e6    0    0   e6   d9   d9   cd   d9   cd    0\r\n"
			+ "Bin 432 =    0    0   d9    0    0   cd    0    0   d9   cd    0    0    0    0    0    0\r\n"
			+ "Bin 448 =    0    0    0    0    0    0    0    0    0    0    0    0    0    0    0    0\r\n"
			+ "Bin 464 =    0    0    0    0    0    0    0    0    0    0    0    0    0    0    0    0\r\n"
			+ "Bin 480 =    0    0    0    0    0    0    0    0    0    0    0    0    0    0    0    0\r\n"
			+ "Bin 496 =    0    0    0    0    0    0    0    0    0    0    0    0    0    0    0    0\r\n"
			+ "$";

	/**
	 * Holds the output of two commands in one string. The counters block ends with a "$" that runs
	 * straight into "get dsl stats flrs", so after splitting that element reads "$get dsl stats
	 * flrs", and the final element is "$".
	 */
	static final String DSL_STATS_RESPONSE = "$get dsl stats cntrs\r\n"
			+ "\r\n"
			+ "Near SEF            : -              Near LOS      : -\r\n"
			+ "Far SEF             : -              Far LOS       : -\r\n"
			+ "Near FEC Interleave : -              Near FEC Fast : -\r\n"
			+ "Far FEC Interleave  : -              Far FEC Fast  : -\r\n"
			+ "Near CRC Interleave : -              Near CRC Fast : -\r\n"
			+ "Far CRC Interleave  : -              Far CRC Fast  : -\r\n"
			+ "Near NCD Interleave : -              Near NCD Fast : -\r\n"
			+ "Far NCD Interleave  : -              Far NCD Fast  : -\r\n"
			+ "Near HEC Interleave : -              Near HEC Fast : -\r\n"
			+ "Far HEC Interleave  : -              Far HEC Fast  : -\r\n"
			+ "Near OCD Interleave : -              Near OCD Fast : -\r\n"
			+ "Local HEC0          : 0              Rmt HEC0      : 0\r\n"
			+ "Local UAV Intvls    : 0              Rmt UAV Intvls: 7751\r\n"
			+ "Local LOS Intvls    : 0              Rmt LOS Intvls: 0\r\n"
			+ "Local FEC Intvls    : 0              Rmt FEC Intvls: 0\r\n"
			+ "Local FEC0          : 0              Rmt FEC0      : 0\r\n"
			+ "Local SES           : 0              Rmt SES       : 0\r\n"
			+ "Local ES            : 0              Rmt ES        : 0\r\n"
			+ "Local CRC0          : 0              Rmt CRC0      : 0\r\n"
			+ "Local Bit Error     : 0              Rmt Bit Error : 0\r\n"
			+ "Local CP HEC0       : 1330367        Rmt CP HEC0   : 38935\r\n"
			+ "Local CP UpLayer    : 0              Rmt CP UpLayer: 8826\r\n"
			+ "$" + "get dsl stats flrs\r\n" + "\r\n"
			+ "Local LOS Fail : 0          Remote LOS Fail : 0\r\n"
			+ "Local SEF Fail : 0          Remote SEF Fail : 0\r\n"
			+ "Local NCD Fail : 0          Remote NCD Fail : 0\r\n"
			+ "Local LCD Fail : 0          Remote LCD Fail : 0\r\n" + "$";

	/**
	 * Eight records separated by blank lines. The echoed command has no line break, so the first
	 * line joins "$get atm vc intf" to the first record's LowIf field, and every later record
	 * starts with "LowIf". readResponseLines drops blank lines, so its result no longer shows
	 * where one record ends.
	 */
	static final String ATM_VC_RESPONSE = "$get atm vc intfLowIf           : atm-0       VPI      : 0           VCI      : 16\r\n"
			+ "VC IfName       : aal5-0      VC Type         : PVC\r\n"
			+ "Admin Status    : Up          Oper Status     : Up\r\n"
			+ "Aal5 Tx Size    : 9188        Aal5 Rx Size    : 9188\r\n"
			+ "AAL Type        : AAL5        AAL5 Encap      : None\r\n"
			+ "Max Aal5 Proto  : 0           Trf Descr Index : 1\r\n"
			+ "VC Weight       : 10          Creator         : ilmi\r\n"
			+ "\r\n"
			+ "LowIf           : atm-0       VPI      : 0           VCI      : 32\r\n"
			+ "VC IfName       : aal5-4      VC Type         : PVC\r\n"
			+ "Admin Status    : Up          Oper Status     : Up\r\n"
			+ "Aal5 Tx Size    : 9188        Aal5 Rx Size    : 9188\r\n"
			+ "AAL Type        : AAL5        AAL5 Encap      : LLC Mux\r\n"
			+ "Max Aal5 Proto  : 2           Trf Descr Index : 0\r\n"
			+ "VC Weight       : 10          Creator         : nonilmi\r\n"
			+ "\r\n"
			+ "LowIf           : atm-0       VPI      : 0           VCI      : 35\r\n"
			+ "VC IfName       : aal5-2      VC Type         : PVC\r\n"
			+ "Admin Status    : Up          Oper Status     : Up\r\n"
			+ "Aal5 Tx Size    : 9188        Aal5 Rx Size    : 9188\r\n"
			+ "AAL Type        : AAL5        AAL5 Encap      : LLC Mux\r\n"
			+ "Max Aal5 Proto  : 2           Trf Descr Index : 0\r\n"
			+ "VC Weight       : 10          Creator         : nonilmi\r\n"
			+ "\r\n"
			+ "LowIf           : atm-0       VPI      : 0           VCI      : 100\r\n"
			+ "VC IfName       : aal5-3      VC Type         : PVC\r\n"
			+ "Admin Status    : Up          Oper Status     : Up\r\n"
			+ "Aal5 Tx Size    : 9188        Aal5 Rx Size    : 9188\r\n"
			+ "AAL Type        : AAL5        AAL5 Encap      : LLC Mux\r\n"
			+ "Max Aal5 Proto  : 2           Trf Descr Index : 0\r\n"
			+ "VC Weight       : 10          Creator         : nonilmi\r\n"
			+ "\r\n"
			+ "LowIf           : atm-0       VPI      : 8           VCI      : 32\r\n"
			+ "VC IfName       : aal5-6      VC Type         : PVC\r\n"
			+ "Admin Status    : Up          Oper Status     : Up\r\n"
			+ "Aal5 Tx Size    : 9188        Aal5 Rx Size    : 9188\r\n"
			+ "AAL Type        : AAL5        AAL5 Encap      : LLC Mux\r\n"
			+ "Max Aal5 Proto  : 2           Trf Descr Index : 0\r\n"
			+ "VC Weight       : 10          Creator         : nonilmi\r\n"
			+ "\r\n"
			+ "LowIf           : atm-0       VPI      : 8           VCI      : 35\r\n"
			+ "VC IfName       : aal5-1      VC Type         : PVC\r\n"
			+ "Admin Status    : Up          Oper Status     : Up\r\n"
			+ "Aal5 Tx Size    : 9188        Aal5 Rx Size    : 9188\r\n"
			+ "AAL Type        : AAL5        AAL5 Encap      : LLC Mux\r\n"
			+ "Max Aal5 Proto  : 2           Trf Descr Index : 0\r\n"
			+ "VC Weight       : 10          Creator         : nonilmi\r\n"
			+ "\r\n"
			+ "LowIf           : atm-0       VPI      : 8           VCI      : 81\r\n"
			+ "VC IfName       : aal5-5      VC Type         : PVC\r\n"
			+ "Admin Status    : Up          Oper Status     : Up\r\n"
			+ "Aal5 Tx Size    : 9188        Aal5 Rx Size    : 9188\r\n"
			+ "AAL Type        : AAL5        AAL5 Encap      : LLC Mux\r\n"
			+ "Max Aal5 Proto  : 2           Trf Descr Index : 0\r\n"
			+ "VC Weight       : 10          Creator         : nonilmi\r\n" 
			+ "\r\n"
			+ "LowIf           : atm-0       VPI      : 14          VCI      : 24\r\n"
			+ "VC IfName       : aal5-7      VC Type         : PVC\r\n"
			+ "Admin Status    : Up          Oper Status     : Up\r\n"
			+ "Aal5 Tx Size    : 9188        Aal5 Rx Size    : 9188\r\n"
			+ "AAL Type        : AAL5        AAL5 Encap      : LLC Mux\r\n"
			+ "Max Aal5 Proto  : 2           Trf Descr Index : 0\r\n"
			+ "VC Weight       : 10          Creator         : nonilmi\r\n"
			+ "$";
}
