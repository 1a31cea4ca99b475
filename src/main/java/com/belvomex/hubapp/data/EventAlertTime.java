/*
 * Pairs a display label with an alert offset in milliseconds and builds the fixed list of choices
 * offered for event alerts. getDefaultOffsets starts with a "no alert" entry whose offset is null.
 * It then appends minute, hour, day and week entries in that order. Each entry is labelled from a
 * plural resource and converted to milliseconds with TimeUnit.
 */
package com.belvomex.hubapp.data;

import android.content.Context;
import android.content.res.Resources;

import com.belvomex.hubapp.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class EventAlertTime {

  private static final int[] DEFAULT_MINUTE_OFFSETS = new int[] {
    0, 1, 5, 10, 15, 20, 25, 30, 45 };
  private static final int[] DEFAULT_HOUR_OFFSETS = new int[] {
    1, 2, 3, 12, 24 };
  private static final int[] DEFAULT_DAY_OFFSETS = new int[] {
    2 };
  private static final int[] DEFAULT_WEEK_OFFSETS = new int[] {
    1 };

  private String mLabel;
  /**
   * A null value means no alert, so callers must check for null before unboxing it to a long.
   */
  private Long mOffsetMillis;

  public EventAlertTime(String label, Long offsetMillis) {
    mLabel = label;
    mOffsetMillis = offsetMillis;
  }

  /**
   * Returns the label, so any view that renders this object through toString shows the label text.
   */
  @Override
  public String toString() {
    return mLabel;
  }

  public Long getOffsetMillis() {
    return mOffsetMillis;
  }

  public static List<EventAlertTime> getDefaultOffsets(Context context) {
    List<EventAlertTime> defaults = new ArrayList<>();
    Resources res = context.getResources();

    defaults.add(new EventAlertTime(context.getString(R.string.no_event_alert), null));

    for (int duration : DEFAULT_MINUTE_OFFSETS) {
      defaults.add(
        new EventAlertTime(
          res.getQuantityString(R.plurals.alert_duration_minutes, duration, duration),
          TimeUnit.MINUTES.toMillis(duration)
        )
      );
    }

    for (int duration : DEFAULT_HOUR_OFFSETS) {
      defaults.add(
        new EventAlertTime(
          res.getQuantityString(R.plurals.alert_duration_hours, duration, duration),
          TimeUnit.HOURS.toMillis(duration)
        )
      );
    }

    for (int duration : DEFAULT_DAY_OFFSETS) {
      defaults.add(
        new EventAlertTime(
          res.getQuantityString(R.plurals.alert_duration_days, duration, duration),
          TimeUnit.DAYS.toMillis(duration)
        )
      );
    }

    for (int duration : DEFAULT_WEEK_OFFSETS) {
      defaults.add(
        new EventAlertTime(
            res.getQuantityString(R.plurals.alert_duration_weeks, duration, duration),
            TimeUnit.DAYS.toMillis(duration * 7)
        )
      );
    }

    return defaults;
  }
}
