// Stands in for Couchbase Lite 1.x's util.Log: logging by tag, on top of android.util.Log,
// with per-tag levels turned on by enableLogging.
package com.couchbase.lite.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Log {
    private static final Map<String, Integer> ENABLED = new ConcurrentHashMap<>();

    private Log() {
    }

    /** Logs messages of the tag from the level (android.util.Log's numbers) up. */
    public static void enableLogging(String tag, int level) {
        ENABLED.put(tag, level);
    }

    public static boolean isLoggingEnabled(String tag, int level) {
        Integer enabled = ENABLED.get(tag);
        return (enabled != null && level >= enabled) || level >= android.util.Log.WARN;
    }

    public static void v(String tag, String msg) {
        if (isLoggingEnabled(tag, android.util.Log.VERBOSE)) android.util.Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (isLoggingEnabled(tag, android.util.Log.DEBUG)) android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (isLoggingEnabled(tag, android.util.Log.INFO)) android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }
}
