/*
 * Wraps android.util.Log at the verbose through error levels behind the single switch isEnabled().
 * Callers pass the parts of a message as varargs, and the parts are only joined into text when
 * logging is on.
 */
package com.ralvivan.iot.support.util;

import android.util.Log;

import com.ralvivan.iot.support.config.SupportConfig;

/**
 * The IoT modules' log: on in debug builds (SupportConfig.ENABLED). The parts of a message are
 * joined with spaces only when it is on.
 */
public final class DebugLog {
    private DebugLog() {
    }

    public static boolean isEnabled() {
        return SupportConfig.ENABLED;
    }

    public static void verbose(String tag, Object... msg) {
        if (isEnabled()) {
            Log.v(tag, join(msg));
        }
    }

    public static void debug(String tag, Object... msg) {
        if (isEnabled()) {
            Log.d(tag, join(msg));
        }
    }

    public static void info(String tag, Object... msg) {
        if (isEnabled()) {
            Log.i(tag, join(msg));
        }
    }

    public static void warn(String tag, Object... msg) {
        if (isEnabled()) {
            Log.w(tag, join(msg));
        }
    }

    public static void error(String tag, Object... msg) {
        if (isEnabled()) {
            Log.e(tag, join(msg));
        }
    }

    /**
     * Whether to add a separator depends on sb.length(), so empty leading parts add no space but
     * later empty parts do. Null parts print as "null".
     */
    private static String join(Object[] msg) {
        StringBuilder sb = new StringBuilder();
        for (Object o : msg) {
            if (sb.length() != 0) {
                sb.append(' ');
            }
            sb.append(o);
        }
        return sb.toString();
    }
}
