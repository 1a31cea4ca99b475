/*
 * Fixed repeat choices, each pairing a label resource with an EventRecurrence frequency and
 * interval, for example BIWEEKLY is weekly with interval 2. getRRule turns a preset into a
 * recurrence rule string with an optional end, and getUntil formats that end.
 */
package com.belvomex.hubapp.calendar;

import android.content.res.Resources;

import com.belvomex.hubapp.R;
import com.belvomex.hubapp.shared.EventRecurrence;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public enum RecurrencePreset {
    /**
     * NONE and CUSTOM carry frequency 0, which getRRule treats as no fixed rule and answers with
     * null.
     */
    NONE(R.string.repetition_none, 0, 0),
    DAILY(R.string.repetition_daily, EventRecurrence.DAILY, 1),
    WEEKLY(R.string.repetition_weekly, EventRecurrence.WEEKLY, 1),
    BIWEEKLY(R.string.repetition_biweekly, EventRecurrence.WEEKLY, 2),
    MONTHLY(R.string.repetition_monthly, EventRecurrence.MONTHLY, 1),
    YEARLY(R.string.repetition_yearly, EventRecurrence.YEARLY, 1),
    CUSTOM(R.string.repetition_custom, 0, 0);

    private int mLabelId;
    private int mFrequency;
    private int mInterval;

    private RecurrencePreset(int labelId, int frequency, int interval) {
        this.mLabelId = labelId;
        this.mFrequency = frequency;
        this.mInterval = interval;
    }

    public String getLabel(Resources res) {
        return res.getString(mLabelId);
    }

    public int getFrequency() {
        return mFrequency;
    }

    public int getInterval() {
        return mInterval;
    }

    /**
     * A null until leaves the series open-ended.
     */
    public String getRRule(Date until, boolean allDay) {
        String rrule;
        if (mFrequency == 0) {
            rrule = null;
        }
        else {
            EventRecurrence recurrence = new EventRecurrence();
            recurrence.freq = mFrequency;
            recurrence.interval = mInterval;
            recurrence.wkst = 131072;
            if (until != null) {
                recurrence.until = getUntil(until, allDay);
            }

            rrule = recurrence.toString();
        }
        return rrule;
    }

    /**
     * All-day ends are written as a plain date in the device zone, and Calendar months are
     * zero-based, so MONTH 0 becomes 01. Timed ends move to 23:59:59 local on that day and are
     * written in UTC with a Z: in a zone two hours ahead of UTC that becomes 21:59:59Z the same
     * day.
     */
    public static String getUntil(final Date until, final boolean allDay) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(until);

        String s;
        if (allDay) {
            s = String.format(Locale.US, "%d%02d%02d",
                    cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH) + 1,
                    cal.get(Calendar.DAY_OF_MONTH));
        }
        else {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // end of the local day, written in UTC
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            s = format.format(cal.getTime());
        }
        return s;
    }
}
