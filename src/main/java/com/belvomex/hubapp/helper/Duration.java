package com.belvomex.hubapp.helper;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An RFC 2445 duration, as the calendar provider stores it in Events.DURATION for repeating
 * events: "P1D", "PT1H", "P1DT2H30M", "P2W", "-PT15M". The reverse of
 * DurationHelper.getRFC2445Duration.
 */
public class Duration {

    private static final Pattern FORMAT = Pattern.compile(
            "([+-]?)P(?:(\\d+)W)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?");

    private int mSign = 1;
    private int mWeeks;
    private int mDays;
    private int mHours;
    private int mMinutes;
    private int mSeconds;

    /**
     * Null or empty input is a zero duration. Anything else that isn't a duration throws
     * IllegalArgumentException.
     */
    public void parse(String duration) {
        mSign = 1;
        mWeeks = mDays = mHours = mMinutes = mSeconds = 0;
        if (duration == null || duration.trim().isEmpty()) {
            return;
        }

        Matcher m = FORMAT.matcher(duration.trim().toUpperCase());
        if (!m.matches() || duration.trim().toUpperCase().endsWith("T")) {
            throw new IllegalArgumentException("bad duration " + duration);
        }
        mSign = "-".equals(m.group(1)) ? -1 : 1;
        mWeeks = toInt(m.group(2));
        mDays = toInt(m.group(3));
        mHours = toInt(m.group(4));
        mMinutes = toInt(m.group(5));
        mSeconds = toInt(m.group(6));
    }

    private static int toInt(String s) {
        return s == null ? 0 : Integer.parseInt(s);
    }

    /**
     * Adds the duration to a time in milliseconds; a day is 24 hours, as in
     * DurationHelper.getRFC2445Duration, so an all-day "P1D" from a UTC midnight ends at the next
     * one.
     */
    public long addTo(long millis) {
        long days = mWeeks * 7L + mDays;
        long seconds = ((days * 24 + mHours) * 60 + mMinutes) * 60 + mSeconds;
        return millis + mSign * TimeUnit.SECONDS.toMillis(seconds);
    }
}
