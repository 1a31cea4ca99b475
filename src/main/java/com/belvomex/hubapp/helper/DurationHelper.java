package com.belvomex.hubapp.helper;

import java.util.concurrent.TimeUnit;

/**
 * Converts a millisecond count into an RFC 2445 duration string such as P1DT2H.
 */
public class DurationHelper {

    private DurationHelper() {
    }


    public static String getRFC2445Duration(long duration) {
        long dur = duration;
        // Each step takes whole units by integer division and subtracts them, so 90,061,000 ms
        // gives 1 day, 1 hour, 1 minute and 1 second, and the result is P1DT1H1M1S. Leftover
        // milliseconds under a second are dropped.
        long days = (long) Math.floor(dur / TimeUnit.DAYS.toMillis(1));
        dur -= TimeUnit.DAYS.toMillis(days);
        long hours = (long) Math.floor(dur / TimeUnit.HOURS.toMillis(1));
        dur -= TimeUnit.HOURS.toMillis(hours);
        long minutes = (long) Math.floor(dur / TimeUnit.MINUTES.toMillis(1));
        dur -= TimeUnit.MINUTES.toMillis(minutes);
        long seconds = (long) Math.floor(dur / TimeUnit.SECONDS.toMillis(1));

        StringBuilder builder = new StringBuilder();
        builder.append("P");
        if (days > 0) {
            builder.append(days).append("D");
        }

        // The time designator T is written only when a time part follows, so a duration under one
        // second yields just P.
        if (hours > 0 || minutes > 0 || seconds > 0) {
            builder.append("T");
        }

        if (hours > 0) {
            builder.append(hours).append("H");
        }

        if (minutes > 0) {
            builder.append(minutes).append("M");
        }

        if (seconds > 0) {
            builder.append(seconds).append("S");
        }

        return builder.toString();
    }
}
