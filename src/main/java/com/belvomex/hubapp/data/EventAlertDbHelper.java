package com.belvomex.hubapp.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EventAlertDbHelper  extends SQLiteOpenHelper {

  // If you change the database schema, you must increment the database version.
  private static final int DATABASE_VERSION = 1;

  private static final String DATABASE_NAME = "event_alerts.db";

  public EventAlertDbHelper(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  // Each caller opens its own helper, from the main and the sync threads alike. The first open of
  // the file runs onCreate, so two opening at once would both create the table; one lock for all
  // helpers lets the second find the version already set.
  @Override
  public SQLiteDatabase getWritableDatabase() {
    synchronized (EventAlertDbHelper.class) {
      return super.getWritableDatabase();
    }
  }

  @Override
  public SQLiteDatabase getReadableDatabase() {
    synchronized (EventAlertDbHelper.class) {
      return super.getReadableDatabase();
    }
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    StringBuilder builder = new StringBuilder();
    builder.append("CREATE TABLE ").append(EventAlertColumns.TABLE_NAME).append(" (");
    builder.append(EventAlertColumns._ID).append(" INTEGER PRIMARY KEY,");
    // UNIQUE allows at most one alert row per event id, so a second plain insert for the same id
    // fails.
    builder.append(EventAlertColumns.EVENT_ID).append(" TEXT UNIQUE,");
    builder.append(EventAlertColumns.MILLIS_BEFORE_START).append(" INTEGER)");

    db.execSQL(builder.toString());
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Raising DATABASE_VERSION without replacing this makes opening an existing version 1 database
    // throw.
    throw new UnsupportedOperationException("upgrade of " + DATABASE_NAME + " not supported", null);
  }
}
