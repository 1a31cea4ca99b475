/*
 * Expands a recurring event into concrete start and end instances inside a time window.
 * getInstances asks getFirstInstanceTime for a starting instance, which is either the event's own
 * start or a point reached by jumping whole intervals toward the window. It then repeatedly calls
 * getNextInstance, which steps by the daily, weekly, monthly or yearly rule and skips excluded
 * starts. Each end comes from getInstanceEndDate, so wall-clock length survives offset changes.
 * Calendar arithmetic runs in UTC for all-day events, otherwise in the rule's zone, otherwise in
 * the default zone.
 */
package com.belvomex.hubapp.shared;

import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class SharedCalendarHelper {
    private static final String TAG = "SharedCalendarHelper";

    /**
     * Private, so the class is only used through its static methods.
     */
    private SharedCalendarHelper() {}

    /**
     * Returns null for null input or an unparseable string; a parse failure is logged, not thrown.
     */
    public static Date parseRRuleUntil(String until) {
        Date date = null;
        if (until != null) {
            SimpleDateFormat fmt;

            // An 8-character value such as a bare year-month-day is read as a date with no zone
            // set, so it parses in the default zone; every other length is read as a UTC timestamp
            // ending in 'Z'.
            if (until.length() == 8) {
                fmt = new SimpleDateFormat("yyyyMMdd", Locale.US);
            } else {
                fmt = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
                fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            }

            try {
                date = fmt.parse(until);
            } catch (ParseException ex) {
                Log.e(TAG, "Couldn't parse " + until, ex);
            }
        }
        return date;
    }

    /**
     * Returns instances in ascending start order. An instance is kept when its end is not before
     * from and its start is not after to or rruleUntil; all three bounds are inclusive. exceptions
     * holds excluded start times in epoch milliseconds and must not be null.
     */
    public static List<InstanceTime> getInstances(Date startDate, Date endDate, String rruleTimeZone, EventRecurrence recurrence, Date rruleUntil, Set<Long> exceptions, Date from, Date to, boolean allDay) {
        List<InstanceTime> instances = new ArrayList();
        // find first instance
        InstanceTime instanceTime = getFirstInstanceTime(startDate, endDate, rruleTimeZone, recurrence, from, to, allDay);
        // Stops at the first instance starting after the window or after the until date. It also
        // stops when getNextInstance returns null, for example for an unsupported frequency.
        while (instanceTime != null && !instanceTime.getStart().after(to) && (rruleUntil == null || !instanceTime.getStart().after(rruleUntil))) {
            // skip over past instances or exceptions. We check some conditions twice,
            // but that makes this easier to follow.
            if (instanceTime.getEnd().before(from) || exceptions.contains(instanceTime.getStart().getTime())) {
                ;
            } else {
                // Only the first instance can reach this point as an exception, because
                // getNextInstance already skips excluded starts.
                instances.add(instanceTime);
            }
            // find next instance
            instanceTime = getNextInstance(startDate, endDate, instanceTime.getStart(), rruleTimeZone, recurrence, rruleUntil, exceptions, allDay);
        }
        return instances;
    }

    /**
     * A start after to yields null, so the result is empty. A start inside the window is used as
     * is. Only a start before from triggers a frequency-specific jump forward.
     */
    private static InstanceTime getFirstInstanceTime(Date startDate, Date endDate, String rruleTimeZone, EventRecurrence recurrence, Date from, Date to, boolean allDay) {
        if (startDate.getTime() > to.getTime()) {
            // start time after range
            return null;
        } else if (startDate.getTime() >= from.getTime()) {
            // start time in range
            return new InstanceTime(startDate, endDate);
        }
        if (recurrence.freq == EventRecurrence.DAILY) {
            return getFirstDailyInstanceTime(startDate, endDate, rruleTimeZone, recurrence, from, allDay);
        } else if (recurrence.freq == EventRecurrence.WEEKLY) {
            return getFirstWeeklyInstanceTime(startDate, endDate, rruleTimeZone, recurrence, from, allDay);
        } else if (recurrence.freq == EventRecurrence.MONTHLY) {
            return getFirstMonthlyInstanceTime(startDate, endDate, rruleTimeZone, recurrence, from, allDay);
        } else if (recurrence.freq == EventRecurrence.YEARLY) {
            return getFirstYearlyInstanceTime(startDate, endDate, rruleTimeZone, recurrence, from, allDay);
        }

        // Unknown frequencies fall back to the original start.
        return new InstanceTime(startDate, endDate);
    }

    /**
     * The jump stops one interval short of the last whole interval before from, so the landing
     * stays before the window and getInstances steps forward from there.
     */
    private static InstanceTime getFirstDailyInstanceTime(Date startDate, Date endDate, String rruleTimeZone, EventRecurrence recurrence, Date from, boolean allDay) {
        // If the start time isn't before the range find the first one that is.
        // First find number of intervals between original start time and then
        // jump ahead the fastest we can (by inteval multiples) and stay within range.
        long diff = from.getTime() - startDate.getTime();
        int interval = Math.max(recurrence.interval, 1);
        // Example: interval 2 and from 10 days after the start gives 10/2 - 1 = 4 intervals, so
        // daysAgo is 8 and the landing is 8 days after the start. A gap under two intervals gives
        // 0 and no jump.
        long intervalsAgo = Math.max(0, (diff / TimeUnit.DAYS.toMillis(interval)) - 1);
        long daysAgo = intervalsAgo * interval;
        InstanceTime time;
        if (daysAgo == 0) {
            // interval too big to jump ahead
            time = new InstanceTime(startDate, endDate);
        } else {
            // Adding calendar days in the event's zone keeps the local time of day across offset
            // changes, which adding raw milliseconds would not.
            Calendar c = Calendar.getInstance();
            if (allDay) {
                c.setTimeZone(TimeZone.getTimeZone("UTC"));
            } else if (rruleTimeZone != null) {
                c.setTimeZone(TimeZone.getTimeZone(rruleTimeZone));
            }
            c.setTime(startDate);
            // make sure we don't overflow!
            c.add(Calendar.DATE, (int) Math.min(daysAgo, Integer.MAX_VALUE));
            // The end is recomputed for the moved start instead of reusing endDate.
            time = new InstanceTime(c.getTime(), getInstanceEndDate(startDate, endDate, c.getTime(), rruleTimeZone));
        }
        return time;
    }

    private static InstanceTime getFirstWeeklyInstanceTime(Date startDate, Date endDate, String rruleTimeZone, EventRecurrence recurrence, Date from, boolean allDay) {
        // The distance is measured from the first weekly occurrence strictly after the start, so
        // with by-day rules the jump keeps landing on a listed weekday.
        Date instanceDate = getNextWeeklyInstance(startDate, rruleTimeZone, recurrence, allDay);
        // If the start time isn't before the range find the first one that is.
        // First find number of intervals between original start time and then
        // jump ahead the fastest we can (by inteval multiples) and stay within range.
        long diff = from.getTime() - instanceDate.getTime();
        int interval = (recurrence.interval > 0) ? recurrence.interval : 1;
        // The divisor is interval weeks in milliseconds. Example: interval 1 and from 30 days away
        // gives 30/7 - 1 = 3 weeks.
        long intervalsAgo = Math.max(0, (diff / TimeUnit.DAYS.toMillis(interval * 7)) - 1);
        long weeksAgo = intervalsAgo * interval;
        // When no jump is possible the original start is returned, not the computed next weekly
        // occurrence.
        if (weeksAgo == 0) {
            // interval too big to jump ahead
            return new InstanceTime(startDate, endDate);
        }

        Calendar c = Calendar.getInstance();
        if (allDay) {
            c.setTimeZone(TimeZone.getTimeZone("UTC"));
        } else if (rruleTimeZone != null) {
            c.setTimeZone(TimeZone.getTimeZone(rruleTimeZone));
        }
        c.setTime(instanceDate);
        // make sure we don't overflow!
        c.add(Calendar.WEEK_OF_YEAR, (int) Math.min(weeksAgo, Integer.MAX_VALUE));
        return new InstanceTime(c.getTime(), getInstanceEndDate(startDate, endDate, c.getTime(), rruleTimeZone));
    }

    private static InstanceTime getFirstMonthlyInstanceTime(Date startDate, Date endDate, String rruleTimeZone, EventRecurrence recurrence, Date from, boolean allDay) {
        // Only intervals that divide 12 (1, 2, 3, 4, 6, 12) allow the jump, because adding whole
        // years then keeps the month on the interval's cycle.
        int interval = Math.max(1, recurrence.interval);
        // getFirstInstanceTime has already established that the recurrence start time isn't in the range.
        // Let's figure out how much we can advance it, based on our current knowledge, and see
        // if it's in the range.
        if (12 % interval != 0) {
            // advancing past years because we aren't on a year boundary
            return new InstanceTime(startDate, endDate);
        }
        // If the start time isn't before the range find the first one that is.
        // First find number of intervals between original start time and then
        // jump ahead the fastest we can (by inteval multiples) and stay within range.
        long diff = from.getTime() - startDate.getTime();
        // Dividing by 366 days never overcounts, since no year is longer. Example: from 800 days
        // after the start gives 2 years, and adding 2 years moves at most 731 days.
        long yearsAgo = diff / TimeUnit.DAYS.toMillis(366);
        if (yearsAgo <= 0) {
            // interval too big to jump ahead
            return new InstanceTime(startDate, endDate);
        }

        Calendar c = Calendar.getInstance();
        if (allDay) {
            c.setTimeZone(TimeZone.getTimeZone("UTC"));
        } else if (rruleTimeZone != null) {
            c.setTimeZone(TimeZone.getTimeZone(rruleTimeZone));
        }
        c.setTime(startDate);
        // make sure we don't overflow!
        c.add(Calendar.YEAR, (int) Math.min(yearsAgo, Integer.MAX_VALUE));
        // With by-day rules the landed date keeps the original day of month rather than the rule's
        // weekday.
        if (recurrence.bydayCount > 0) {
            // Step back one interval so the next step computes the weekday within the landing month.
            c.add(Calendar.MONTH, -interval);
        }
        // Unlike the daily, weekly and yearly jumps, no extra interval is held back here.
        return new InstanceTime(c.getTime(), getInstanceEndDate(startDate, endDate, c.getTime(), rruleTimeZone));
    }

    private static InstanceTime getFirstYearlyInstanceTime(Date startDate, Date endDate, String rruleTimeZone, EventRecurrence recurrence, Date from, boolean allDay) {
        // If the start time isn't before the range find the first one that is.
        // First find number of intervals between original start time and then
        // jump ahead the fastest we can (by inteval multiples) and stay within range.
        long diff = from.getTime() - startDate.getTime();
        int interval = Math.max(recurrence.interval, 1);
        // Example: interval 1 and from 1000 days away gives 1000/366 - 1 = 1 year to add.
        long intervalsAgo = Math.max(0, (diff / TimeUnit.DAYS.toMillis(interval * 366)) - 1);
        long yearsAgo = intervalsAgo * interval;

        InstanceTime time;
        if (yearsAgo == 0) {
            // interval too big to jump ahead
            time = new InstanceTime(startDate, endDate);
        } else {
            Calendar c = Calendar.getInstance();
            if (allDay) {
                c.setTimeZone(TimeZone.getTimeZone("UTC"));
            } else if (rruleTimeZone != null) {
                c.setTimeZone(TimeZone.getTimeZone(rruleTimeZone));
            }
            c.setTime(startDate);
            // make sure we don't overflow!
            c.add(Calendar.YEAR, (int) Math.min(yearsAgo, Integer.MAX_VALUE));
            time = new InstanceTime(c.getTime(), getInstanceEndDate(startDate, endDate, c.getTime(), rruleTimeZone));
        }
        return time;
    }

    /**
     * Returns the first rule-generated start after tempDate that is not in exceptions, paired with
     * its derived end. Returns null when the frequency is unsupported, when no date is produced,
     * or when the date falls after rruleUntil.
     */
    public static InstanceTime getNextInstance(Date startDate, Date endDate, Date tempDate, String rruleTimeZone, EventRecurrence recurrence, Date rruleUntil, Set<Long> exceptions, boolean allDay) {
        InstanceTime next = null;
        Date instanceDate = tempDate;
        // Each pass advances from the previous candidate, so several consecutive excluded dates
        // are all passed over.
        do {
            if (recurrence.freq == EventRecurrence.DAILY) {
                instanceDate = getNextDailyInstance(instanceDate, rruleTimeZone, recurrence, allDay);
            } else if (recurrence.freq == EventRecurrence.WEEKLY) {
                instanceDate = getNextWeeklyInstance(instanceDate, rruleTimeZone, recurrence, allDay);
            } else if (recurrence.freq == EventRecurrence.MONTHLY) {
                instanceDate = getNextMonthlyInstance(instanceDate, rruleTimeZone, recurrence, allDay);
            } else if (recurrence.freq == EventRecurrence.YEARLY) {
                instanceDate = getNextYearlyInstance(instanceDate, rruleTimeZone, recurrence, allDay);
            } else {
                // Unsupported frequencies return null here, before the until check.
                return next;
            }
        } while (instanceDate != null && exceptions.contains(instanceDate.getTime()));
        // A start exactly equal to rruleUntil is kept, because only a strictly later until-date
        // check rejects it.
        if (!(instanceDate == null || (rruleUntil != null && rruleUntil.before(instanceDate)))) {
            next = new InstanceTime(instanceDate, getInstanceEndDate(startDate, endDate, instanceDate, rruleTimeZone));
        }
        return next;
    }

    /**
     * Keeps the original event's wall-clock duration rather than its elapsed milliseconds.
     * Example: an original running 23 real hours from 10:00 to 10:00 the next day across a
     * one-hour forward shift gives offset difference +1h and a wall length of 24h. If the instance
     * spans no shift, its end is then start plus 24h.
     */
    public static Date getInstanceEndDate(Date originalStart, Date originalEnd, Date instanceStart, String timeZoneId) {
        TimeZone timeZone;
        if (timeZoneId != null) {
            timeZone = TimeZone.getTimeZone(timeZoneId);
        } else {
            timeZone = TimeZone.getDefault();
        }
        // Positive when the original end is at a later UTC offset than its start; adding it turns
        // elapsed time into wall-clock length.
        int originalOffset = timeZone.getOffset(originalEnd.getTime()) - timeZone.getOffset(originalStart.getTime());
        long tmpEnd = originalEnd.getTime() - originalStart.getTime();
        tmpEnd += originalOffset;
        // Subtracting the offset change over the new span turns the wall-clock length back into
        // elapsed milliseconds for this instance.
        long newOffset = timeZone.getOffset(instanceStart.getTime() + tmpEnd) - timeZone.getOffset(instanceStart.getTime());
        tmpEnd -= newOffset;
        return new Date(instanceStart.getTime() + tmpEnd);
    }

    /**
     * An interval of 0 or below is treated as 1.
     */
    private static Date getNextDailyInstance(Date time, String timeZoneId, EventRecurrence recurrence, boolean allDay) {
        Calendar c = Calendar.getInstance();
        if (allDay) {
            c.setTimeZone(TimeZone.getTimeZone("UTC"));
        } else if (timeZoneId != null) {
            c.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        }
        c.setTime(time);
        int interval = (recurrence.interval > 0) ? recurrence.interval : 1;
        c.add(Calendar.DATE, interval);
        return c.getTime();
    }

    /**
     * Without by-day entries this simply adds interval weeks. With them, it returns the earliest
     * listed weekday strictly after time.
     */
    private static Date getNextWeeklyInstance(Date time, String timeZoneId, EventRecurrence recurrence, boolean allDay) {
        int interval = (recurrence.interval > 0) ? recurrence.interval : 1;
        Date nextDate = null;
        Calendar c = Calendar.getInstance();
        if (allDay) {
            c.setTimeZone(TimeZone.getTimeZone("UTC"));
        } else if (timeZoneId != null) {
            c.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        }
        c.setTime(time);
        if (recurrence.bydayCount > 0) {
            do {
                for (int i = 0; i < recurrence.bydayCount; i++) {
                    int day = EventRecurrence.day2CalendarDay(recurrence.byday[i]);
                    // Setting DAY_OF_WEEK moves within the Calendar's current week, whose first
                    // day comes from the Calendar's locale. It keeps the time of day.
                    c.set(Calendar.DAY_OF_WEEK, day);
                    if (c.getTime().after(time)) {
                        if (nextDate == null || c.getTime().before(nextDate)) {
                            nextDate = c.getTime();
                        }
                    }
                }
                // If no listed weekday lies after time in this week, the search moves interval
                // weeks on. Example: time on a Friday with MO and FR every 2 weeks yields the
                // Monday of the week two weeks later.
                c.add(Calendar.WEEK_OF_YEAR, interval);
            } while (nextDate == null);
        } else {
            c.add(Calendar.WEEK_OF_YEAR, interval);
            nextDate = c.getTime();
        }
        return nextDate;
    }

    /**
     * Handles three shapes: the last day of the month when the first by-month-day is -1, the same
     * day of month when there are no by-day entries, or the nth or last weekday given by the first
     * by-day entry only.
     */
    private static Date getNextMonthlyInstance(Date time, String timeZoneId, EventRecurrence recurrence, boolean allDay) {
        Date nextDate = null;
        Calendar c = Calendar.getInstance();
        if (allDay) {
            c.setTimeZone(TimeZone.getTimeZone("UTC"));
        } else if (timeZoneId != null) {
            c.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        }
        c.setTime(time);
        int interval;
        if (recurrence.bymonthdayCount > 0 && recurrence.bymonthday[0] == -1) {
            interval = recurrence.interval > 0 ? recurrence.interval : 1;
            c.add(Calendar.MONTH, interval);
            // Adding months clamps an overlong day, so the day is then reset to the month's last
            // day. Example: the 28th of a 28-day month moves to the 31st of a 31-day month.
            c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
            return c.getTime();
        } else if (recurrence.bydayCount <= 0) {
            // The original day is captured before adding months, because the add clamps it.
            int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
            do {
                interval = recurrence.interval > 0 ? recurrence.interval : 1;
                c.add(Calendar.MONTH, interval);
            } while (c.getActualMaximum(Calendar.DAY_OF_MONTH) < dayOfMonth);
            c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            return c.getTime();
        } else {
            int i;
            int target;
            int day;
            Calendar c2 = (Calendar) c.clone();
            int dow = EventRecurrence.day2CalendarDay(recurrence.byday[0]);
            // For the nth weekday, a month holding fewer than n of that weekday is skipped and
            // another interval is added.
            if (recurrence.bydayNum[0] > 0) {
                while (true) {
                    interval = recurrence.interval > 0 ? recurrence.interval : 1;
                    c2.add(Calendar.MONTH, interval);
                    // count matching weekdays within this month only
                    int count = 0;
                    // Days are counted from the 1st. Example: for the second Tuesday, the second
                    // day whose weekday is Tuesday is returned.
                    for (i = 1; i <= c2.getActualMaximum(Calendar.DAY_OF_MONTH); i++) {
                        c2.set(Calendar.DAY_OF_MONTH, i);
                        if (c2.get(Calendar.DAY_OF_WEEK) == dow) {
                            count++;
                            if (count == recurrence.bydayNum[0]) {
                                nextDate = c2.getTime();
                                return nextDate;
                            }
                        }
                    }
                }
            } else if (recurrence.bydayNum[0] == -1) {
                // For the last weekday, the month is scanned backwards from its last day. Every
                // month has at least 28 days, so each weekday appears.
                interval = recurrence.interval > 0 ? recurrence.interval : 1;
                c2.add(Calendar.MONTH, interval);
                target = dow;
                for (day = c2.getActualMaximum(Calendar.DAY_OF_MONTH); day >= 1; day--) {
                    c2.set(Calendar.DAY_OF_MONTH, day);
                    if (c2.get(Calendar.DAY_OF_WEEK) == target) {
                        nextDate = c2.getTime();
                        return nextDate;
                    }
                }
                Log.e(TAG, "impossible error: didn't find day " + target + " in month " + c2.get(Calendar.MONTH));
                return nextDate;
            }
            // Other by-day numbers, such as 0 or below -1, produce null, which ends the expansion
            // in getNextInstance.
            return nextDate;
        }
    }

    private static Date getNextYearlyInstance(Date time, String timeZoneId, EventRecurrence recurrence, boolean allDay) {
        Calendar c = Calendar.getInstance();
        if (allDay) {
            c.setTimeZone(TimeZone.getTimeZone("UTC"));
        } else if (timeZoneId != null) {
            c.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        }
        c.setTime(time);
        int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        do {
            int interval = (recurrence.interval > 0) ? recurrence.interval : 1;
            c.add(Calendar.YEAR, interval);
        } while (c.getActualMaximum(Calendar.DAY_OF_MONTH) < dayOfMonth);
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        return c.getTime();
    }

    /**
     * Returns an empty set for null or empty input. Otherwise it returns one epoch-millisecond
     * value per parseable comma-separated entry, to be compared exactly against instance start
     * times.
     */
    public static Set<Long> parseExceptions(String exceptionStr) {
        Set exceptions;
        if (TextUtils.isEmpty(exceptionStr)) {
            exceptions = Collections.emptySet();
        } else {
            TimeZone utc = TimeZone.getTimeZone("UTC");
            // Both formats are pinned to UTC. So an 8-character date-only entry means midnight
            // UTC, unlike parseRRuleUntil's date-only form, which has no zone set.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
            fmt.setTimeZone(utc);
            SimpleDateFormat dateonlyFmt = new SimpleDateFormat("yyyyMMdd");
            dateonlyFmt.setTimeZone(utc);
            String[] exceptionStrs = exceptionStr.split(",");
            // Sized to the entry count; duplicate entries collapse to one value.
            exceptions = new HashSet(exceptionStrs.length);
            for (String exceptionStr2 : exceptionStrs) {
                try {
                    exceptions.add(((exceptionStr2.length() == 8 ? dateonlyFmt : fmt).parse(exceptionStr2)).getTime());
                } catch (ParseException e) {
                    // Bad entries are logged only when warnings are enabled; they are always
                    // dropped from the set.
                    if (Log.isLoggable(TAG, Log.WARN)) {
                        Log.w(TAG, "exdate had bad date: " + exceptionStr2);
                    }
                }
            }
        }
        return exceptions;
    }
}
