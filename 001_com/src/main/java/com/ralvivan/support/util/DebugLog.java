/*
 * Forwards messages to android.util.Log at each priority, prefixed with the current Date's
 * toString() with no separator. Every method writes only while enabled is true.
 */
package com.ralvivan.support.util;

import android.util.Log;

public class DebugLog {
  /**
   * Private and false at start; only code in this class can change it.
   */
  private static boolean enabled = false;
/**
 * 日志记录类

 */

  public static void logAssert(String tag, String msg) {
    if (enabled) {
      Log.println(Log.ASSERT, tag, new java.util.Date().toString() + msg);
    }
  }

  public static void logError(String tag, String msg) {
    if (enabled) {
      Log.e(tag, new java.util.Date().toString() + msg);
    }
  }

  public static void logWarn(String tag, String msg) {
    if (enabled) {
      Log.w(tag, new java.util.Date().toString() + msg);
    }
  }

  public static void logInfo(String tag, String msg) {
    if (enabled) {
      Log.i(tag, new java.util.Date().toString() + msg);
    }
  }

  public static void logDebug(String tag, String msg) {
    if (enabled) {
      Log.d(tag, new java.util.Date().toString() + msg);
    }
  }

  public static void logVerbose(String tag, String msg) {
    if (enabled) {
      Log.v(tag, new java.util.Date().toString() + msg);
    }
  }

}
