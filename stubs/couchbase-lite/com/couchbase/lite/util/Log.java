// Stands in for Couchbase Lite 1.x's util.Log: logging by tag on top of android.util.Log; debug
// lines only for the tags turned on with enableLogging.
package com.couchbase.lite.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Log {
    private static final Map<String, Integer> ENABLED = new ConcurrentHashMap<>();

    private Log() {
    }

    /** Logs the tag's messages from the level (android.util.Log's numbers) up. */
    public static void enableLogging(String tag, int level) {
        ENABLED.put(tag, level);
    }

    public static void d(String tag, String msg) {
        Integer level = ENABLED.get(tag);
        if (level != null && level <= android.util.Log.DEBUG) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }
}
