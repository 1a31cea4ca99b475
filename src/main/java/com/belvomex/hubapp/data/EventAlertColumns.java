package com.belvomex.hubapp.data;

import android.provider.BaseColumns;

/**
 * A table of alerts for events.
 */
public class EventAlertColumns implements BaseColumns {

  /**
   * Also used by EventAlertDbHelper as the table name; _ID comes from BaseColumns.
   */
  public static final String TABLE_NAME = "event_alerts";

  /**
   * The event id.
   * <P>Type: TEXT</P>
   */
  public static final String EVENT_ID = "event_id";

  /**
   * The number of milliseconds before the event at which the alert should occur.
   * <P>Type: INTEGER</P>
   */
  public static final String MILLIS_BEFORE_START = "millis_before_start";

  /**
   * Constants only; not instantiable.
   */
  private EventAlertColumns() {}
}
