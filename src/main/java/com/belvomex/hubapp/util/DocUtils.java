/*
 * Reads typed values out of Couchbase Lite document property maps and converts timestamps to and
 * from strings. Every getter falls back to a default or null when the key is missing or holds a
 * value of another type, so callers never cast. Timestamps are always written in one UTC format
 * ending in a literal Z. Parsing tries that format first, then two formats carrying a numeric zone
 * offset, each kept per thread.
 */
package com.belvomex.hubapp.util;

import android.text.TextUtils;

import com.couchbase.lite.SavedRevision;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DocUtils {
    private DocUtils() {
        super();
    }

    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe, so each thread gets its own
     * instance; this one writes whole seconds in UTC followed by a literal Z.
     */
    private static final ThreadLocal<SimpleDateFormat> TIMESTAMP_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            s.setTimeZone(TimeZone.getTimeZone("UTC"));
            return s;
        }
    };

    /**
     * Fallback with milliseconds and a numeric offset such as +0000; when parsing, the offset in
     * the text sets the instant.
     */
    private static final ThreadLocal<SimpleDateFormat> OLD_ANDROID_TIMESTAMP_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            s.setTimeZone(TimeZone.getTimeZone("UTC"));
            return s;
        }
    };

    /**
     * Last fallback: the same offset form without milliseconds.
     */
    private static final ThreadLocal<SimpleDateFormat> LEGACY_ANDROID_TIMESTAMP_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            s.setTimeZone(TimeZone.getTimeZone("UTC"));
            return s;
        }
    };

    public static String nowDateString() {
        return formatDateString(new Date());
    }

    public static String formatDateString(Date date) {
        return TIMESTAMP_FORMAT.get().format(date);
    }

    /**
     * Each failure falls through to the next format, and only the last format's ParseException
     * reaches the caller; a string with milliseconds fails the first pattern at the dot and is
     * read by the second.
     */
    public static Date parseDateString(String timestamp) throws ParseException {
        Date parsedDate;
        try {
            parsedDate = TIMESTAMP_FORMAT.get().parse(timestamp);
        } catch(ParseException pe) {
            try {
                parsedDate = OLD_ANDROID_TIMESTAMP_FORMAT.get().parse(timestamp);
            } catch(ParseException pe2) {
                parsedDate = LEGACY_ANDROID_TIMESTAMP_FORMAT.get().parse(timestamp);
            }
        }
        return parsedDate;
    }

    /**
     * Null, empty or unparseable input gives null instead of an exception, so getDate treats a bad
     * timestamp like a missing one.
     */
    public static Date parseDateStringOrNull(String timestamp) {
        Date parsedDate = null;
        if (timestamp != null && !TextUtils.isEmpty(timestamp)) {
            try {
                parsedDate = parseDateString(timestamp);
            } catch (ParseException e) {
                // suppress exception, return null
            }
        }
        return parsedDate;
    }

    public static boolean getBoolean(SavedRevision revision, String property, boolean defaultValue) {
        return getBoolean(revision.getProperties(), property, defaultValue);
    }

    /**
     * Only a real Boolean counts: a string "true" or the number 1 yields defaultValue.
     */
    public static boolean getBoolean(Map<String, Object> properties, String property,boolean defaultValue) {
        boolean value = defaultValue;
        Object o = properties.get(property);
        if (o instanceof Boolean) value = (boolean)o;
        return value;
    }

    public static String getString(SavedRevision revision, String property) {
        return getString(revision.getProperties(), property, null);
    }

    public static String getString(SavedRevision revision, String property, String defaultValue) {
        return getString(revision.getProperties(), property, defaultValue);
    }

    public static String getString(Map<String, Object> properties, String property) {
        return getString(properties, property, null);
    }

    public static String getString(Map<String, Object> properties, String property, String defaultValue) {
        String string = defaultValue;
        Object o = properties.get(property);
        if (o instanceof String) {
            string = (String)o;
        }
        return string;
    }

    /**
     * Any Number is accepted and narrowed with intValue, so a stored 3.9 comes back as 3.
     */
    public static Integer getInteger(Map<String, Object> properties, String property, Integer defaultValue) {
        Integer i = defaultValue;
        Object o = properties.get(property);
        if (o instanceof Number) {
            i = ((Number)o).intValue();
        }
        return i;
    }

    public static Integer getInteger(SavedRevision revision, String property, Integer defaultValue) {
        return getInteger(revision.getProperties(), property, defaultValue);
    }

    /**
     * Any Number is accepted, so a stored integer 5 comes back as 5.0.
     */
    public static Double getDouble(Map<String, Object> properties, String property, Double defaultValue) {
        Double d = defaultValue;
        Object o = properties.get(property);
        if (o instanceof Number) {
            d = ((Number)o).doubleValue();
        }
        return d;
    }

    public static List<?> getList(SavedRevision revision, String property) {
        return getList(revision.getProperties(), property);
    }

    /**
     * Gives null, not an empty list, when the property is absent or holds something other than a
     * List.
     */
    public static List<?> getList(Map<String, Object> properties, String property) {
        List<?> lst = null;
        Object o = properties.get(property);
        if (o instanceof List) lst = (List<?>)o;
        return lst;
    }

    public static Date getDate(SavedRevision revision, String property) {
        return getDate(revision.getProperties(), property);
    }

    /**
     * Null when the property is missing, is not a string, or matches none of the three accepted
     * formats.
     */
    public static Date getDate(Map<String, Object> properties, String property) {
        return parseDateStringOrNull(getString(properties, property, null));
    }

    public static boolean isDeleted(Map<String, Object> properties) {
        return getBoolean(properties, "isDeleted", false);
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a null type matches documents whose type
     * property is missing or not a string.
     */
    public static boolean hasType(Map<String, Object> properties, String type) {
        return TextUtils.equals(getString(properties, "type", null), type);
    }
}
