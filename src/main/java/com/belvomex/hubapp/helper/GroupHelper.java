package com.belvomex.hubapp.helper;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract.Events;
import android.util.Log;

import com.belvomex.hubapp.HubApplication;

/**
 * Renames a group tag inside calendar event titles. It reads the synced calendar's id from the
 * application's preferences and queries that calendar's events whose title contains the old tag.
 * It then rewrites each title one event at a time through the content resolver and sums the rows
 * updated.
 */
public class GroupHelper {
	
	private static final String TAG = "GroupHelper";
	
	public static int renameGroup(final Context c, final String oldName, final String newName) {
		HubApplication mApp = (HubApplication)c.getApplicationContext();
		int updated = 0;
		SharedPreferences prefs = mApp.getPreferences();
		// Without a stored sync calendar id, nothing is touched and 0 is returned.
		if(prefs != null && prefs.contains("com.belvomex.hub.Constants.SYNC_CALENDAR_ID")){
			int mSyncCalendarId = prefs.getInt("com.belvomex.hub.Constants.SYNC_CALENDAR_ID", -1);
			final String[] EVENTS_PROJECTION = new String[] {
			        Events._ID,                             // 0
			        Events._SYNC_ID,                        // 1
			        Events.CALENDAR_ID,    					// 2
			        Events.TITLE                    		// 3
			    };
			// Both names are normalized the same way: trimmed, lowercased, spaces removed and
			// prefixed with '#', so ' Book Club ' becomes '#bookclub'.
			String oldGroupName = "#" + oldName.trim().toLowerCase().replace(" ", "");
			String newGroupName = "#" + newName.trim().toLowerCase().replace(" ", "");		
			String select = Events.CALENDAR_ID + "=? AND " + Events.TITLE + " LIKE ?";
			Log.v(TAG, "using sync calendar id: " + mSyncCalendarId);
			Uri eventUri;
			// Older platform versions expose events under different provider URIs, so the URI is
			// chosen by SDK level.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				eventUri = Events.CONTENT_URI ;
			}	
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				eventUri = Uri.parse("content://com.android.calendar/events");
			}
			else {
				eventUri = Uri.parse("content://calendar/events");
			}
			
			// The LIKE pattern wraps the tag in % so it matches anywhere in the title.
			Cursor cur = c.getContentResolver().query(eventUri, EVENTS_PROJECTION, select, new String[]{String.valueOf(mSyncCalendarId), "%" + oldGroupName + "%"}, null);
	
			Log.d(TAG, "events: " + cur.getCount());
			final int columnIndexId = cur.getColumnIndex(Events._ID);
			final int columnIndexTitle = cur.getColumnIndex(Events.TITLE);

	
	
			
			while (cur.moveToNext()) {
				String title = cur.getString(columnIndexTitle);
				
				final ContentValues values = new ContentValues();
				// Every occurrence of the old tag in the title is replaced, so 'Dinner #bookclub'
				// becomes 'Dinner #readers'. The update targets the single row by its id.
				values.put(Events.TITLE, title.replace(oldGroupName, newGroupName));
				int rresult = c.getContentResolver().update(eventUri, values,Events._ID+"=?", new String[]{String.valueOf(cur.getInt(columnIndexId))});
				Log.v(TAG, "updated: " + rresult);
				updated += rresult;
			}
			// The cursor is closed only after all the updates have run.
			cur.close();
		}
		Log.i(TAG, "[RenameGroup] " + updated + " events updated");
		return updated;
	}

}
