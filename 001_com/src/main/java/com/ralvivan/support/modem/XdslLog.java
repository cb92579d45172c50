/*
 * Offers static level-specific wrappers over android.util.Log. Each one prepends the current
 * Date's text to the message, with no separator, and logs only when the flag set at class load is
 * on.
 */
package com.ralvivan.support.modem;

import android.util.Log;

import java.util.Date;

public class XdslLog {

    /**
     * Written only by the static initializer, once, when the class loads.
     */
    private static boolean enabled = false;

    static {
        // Logging is on only when this class carries the name "LogXdslBase"
        enabled = ("LogXdslBase".equals(XdslLog.class.getSimpleName()));
    }

    public static void logAssert(String tag, String addinfo) {
        if (enabled)
            Log.println(Log.ASSERT, tag, new Date().toString() + addinfo);
    }

    public static void logError(String tag, String addinfo) {
        if (enabled)
            Log.e(tag, new Date().toString() + addinfo);
    }

    public static void logWarn(String tag, String addinfo) {
        if (enabled)
            Log.w(tag, new Date().toString() + addinfo);
    }

    public static void logInfo(String tag, String addinfo) {
        if (enabled)
            Log.i(tag, new Date().toString() + addinfo);
    }

    public static void logDebug(String tag, String addinfo) {
        if (enabled)
            Log.d(tag, new Date().toString() + addinfo);
    }

    public static void logVerbose(String tag, String addinfo) {
        if (enabled)
            Log.v(tag, new Date().toString() + addinfo);
    }
}
