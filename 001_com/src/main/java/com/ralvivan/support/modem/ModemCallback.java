package com.ralvivan.support.modem;

import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;

/**
 * 与猫交互的接口
 */
public interface ModemCallback {

	/**
	 * 传入服务端监听的消息处理器
	 * 
	 * @param handler
	 */
	void setHandler(Handler handler);

	/**
	 * 初始化与猫的连接
	 * 
	 */
	void connect();

	/**
	 * 查询异步查询请求
	 * 
	 * @param modemQuery
	 * @return
	 */
	public ArrayList<Bundle> query(DslConstants.DataKind modemQuery);

	/**
	 * 释放与猫的连接
	 */
	void disconnect();

	/**
	 * 处理传入的bundle
	 * 
	 * @param bundle
	 * @return
	 */
	Boolean handleBundle(Bundle bundle);

}
