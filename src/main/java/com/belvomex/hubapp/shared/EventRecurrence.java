/*
 * parse clears every field, strips an optional "RRULE:" prefix, splits the text on ';' into
 * NAME=VALUE parts, and fills the typed fields for known names while keeping the others in
 * mOtherParts. Frequencies are indexes into FREQ_NAMES, and week days are bit values mapped to
 * names and Calendar days through the parallel arrays DAYS and DAY_NAMES. toString rebuilds the
 * text from the fields. equals and hashCode compare only the first bydayCount and bymonthdayCount
 * entries of the arrays.
 */
package com.belvomex.hubapp.shared;

import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * An RFC 2445 recurrence rule (RRULE value), e.g. "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE". Zero in
 * freq, interval or wkst and null in until mean the part is absent. toString writes the parts in
 * a fixed order (FREQ, UNTIL, COUNT, INTERVAL, WKST, BYDAY, BYMONTHDAY, then any other part as
 * read), so a rule in that order reads back as the same string.
 */
public class EventRecurrence {

    /**
     * Each value is its name's index in FREQ_NAMES, so these must stay 1 to 7 in the same order
     * for parse and toString to agree.
     */
    public static final int SECONDLY = 1;
    public static final int MINUTELY = 2;
    public static final int HOURLY = 3;
    public static final int DAILY = 4;
    public static final int WEEKLY = 5;
    public static final int MONTHLY = 6;
    public static final int YEARLY = 7;

    /**
     * Week days as bits, Sunday lowest: MO (0x20000) is the default week start.
     */
    public static final int SU = 0x10000;
    public static final int MO = 0x20000;
    public static final int TU = 0x40000;
    public static final int WE = 0x80000;
    public static final int TH = 0x100000;
    public static final int FR = 0x200000;
    public static final int SA = 0x400000;

    /**
     * Index 0 is null, so indexOf on a real name yields 1 to 7, and -1 for an unknown one.
     */
    private static final String[] FREQ_NAMES = {
            null, "SECONDLY", "MINUTELY", "HOURLY", "DAILY", "WEEKLY", "MONTHLY", "YEARLY" };
    /**
     * DAYS and DAY_NAMES run Sunday to Saturday in the same order as Calendar.SUNDAY to
     * Calendar.SATURDAY (1 to 7), which the Calendar conversions rely on.
     */
    private static final int[] DAYS = { SU, MO, TU, WE, TH, FR, SA };
    private static final String[] DAY_NAMES = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };

    /**
     * The fields are public, so callers may set them directly; toString writes freq only when it
     * is 1 to 7.
     */
    public int freq;
    /**
     * Kept as text: eight date digits, optionally followed by T, six time digits and Z.
     */
    public String until;
    public int count;
    public int interval;
    public int wkst;

    /**
     * Week days of BYDAY; bydayNum holds each one's ordinal (0 when none, -1 for the last, 2 for
     * the second...). Only the first bydayCount entries count.
     */
    public int[] byday;
    public int[] bydayNum;
    public int bydayCount;

    /**
     * Values lie in -31 to 31 and are never 0; negative values count from the end of the month.
     */
    public int[] bymonthday;
    public int bymonthdayCount;

    /**
     * Parts the fields above don't model (BYMONTH, BYSETPOS...), kept as read.
     */
    private Map<String, String> mOtherParts = new LinkedHashMap<>();

    public static class InvalidFormatException extends RuntimeException {
        public InvalidFormatException(String message) {
            super(message);
        }
    }

    /**
     * Reads a rule, replacing every field. Null or empty input leaves an empty rule (no
     * frequency), whose toString is "". Throws InvalidFormatException on a malformed or repeated
     * part, an unknown frequency or a rule without FREQ.
     */
    public void parse(String rule) {
        // Every field is reset first, so nothing from an earlier rule survives; when parsing
        // throws, the fields hold whatever was read before the bad part.
        freq = 0;
        until = null;
        count = 0;
        interval = 0;
        wkst = 0;
        byday = null;
        bydayNum = null;
        bydayCount = 0;
        bymonthday = null;
        bymonthdayCount = 0;
        mOtherParts = new LinkedHashMap<>();

        if (rule == null || rule.trim().isEmpty()) {
            return;
        }
        // Upper-cased with Locale.US so lower-case input such as "freq=weekly" is accepted
        // whatever the default locale.
        String text = rule.trim().toUpperCase(Locale.US);
        if (text.startsWith("RRULE:")) {
            // 6 is the length of "RRULE:".
            text = text.substring(6);
        }

        Map<String, String> seen = new LinkedHashMap<>();
        for (String part : text.split(";")) {
            // Empty parts, from ";;" or a trailing ';', are skipped.
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            // Rejects a part with no '=' (eq is -1), an empty name (eq is 0) or an empty value,
            // e.g. "COUNT=" where eq is 5, the last index.
            if (eq <= 0 || eq == part.length() - 1) {
                throw new InvalidFormatException("bad part \"" + part + "\" in " + rule);
            }
            String name = part.substring(0, eq);
            String value = part.substring(eq + 1);
            // Any name seen twice throws, including names kept in mOtherParts.
            if (seen.put(name, value) != null) {
                throw new InvalidFormatException("part " + name + " repeated in " + rule);
            }

            if (name.equals("FREQ")) {
                // E.g. "WEEKLY" is at index 5, so freq becomes WEEKLY.
                freq = Arrays.asList(FREQ_NAMES).indexOf(value);
                if (freq <= 0) {
                    throw new InvalidFormatException("unknown FREQ " + value);
                }
            } else if (name.equals("UNTIL")) {
                // A time without the trailing Z is rejected.
                if (!value.matches("\\d{8}(T\\d{6}Z)?")) {
                    throw new InvalidFormatException("bad UNTIL " + value);
                }
                until = value;
            } else if (name.equals("COUNT")) {
                // Zero, negatives and non-numbers throw InvalidFormatException.
                count = parsePositive(name, value);
            } else if (name.equals("INTERVAL")) {
                interval = parsePositive(name, value);
            } else if (name.equals("WKST")) {
                wkst = parseDay(value);
            } else if (name.equals("BYDAY")) {
                // E.g. "2MO,-1FR,+3TU" gives byday {MO, FR, TU}, bydayNum {2, -1, 3} and
                // bydayCount 3. An empty item, as in "MO,,WE", fails the pattern and throws.
                String[] days = value.split(",");
                byday = new int[days.length];
                bydayNum = new int[days.length];
                for (String day : days) {
                    // The optional ordinal is 1 to 53 with an optional sign, followed by exactly
                    // two letters.
                    if (!day.matches("([+-]?([1-9]|[1-4]\\d|5[0-3]))?[A-Z]{2}")) {
                        throw new InvalidFormatException("bad BYDAY " + day);
                    }
                    String num = day.substring(0, day.length() - 2);
                    // num is everything before the two day letters, so it is empty when no ordinal
                    // was given.
                    bydayNum[bydayCount] = num.isEmpty() ? 0 : Integer.parseInt(num.replace("+", ""));
                    byday[bydayCount] = parseDay(day.substring(day.length() - 2));
                    bydayCount++;
                }
            } else if (name.equals("BYMONTHDAY")) {
                String[] days = value.split(",");
                bymonthday = new int[days.length];
                for (String day : days) {
                    int d;
                    try {
                        d = Integer.parseInt(day.replace("+", ""));
                    } catch (NumberFormatException e) {
                        throw new InvalidFormatException("bad BYMONTHDAY " + day);
                    }
                    // 0 and values beyond ±31 are rejected, e.g. "32" and "-32".
                    if (d == 0 || d < -31 || d > 31) {
                        throw new InvalidFormatException("bad BYMONTHDAY " + day);
                    }
                    bymonthday[bymonthdayCount++] = d;
                }
            } else {
                // Unknown parts keep their reading order, which toString reproduces after the
                // typed parts.
                mOtherParts.put(name, value);
            }
        }

        // A rule such as "INTERVAL=2" with valid parts but no FREQ still throws.
        if (freq == 0) {
            throw new InvalidFormatException("no FREQ in " + rule);
        }
    }

    /**
     * Accepts only integers above zero; every other input throws with the part's name and value.
     */
    private static int parsePositive(String name, String value) {
        try {
            int n = Integer.parseInt(value);
            if (n > 0) {
                return n;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new InvalidFormatException("bad " + name + " " + value);
    }

    /**
     * Turns a two-letter name into its bit, e.g. "WE" into WE; any other name, such as in WKST=XX,
     * throws.
     */
    private static int parseDay(String name) {
        int i = Arrays.asList(DAY_NAMES).indexOf(name);
        if (i < 0) {
            throw new InvalidFormatException("unknown week day " + name);
        }
        return DAYS[i];
    }

    /**
     * Throws IllegalArgumentException for any value that is not exactly one day's bit, e.g. MO |
     * WE.
     */
    private static int dayIndex(int day) {
        for (int i = 0; i < DAYS.length; i++) {
            if (DAYS[i] == day) {
                return i;
            }
        }
        throw new IllegalArgumentException("bad week day " + day);
    }

    /**
     * Maps a week day (SU...SA) to java.util.Calendar's day (Calendar.SUNDAY...SATURDAY).
     */
    public static int day2CalendarDay(int day) {
        // E.g. MO is at index 1, giving Calendar.SUNDAY + 1, which is Calendar.MONDAY.
        return Calendar.SUNDAY + dayIndex(day);
    }

    /**
     * Maps java.util.Calendar's day (Calendar.SUNDAY...SATURDAY) to a week day (SU...SA).
     */
    public static int calendarDay2Day(int calendarDay) {
        if (calendarDay < Calendar.SUNDAY || calendarDay > Calendar.SATURDAY) {
            throw new IllegalArgumentException("bad calendar day " + calendarDay);
        }
        // E.g. Calendar.FRIDAY minus Calendar.SUNDAY is 5, giving FR.
        return DAYS[calendarDay - Calendar.SUNDAY];
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        // A freq outside 1 to 7 writes no FREQ part, so parse would reject the resulting text.
        if (freq > 0 && freq < FREQ_NAMES.length) {
            append(s, "FREQ", FREQ_NAMES[freq]);
        }
        if (until != null) {
            append(s, "UNTIL", until);
        }
        // COUNT is written only when positive.
        if (count > 0) {
            append(s, "COUNT", String.valueOf(count));
        }
        if (interval != 0) {
            append(s, "INTERVAL", String.valueOf(interval));
        }
        if (wkst != 0) {
            // dayIndex throws if wkst was set to anything but a single day bit.
            append(s, "WKST", DAY_NAMES[dayIndex(wkst)]);
        }
        if (bydayCount > 0) {
            StringBuilder days = new StringBuilder();
            for (int i = 0; i < bydayCount; i++) {
                if (i > 0) {
                    days.append(',');
                }
                // Ordinal 0 is left out and positive ordinals lose their '+', so "+3TU" reads back
                // as "3TU".
                if (bydayNum[i] != 0) {
                    days.append(bydayNum[i]);
                }
                days.append(DAY_NAMES[dayIndex(byday[i])]);
            }
            append(s, "BYDAY", days.toString());
        }
        if (bymonthdayCount > 0) {
            StringBuilder days = new StringBuilder();
            for (int i = 0; i < bymonthdayCount; i++) {
                if (i > 0) {
                    days.append(',');
                }
                days.append(bymonthday[i]);
            }
            append(s, "BYMONTHDAY", days.toString());
        }
        // Kept parts come after the typed ones, so "FREQ=YEARLY;BYMONTH=3;BYDAY=1SU" is written as
        // "FREQ=YEARLY;BYDAY=1SU;BYMONTH=3".
        for (Map.Entry<String, String> part : mOtherParts.entrySet()) {
            append(s, part.getKey(), part.getValue());
        }
        return s.toString();
    }

    private static void append(StringBuilder s, String name, String value) {
        if (s.length() > 0) {
            s.append(';');
        }
        s.append(name).append('=').append(value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EventRecurrence)) {
            return false;
        }
        EventRecurrence other = (EventRecurrence) o;
        // Only the counted prefixes of the arrays are compared, and in order, so "BYDAY=MO,WE" and
        // "BYDAY=WE,MO" are not equal.
        return freq == other.freq
                && (until == null ? other.until == null : until.equals(other.until))
                && count == other.count
                && interval == other.interval
                && wkst == other.wkst
                && sameDays(this, other)
                && bymonthdayCount == other.bymonthdayCount
                && (bymonthdayCount == 0 || Arrays.equals(Arrays.copyOf(bymonthday, bymonthdayCount),
                        Arrays.copyOf(other.bymonthday, other.bymonthdayCount)))
                && mOtherParts.equals(other.mOtherParts);
    }

    /**
     * Compares day and ordinal position by position, up to bydayCount.
     */
    private static boolean sameDays(EventRecurrence a, EventRecurrence b) {
        if (a.bydayCount != b.bydayCount) {
            return false;
        }
        for (int i = 0; i < a.bydayCount; i++) {
            if (a.byday[i] != b.byday[i] || a.bydayNum[i] != b.bydayNum[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same fields and counted prefixes as equals, so equal rules hash alike.
        int h = freq;
        h = 31 * h + (until == null ? 0 : until.hashCode());
        h = 31 * h + count;
        h = 31 * h + interval;
        h = 31 * h + wkst;
        for (int i = 0; i < bydayCount; i++) {
            // Day bit and ordinal are added before mixing, so each position's pair contributes one
            // term.
            h = 31 * h + byday[i] + bydayNum[i];
        }
        for (int i = 0; i < bymonthdayCount; i++) {
            h = 31 * h + bymonthday[i];
        }
        return 31 * h + mOtherParts.hashCode();
    }
}
