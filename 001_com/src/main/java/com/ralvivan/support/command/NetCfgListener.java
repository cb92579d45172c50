/*
 * Callback contract reporting a network configuration type with an error phase and an error code.
 */
package com.ralvivan.support.command;

import com.ralvivan.support.openapi.StConst;

public interface NetCfgListener {

	public void onConfigChanged(StConst.NET_CFG_TYPE netCfgType, int errorPhase,
			int errorCode);
}
