/*
 * Holds one network setting as five strings, filled through the full constructor or the setters
 * and read back through the getters. Nothing is parsed or checked, and a field left unset stays
 * null.
 */
package com.ralvivan.support.openapi;

/**
 * 网络配置参数：IP、子网掩码、网关、DNS1、DNS2
 */
public class StNetCfgInfo {
	private String IP = null;
	private String netmask = null;
	private String gateway = null;
	private String DNS1 = null;
	private String DNS2 = null;

	/**
	 * Leaves all five fields null until their setters are called.
	 */
	public StNetCfgInfo() {
	}

	public StNetCfgInfo(String ip, String netmask, String gateway, String dns1, String dns2) {
		this.IP = ip;
		this.netmask = netmask;
		this.gateway = gateway;
		this.DNS1 = dns1;
		this.DNS2 = dns2;
	}

	public String getIP() {
		return IP;
	}

	public void setIP(String ip) {
		this.IP = ip;
	}

	public String getNetmask() {
		return netmask;
	}

	public void setNetmask(String netmask) {
		this.netmask = netmask;
	}

	public String getGateway() {
		return gateway;
	}

	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	public String getDNS1() {
		return DNS1;
	}

	public void setDNS1(String dns1) {
		this.DNS1 = dns1;
	}

	public String getDNS2() {
		return DNS2;
	}

	public void setDNS2(String dns2) {
		this.DNS2 = dns2;
	}
}
