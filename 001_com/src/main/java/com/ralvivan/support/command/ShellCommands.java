/*
 * Shell commands, proc paths, system property names, preference keys and state codes shared by the
 * connectors and the support code.
 */
package com.ralvivan.support.command;

public class ShellCommands {

	/**
	 * cmd
	 */
	public static String DC_POWER_ON_CMD = "echo on > /proc/subboard_dc_ctl";
	/**
	 * These power commands write on or off into proc control files, so they take effect only when
	 * the shell can write those files.
	 */
	public static String DC_POWER_OFF_CMD = "echo off > /proc/subboard_dc_ctl";
	public static String MODEM_POWER_ON_CMD = "echo on > /proc/subboard_modem_ctl";
	public static String MODEM_POWER_OFF_CMD = "echo off > /proc/subboard_modem_ctl";
	public static String GPIO122_ON_CMD = "echo on > /proc/gpio122_ctl";
	public static String GPIO122_OFF_CMD = "echo off > /proc/gpio122_ctl";
	public static String START_OPENLAN_CMD = "start openlan";
	public static String START_CLOSELAN_CMD = "start closelan";
	public static String START_DHCP_CMD = "start dhcpcd-eth";
	public static String AIM_INFO_PATH = "/data/data/com.android.providers.telephony/aimInfo";
	public static String PPP0_STATE_CMD = "cat /sys/class/net/ppp0/operstate";
	public static String START_PPPOE_CMD = "start pppd_aim_pppoe";
	public static String STOP_PPPOE_CMD = "stop pppd_aim_pppoe";
	/**
	 * Link-state codes that PppoeConnector matches against ProductSupport.getLinkState while
	 * dialing: 1 is up, 2 is connecting, 3 is failed.
	 */
	public static final int PPP_STATE_UP = 0x1;
	public static final int PPP_STATE_CONNECTING = 0x2;
	public static final int PPP_STATE_FAILED = 0x3;
	public static String GETPROP_CMD = "getprop";
	public static String SETPROP_CMD = "setprop";
	public static String DNS1_PROP = "net.dns1";
	public static String ADD_DEFAULT_ROUTE_CMD = "busybox route add default";
	/**
	 * action
	 */
	public static final String ACTION_SYSTEM_AWAKED = "Action_Senter_Broadcast_System_Awaked";

	/**
	 * A second set of link codes, 1 to 4, separate from the PPP codes above even though the first
	 * three share their values.
	 */
	public final static int LINK_DOWN = 1;
	public final static int LINK_UP = 2;
	public final static int LINK_ERROR = 3;

	public final static int LINK_UNKNOWN = 4;

	/**
	 * app
	 */
	public static final String NC_IP_PROP = "net.nc.ip";

	public static final String NC_SUBMASK_PROP = "net.nc.submask";

	public static final String NC_GATEWAY_PROP = "net.nc.gateway";

	public static final String NC_DNS1_PROP = "net.nc.dns1";

	public static final String NC_DNS2_PROP = "net.nc.dns2";

	public static String KEY_ETH0_IP = "key_eth0_ip";

	public static String KEY_ETH0_NETMASK = "key_eth0_netmask";

	public static String KEY_ETH0_GATEWAY = "key_eth0_gateway";

	public static String KEY_ETH0_DNS1 = "key_eth0_dns1";

	public static String KEY_ETH0_DNS2 = "key_eth0_dns2";

	/**
	 * Mutable static shared by every user of this class; it starts at 1.
	 */
	public static int currentMode = 1;
}
