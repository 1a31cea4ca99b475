// Stand-in for the AOSP Calendar app's com.android.calendar.CalendarEventModel (an event row of the
// calendar provider as the editor holds it; not a published library): the fields and the two checks
// CouchDbObserver uses before it writes a hub event to the device calendar.
package com.android.calendar;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalendarEventModel {

    private static final Pattern DURATION = Pattern.compile(
            "([+-]?)P(?:(\\d+)W)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?");

    /** The event's content URI, null for an event not in the provider yet. */
    public String mUri = null;
    public long mId = -1;
    public long mCalendarId = -1;

    public String mTitle = null;
    public String mLocation = null;
    public String mDescription = null;
    public String mRrule = null;
    public String mOwnerAccount = null;
    public String mOrganizer = null;

    /** Times in milliseconds; -1 when unset. A repeating row keeps its length in mDuration. */
    public long mStart = -1;
    public long mEnd = -1;
    public long mOriginalStart = -1;
    public long mOriginalEnd = -1;
    public String mDuration = null;
    public String mTimezone = null;
    public boolean mAllDay = false;

    /**
     * Whether the model can be saved: it names a calendar and has a start, and its end isn't
     * before the start.
     */
    public boolean isValid() {
        return mCalendarId != -1 && mStart >= 0 && getEndMillis() >= mStart;
    }

    /**
     * Whether saving this model over {@code original} would change the provider row: same event and
     * calendar, same texts (null and empty alike), same times, all-day flag and rule.
     */
    public boolean isUnchanged(CalendarEventModel original) {
        return original != null
                && mId == original.mId
                && mCalendarId == original.mCalendarId
                && sameText(mTitle, original.mTitle)
                && sameText(mLocation, original.mLocation)
                && sameText(mDescription, original.mDescription)
                && sameText(mRrule, original.mRrule)
                && mAllDay == original.mAllDay
                && mStart == original.mStart
                && getEndMillis() == original.getEndMillis();
    }

    private static boolean sameText(String a, String b) {
        return TextUtils.isEmpty(a) ? TextUtils.isEmpty(b) : a.equals(b);
    }

    /** The end: mEnd, or for a row that keeps a duration instead, the start plus it. */
    private long getEndMillis() {
        if (TextUtils.isEmpty(mDuration)) {
            return mEnd;
        }
        Matcher m = DURATION.matcher(mDuration);
        if (!m.matches()) {
            return mEnd;
        }
        long seconds = ((((toLong(m.group(2)) * 7 + toLong(m.group(3))) * 24 + toLong(m.group(4))) * 60
                + toLong(m.group(5))) * 60) + toLong(m.group(6));
        return mStart + ("-".equals(m.group(1)) ? -1 : 1) * seconds * 1000;
    }

    private static long toLong(String s) {
        return s == null ? 0 : Long.parseLong(s);
    }
}
