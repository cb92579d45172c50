package com.ralvivan.support.modem;

import com.ralvivan.support.util.SysProp;

import java.io.IOException;
import java.util.List;

abstract public class ModemDriver {

	protected static final String DEFAULT_HOST = "192.168.1.1";
	protected static final String DEFAULT_USER = "admin";
	protected static final int DEFAULT_PORT = 23;
    protected static final String DEFAULT_PASSWORD = "admin";
	protected final int BUFFER_SIZE = 51200;
	private static ModemDriver instance = null;

	/**
	 * The modem's address, port and login, and the local address the Conexant socket binds: the
	 * system properties xdsl.modem.host, xdsl.modem.port, xdsl.modem.user, xdsl.modem.password
	 * and xdsl.local.host, the defaults when unset.
	 */
	static String modemHost() {
		return setting("xdsl.modem.host", DEFAULT_HOST);
	}

	static int modemPort() {
		return Integer.parseInt(setting("xdsl.modem.port", String.valueOf(DEFAULT_PORT)));
	}

	static String modemUser() {
		return setting("xdsl.modem.user", DEFAULT_USER);
	}

	static String modemPassword() {
		return setting("xdsl.modem.password", DEFAULT_PASSWORD);
	}

	static String localHost() {
		return setting("xdsl.local.host", "192.168.1.28");
	}

	private static String setting(String key, String defaultValue) {
		String value = SysProp.getSysProp(key).trim();
		return value.length() == 0 ? defaultValue : value;
	}

	/**
	 * 建立Modem连接
	 * 
	 * @return 成功则返回true,否则返回false
	 * @throws InterruptedException
	 */
	public abstract boolean connect() throws InterruptedException;

	/**
	 * 断开Modem连接
	 */
	public abstract void disconnect();

	/**
	 * 发送Modem命令
	 * 
	 * @param strModemCmd
	 *            Modem命令字符串
	 * @param iDelay
	 *            读取Modem命令返回值的延时时长
	 * @return Modem命令的返回值
	 * @throws InterruptedException
	 * @throws IOException
	 */
	public abstract List<String> sendCommand(String strModemCmd, int iDelay) throws InterruptedException, IOException;

	/**
	 * The first call that names a known vendor fixes the shared driver, and later calls ignore
	 * modemType. An unknown vendor returns null and leaves the choice open for the next call. A
	 * null modemType throws on the first call.
	 */
	public static ModemDriver forModemType(String modemType) {
		if (instance == null) {
			if (modemType.equals(DslConstants.VENDOR_BROADCOM)) {
				instance = SocketModemDriver.getInstance();
			} else if (modemType.equals(DslConstants.VENDOR_CONEXANT)) {
				instance = ModemSession.getInstance();
			}
		}
		return ModemDriver.instance;
	}
}
