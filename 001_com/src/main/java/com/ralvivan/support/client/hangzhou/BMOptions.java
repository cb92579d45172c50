/*
 * Holds the options of one bandwidth test, fixed at construction. The DHCP constructor sets bridge
 * false with an empty user and password, and the PPPoE one sets it true with the given
 * credentials; the getters only read them back.
 */
package com.ralvivan.support.client.hangzhou;

/**
 * 测速选项： 桥接（PPPoE拨号， 需用户名和密码）或DHCP， 以及测速时长（秒， 6到20）
 */
public class BMOptions {
	private final boolean bridge;
	private final String user;
	private final String pwd;
	private final int timeout;

	/** DHCP */
	public BMOptions(int timeout) {
		this(false, "", "", timeout);
	}

	/** 桥接： PPPoE拨号 */
	public BMOptions(String user, String pwd, int timeout) {
		this(true, user, pwd, timeout);
	}

	private BMOptions(boolean bridge, String user, String pwd, int timeout) {
		this.bridge = bridge;
		this.user = user;
		this.pwd = pwd;
		this.timeout = timeout;
	}

	public boolean isBridge() {
		return bridge;
	}

	public String getUser() {
		return user;
	}

	public String getPwd() {
		return pwd;
	}

	public int getTimeout() {
		return timeout;
	}
}
