package com.belvomex.hubapp.helper;

import android.content.Context;

import com.belvomex.hubapp.R;

import java.util.Date;

/**
 * Turns the time since a date into a localized phrase, using the largest unit from years down to
 * seconds that fits at least once.
 */
public class DateHelper {

	public static long SECOND = 1000;
	public static long MINUTE = DateHelper.SECOND * 60;
	public static long HOUR = DateHelper.MINUTE * 60;
	public static long DAY = DateHelper.HOUR * 24;
	/**
	 * A month is a flat 30 days and a year 365 days, so 45 days reads as one month.
	 */
	public static long MONTH = DateHelper.DAY * 30;
	public static long YEAR = DateHelper.DAY * 365;

	public static String timeAgo(Context ctx, Date time) {

		// Elapsed milliseconds, which is zero or negative for a date now or in the future.
		long t = System.currentTimeMillis() - time.getTime();
		String ago = "";

		// Each branch divides by its unit and truncates. For example, 12,000,000 ms fails the
		// year, month and day tests and formats hours with 3.
		if (t / DateHelper.YEAR >= 1) {
			ago = ctx.getString(R.string.feed_timespan_years_format, (t / DateHelper.YEAR));
		}
		else if (t / DateHelper.MONTH >= 1) {
			ago = ctx.getString(R.string.feed_timespan_months_format, (t / DateHelper.MONTH));
		}
		else if (t / DateHelper.DAY >= 1) {
			ago = ctx.getString(R.string.feed_timespan_days_format, (t / DateHelper.DAY));
		}
		else if (t / DateHelper.HOUR >= 1) {
			ago = ctx.getString(R.string.feed_timespan_hours_format, (t / DateHelper.HOUR));
		}
		else if (t / DateHelper.MINUTE >= 1) {
			ago = ctx.getString(R.string.feed_timespan_minutes_format, (t / DateHelper.MINUTE));
		}
		else if (t / DateHelper.SECOND >= 1) {
			ago = ctx.getString(R.string.feed_timespan_seconds_format, (t / DateHelper.SECOND));
		}

		// Stays empty when less than one second has passed or the date lies ahead.
		return ago;
	}
}
