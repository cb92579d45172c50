/*
 * Static front end to a single SharedPreferences file. init stores the Context and file name that
 * every other method shares, and setMode changes the open mode for later calls. Keys are string
 * resource ids resolved through context.getString. Until a successful init, puts return false and
 * gets return their defaults. Each call fetches the preferences again, and puts use commit.
 */
package com.ralvivan.support.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefs
{
	/**
	 * Kept in a static field, so the given Context stays referenced until init replaces it.
	 */
	static Context context = null;
	static String prefName;
	static int mode = Context.MODE_PRIVATE;
	
	private static boolean isBlank(String text)
	{
	   // Null, "" and whitespace-only names all count as blank.
	   return text == null || "".equals(text.trim()) ;
	}
	
	/**
	 * 调用此方法，之后SharedPrafences操作将与参数文件关联
	 * @param ctx
	 * @param fileName
	 */
	public static boolean init(Context ctx, String fileName)
	{
		// A failed init leaves the earlier context and name in place, so an earlier successful
		// init stays in effect.
		if (ctx == null || isBlank(fileName))
		{
			return false;
		}
		context = ctx;
		prefName = fileName;
		
		return true;
	}
	
	/**
	 * The context given to the last successful init (the IoT Honeywell scanner reads its settings
	 * through it); null before.
	 */
	public static Context getContext()
	{
		return context;
	}
	
	/**
	 * 设置SharedPreferences的打开模式，默认为： Context.MODE_PRIVATE
	 * @param newMode
	 */
	public static void setMode(int newMode)
	{
		// Not checked, and used only by later getSharedPreferences calls.
		mode = newMode;
	}
	
	/**
	 * 保存一个布尔值
	 * @param keyResId
	 * @param value
	 */
	public static boolean putBoolean(int keyResId, boolean value)
	{
		if (context == null || isBlank(prefName))
		{
			return false;
		}		
		SharedPreferences prefs = context.getSharedPreferences(prefName, mode);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(context.getString(keyResId), value);

		// commit writes synchronously on the calling thread and returns whether the write
		// succeeded.
		return editor.commit();
	}
	
	/**
	 * 保存一个整型值
	 * @param keyResId
	 * @param value
	 */
	public static boolean putInt(int keyResId, int value)
	{
		if (context == null || isBlank(prefName))
		{
			return false;
		}
		SharedPreferences prefs = context.getSharedPreferences(prefName, mode);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(context.getString(keyResId), value);

		return editor.commit();
	}
	
	/**
	 * 保存一个浮点型数值
	 * @param keyResId
	 * @param value
	 */
	public static boolean putFloat(int keyResId, float value)
	{
		if (context == null || isBlank(prefName))
		{
			return false;
		}
		SharedPreferences prefs = context.getSharedPreferences(prefName, mode);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat(context.getString(keyResId), value);

		return editor.commit();
	}
	
	/**
	 * 保存一个字符串
	 * @param keyResId
	 * @param value
	 */
	public static boolean putString(int keyResId, String value)
	{
		if (context == null || isBlank(prefName))
		{
			return false;
		}
		SharedPreferences prefs = context.getSharedPreferences(prefName, mode);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(context.getString(keyResId), value);
		
		return editor.commit();
	}
	
	/**
	 * 读取一个布尔类型的数值
	 * @param keyResId
	 */
	public static boolean getBoolean(int keyResId)
	{	
		if (context == null || isBlank(prefName))
		{
			// The default is fixed at false, so a stored false cannot be told apart from a missing
			// key.
			return false;
		}
		SharedPreferences prefs = context.getSharedPreferences(prefName, mode);
        // The key is looked up with getString, so an unknown resource id throws
        // Resources.NotFoundException.
        return prefs.getBoolean(context.getString(keyResId), false);
	}
	
	/**
	 * 读取一个整型数值
	 * @param keyResId
	 * @param defaultInt
	 */
	public static int getInt(int keyResId, int defaultInt)
	{
		if (context == null || isBlank(prefName))
		{
			return defaultInt;
		}
		SharedPreferences prefs = context.getSharedPreferences(prefName, mode);
		return prefs.getInt(context.getString(keyResId), defaultInt);
	}
	
	/**
	 * 读取一个浮点类型的数值
	 * @param keyResId
	 * @param defaultFloat
	 */
	public static float getFloat(int keyResId, int defaultFloat)
	{
		// The default is an int and is converted, so getFloat(id, 3) returns 3.0f when the key is
		// missing. A fractional default cannot be passed.
		if (context == null || isBlank(prefName))
		{
			return (float)defaultFloat;
		}
		SharedPreferences prefs = context.getSharedPreferences(prefName, mode);
        return  prefs.getFloat(context.getString(keyResId), (float)defaultFloat);
                
	}
	
	/**
	 * 读取一个字符串，默认值取自字符串资源
	 * @param keyResId
	 * @param defaultValueResId
	 */
	public static String getStringRes(int keyResId, int defaultValueResId)
	{
		// Before init, getResString returns null and getString returns that null as the default.
		return getString(keyResId, getResString(defaultValueResId));
	}
	
	/**
	 * 读取字符串
	 * @param keyResId
	 * @param defaultString
	 */
	public static String getString(int keyResId, String defaultString)
	{
		if (context == null || isBlank(prefName))
		{
			return defaultString;
		}
		SharedPreferences prefs = context.getSharedPreferences(prefName, mode);
        return prefs.getString(context.getString(keyResId), defaultString);
	}
	
	/**
	 * 根据资源id获取资源
	 * @param keyStringResId
	 */
	public static String getResString(int keyStringResId)
	{
		// Null before init; after init, this is the resource string for the id.
		if (context == null)
			return null;
		return context.getString(keyStringResId);
	}

}
