/*
 * Wraps android.text.format.Time as a day-only value with zero-based months, so January is 0 and
 * December 11, as nextDate assumes. Equality, hashing and ordering all go through toUTCMillis.
 * Despite its name, that method converts in the Time's default zone, giving the millis of local
 * midnight of that day.
 */
package com.belvomex.hubapp.calendar;

import android.text.format.Time;

import java.util.Calendar;

/*
 Represents a Date, without the need to specify Calendar structure
 */
public class CalendarDate implements Comparable<CalendarDate>{
    private Time time = new Time();
    public CalendarDate(int year, int month, int day) {
        time.set(day, month, year);
    }
    /**
     * Takes year, month and day as seen in the default zone, not UTC.
     */
    public static CalendarDate fromUTCMillis(long millis) {
        Time time = new Time();
        time.set(millis);
        return new CalendarDate(time.year, time.month, time.monthDay);
    }
    public int getYear() {
        return time.year;
    }
    public int getMonth() {
        return time.month;
    }
    public int getDay() {
        return time.monthDay;
    }
    public long toUTCMillis() {
        return time.toMillis(false);
    }
    /**
     * Rolls the day, then the month, then the year: the last day of December gives January 1 of
     * the next year.
     */
    public CalendarDate nextDate() {
        if (time.monthDay < time.getActualMaximum(Time.MONTH_DAY)) {
            return new CalendarDate(time.year, time.month, time.monthDay + 1);
        } else if (time.month < 11) {
            return new CalendarDate(time.year, time.month + 1, 1);
        }
        return new CalendarDate(time.year + 1, Calendar.JANUARY, 1);
    }
    public boolean isBefore(CalendarDate date) {
        return compareTo(date) < 0;
    }
    public boolean isAfter(CalendarDate date) {
        return compareTo(date) > 0;
    }
    @Override
    public boolean equals(Object o) {
        if (o instanceof CalendarDate) {
            CalendarDate other = (CalendarDate) o;
            return other.toUTCMillis() == toUTCMillis();
        }
        return false;
    }
    @Override
    public int hashCode() {
        return Long.valueOf(toUTCMillis()).hashCode();
    }
    @Override
    public String toString() {
        return time.toString();
    }
    @Override
    public int compareTo(CalendarDate calendarDate) {

        return Long.valueOf(toUTCMillis()).compareTo(calendarDate.toUTCMillis());

    }
}
