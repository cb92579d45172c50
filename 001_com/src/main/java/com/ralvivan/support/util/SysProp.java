package com.ralvivan.support.util;

import android.util.Log;

import com.ralvivan.support.command.ShellCommands;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 获取与设置系统级变量
 * 
 */
public class SysProp {
	public SysProp() {
	}

	/**
	 * 获取系统级变量
	 * 
	 * @param strKey
	 *            key值,区分大小写
	 * @return 系统级变量
	 * 
	 */
	public static String getSysProp(String strKey) {

		String strValue = null;
		List<String> shellRet = null;

		if (strKey != null) {
			// The key is single-quoted so shell metacharacters in it stay literal. Only the first
			// output line is returned; a shell that prints nothing gives "", as an unset key does.
			shellRet = ShellExecutor.execute(ShellCommands.GETPROP_CMD + " " + quoteArg(strKey));
			strValue = shellRet.size() > 0 ? shellRet.get(0) : "";
		}
		return strValue;
	}

	/**
	 * 获得当前系统所有的 sys prop 项
	 */
	private static Map<String, String> loadSysProps() {
		Map<String, String> mapSysProp = new HashMap<String, String>();

		List<String> shellRet = null;
		int iListSize = 0;
		String[] strTemp;
		Iterator<String> it = null;

		// 调用getProp
		shellRet = ShellExecutor.execute(ShellCommands.GETPROP_CMD);
		if (shellRet != null && shellRet.size() > 0) {
			for (it = shellRet.iterator(); it.hasNext();) {
				strTemp = it.next().split(":");
				if (strTemp.length > 0) {
					mapSysProp.put(strTemp[0], strTemp[1]);
				}
			}
		}
		return mapSysProp;

	}

	/**
	 * 设置系统变量，限制：key最长31个字符；value最长91个字符
	 * 
	 * @param strKey
	 * @param strValue
	 * 
	 */
	public static void setSysProp(String strKey, String strValue) {
		String strComm;
		if (strKey != null && strValue != null) {
			// An over-length key or value is only logged, and setprop still runs with it.
			if (strKey.length() >= 32) {

				Log.e("setSysProp", "setSysProp 键最长可设置31个字符，当前" + strKey + "长度为" + strKey.length());
			}
			if (strValue.length() >= 92) {

				Log.e("setSysProp", "setSysProp 值最长可设置91个字符，当前" + strValue + "长度为" + strValue.length());
			}

			// Both parts are quoted, so a value containing spaces reaches setprop as one argument.
			strComm = "setprop " + quoteArg(strKey) + " " + quoteArg(strValue);
			ShellExecutor.execute(strComm);
		}
	}

	/**
	 * 将参数用单引号包裹，作为单个shell参数
	 */
	private static String quoteArg(String arg) {
		// For example, a'b becomes 'a'\''b', which the shell reads back as a'b.
		return "'" + arg.replace("'", "'\\''") + "'";
	}

}
