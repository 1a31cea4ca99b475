package com.belvomex.hubapp.log;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.util.SyncUtils;

import java.util.Date;

/**
 * Writes each log entry to logcat and Crashlytics at once, then hands it to a background handler
 * thread. That thread stores the entry in the local log table and requests a sync so the adapter
 * can upload it. The handler is created lazily under a lock on first use and bound to the thread's
 * looper, so all database writes happen on that one thread.
 */
public class RemoteLogger {
	private static final String TAG = "RemoteLogger";
	
	private final HubApplication application;
	private final HandlerThread handlerThread;
	private final Object handlerLock = new Object();
	
	private RemoteLoggerHandler handler;
	
	public RemoteLogger(HubApplication app) {
		application = app;
		handlerThread = new HandlerThread("RemoteLogger", android.os.Process.THREAD_PRIORITY_BACKGROUND);
		// Started in the constructor so its looper exists before the first log call.
		handlerThread.start();
	}
	
	public void log(int priority, String tag, String msg) {
		log(priority, tag, msg, null);
	}
	
	public void log(int priority, String tag, String msg, Throwable tr) {
		String message = getMessage(tag, msg, tr);
		Log.println(priority, tag, message);
		Crashlytics.log(message);
		
		// The lock ensures only one handler is created even when several threads log at once.
		synchronized(handlerLock) {
			if(handler == null)
				handler = new RemoteLoggerHandler(application, handlerThread.getLooper());
			handler.sendNewLogMessage(message);
		}
	}
	
	private String getMessage(String tag, String msg, Throwable tr) {
		String trace;
		if(tr != null) {
			trace = Log.getStackTraceString(tr);
		}
		else {
			trace = "";
		}

		// A missing user id is written as an empty value.
		String user = application.getCurrentUserId();
		if(user == null)
			user = "";

		// The capacity sums the literal prefixes and the parts. For example, user 'u1', tag 'Net'
		// and msg 'down' give 'user=u1 tag=Net down', which is 20 characters.
		StringBuilder request = new StringBuilder(5 + user.length()
				+ 5
				+ tag.length()
				+ 1
				+ msg.length()
				+ 1
				+ trace.length())
		.append("user=")
		.append(user)
		.append(" tag=")
		.append(tag)
		.append(' ')
		.append(msg);
		// The stack trace, when present, follows on its own line.
		if(!trace.equals(""))
			request.append('\n').append(trace);

		return request.toString();
	}
	
	private static class RemoteLoggerHandler extends Handler {
		private static final int NEW_LOG = 1;
		
		private final HubApplication mApp;
		private final RemoteLogDbHelper dbHelper;
		
		public RemoteLoggerHandler(HubApplication application, Looper looper) {
			super(looper);
			
			mApp = application;
			dbHelper = RemoteLogDbHelper.getInstance(application);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch(msg.what) {
			case NEW_LOG:
				SQLiteDatabase db = null;
				try {
					db = dbHelper.getWritableDatabase();
					ContentValues values = new ContentValues();
					// The timestamp is taken when the handler runs, not when log was called.
					values.put(RemoteLogDbHelper.KEY_TIMESTAMP, new Date().getTime());
					values.put(RemoteLogDbHelper.KEY_MESSAGE, (String)msg.obj);
					db.insert(RemoteLogDbHelper.TABLE_NAME, null, values);
					
					String authority = mApp.getString(R.string.log_provider_authority);
					// A sync is requested after each insert, and the adapter then sends all queued
					// rows.
					SyncUtils.requestSync(mApp.getCurrentUserAccount(), authority, Bundle.EMPTY);
				}
				catch(Exception ex) {
					Log.e(TAG, "couldn't enqueue remote log message", ex);
				}
				finally {
					// Closing releases only this call's reference, as the helper's
					// getWritableDatabase hands out one per caller.
					if(db != null)
						db.close();
				}
				break;
			}
		}
		
		public boolean sendNewLogMessage(String message) {
			Message msg = new Message();
			msg.what = NEW_LOG;
			msg.obj = message;
			// Queued to the handler's looper, and returns false if that looper is no longer
			// accepting messages.
			return sendMessage(msg);
		}
	}
}
