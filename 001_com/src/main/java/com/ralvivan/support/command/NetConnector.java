/*
 * Base for the DHCP, PPPoE and static-IP connectors, each implementing connect and disconnect with
 * a boolean result.
 */
package com.ralvivan.support.command;

public abstract class NetConnector {

	public abstract boolean connect();

	public abstract boolean disconnect();

}
