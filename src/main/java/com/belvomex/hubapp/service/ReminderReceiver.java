/*
 * Shows a notification when a task or event reminder alarm is broadcast. onReceive reads the item
 * id, group id and type from the intent, looks up the task document or calendar event, and builds
 * a notification that opens the matching detail screen. For a recurring event it also finds the
 * next instance after the reminded one and sets a new alarm. That alarm targets this receiver with
 * the same extras, so each reminder schedules the one after it.
 */
package com.belvomex.hubapp.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.couchbase.lite.Document;
import com.couchbase.lite.SavedRevision;
import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.activity.TaskDetailActivity;
import com.belvomex.hubapp.auth.Group;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.calendar.Event;
import com.belvomex.hubapp.calendar.EventDetailActivity;
import com.belvomex.hubapp.helper.CalendarHelper;
import com.belvomex.hubapp.util.DocUtils;

import java.util.Calendar;
import java.util.Random;

import javax.inject.Inject;

public class ReminderReceiver extends BroadcastReceiver {
	private static final String TAG = "ReminderReceiver";

	@Inject Session mSession;

	private Random mRandom = new Random();

	@Override
	public void onReceive(Context context, Intent intent) {
		// These extra keys match the ones that getEventReminderPendingIntent writes.
		String id = intent.getStringExtra("com.belvomex.hub.item.Id");
		String groupId = intent.getStringExtra("com.belvomex.hub.GROUP_ID");
		String type = intent.getStringExtra("com.belvomex.hub.item.Type");

		HubApplication application = (HubApplication)context.getApplicationContext();
		// Receivers that the system creates are not injected, so injection happens here on first
		// use.
		if (mSession == null) {
			application.inject(this);
		}

		Group group = mSession.getGroup(groupId);

		// Only "Task" and "Event" are handled; any other type shows nothing.
		if (type.equals("Task")) {
			Document doc = group.getDocument(id);

			if (doc != null) {
				makeReminderNotification(application, group, doc);
			}
		} else if (type.equals("Event")) {
			Event event = application.getCalendar(groupId).getEvent(id);
			if (event != null) {
				// The start time of the reminded instance, or 0 when the extra is missing.
				long time = intent.getLongExtra("EVENT_TIME", 0);
				makeEventReminderNotification(application, group, event, time);
			}
		}
	}

	private void makeReminderNotification(HubApplication application, Group group, Document doc) {
		// A task with no name still gets a message, built with an empty string.
		String message = application.getString(R.string.task_notification_body, DocUtils.getString(doc.getProperties(), "name", ""));
		NotificationCompat.Builder builder = new NotificationCompat.Builder(application)
				.setDefaults(Notification.DEFAULT_ALL)
				.setSmallIcon(R.drawable.hub_icon)
				.setContentTitle(group.getName())
				.setContentText(message)
				.setTicker(message);

		Intent resultIntent = new Intent(application, TaskDetailActivity.class);
		resultIntent.putExtra("com.belvomex.hub.item.Type", "Task");
		resultIntent.putExtra("com.belvomex.hub.item.Id", doc.getId());
		resultIntent.putExtra("com.belvomex.hub.item.ParentId", DocUtils.getString(doc.getProperties(), "parentId", null));
		resultIntent.putExtra("com.belvomex.hub.CURRENT_GROUP_ID", group.getId());
		// The data URI is unique per task, so each task's notification keeps its own PendingIntent.
		resultIntent.setData(Uri.parse("hub:" + doc.getId()));
		// Request code 0 is shared by all of these, so the data URI alone tells them apart, and
		// FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(application, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(resultPendingIntent);

		NotificationManager notificationManager = (NotificationManager)application.getSystemService(Context.NOTIFICATION_SERVICE);
		// A random id lets each reminder show as its own notification instead of replacing the
		// last one.
		notificationManager.notify(mRandom.nextInt(), builder.build());
	}

	private void makeEventReminderNotification(HubApplication application, Group group, Event event, long time) {
		String message = application.getString(R.string.event_notification_body, event.getName());
		NotificationCompat.Builder builder = new NotificationCompat.Builder(application)
				.setDefaults(Notification.DEFAULT_ALL)
				.setSmallIcon(R.drawable.hub_icon)
				.setContentTitle(group.getName())
				.setContentText(message)
				.setTicker(message);

		Intent resultIntent = new Intent(application, EventDetailActivity.class);
		resultIntent.putExtra("com.belvomex.hub.CURRENT_GROUP_ID", group.getId());
		resultIntent.putExtra("com.belvomex.hub.item.Type", "Event");
		resultIntent.putExtra("com.belvomex.hub.item.Id", event.getDocumentId());
		resultIntent.setData(Uri.parse("hub:" + event.getDocumentId()));
		PendingIntent resultPendingIntent = PendingIntent.getActivity(application, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(resultPendingIntent);

		NotificationManager notificationManager = (NotificationManager)application.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(mRandom.nextInt(), builder.build());

		// recurring event -- set next reminder
		if (!TextUtils.isEmpty(event.getRRule())) {
			Document doc = group.getDocument(event.getDocumentId());
			SavedRevision savedRevision = doc.getCurrentRevision();
			// Looks for the instance after the one just reminded; null means the rule has no more
			// instances and the chain stops.
			Long nextTime = CalendarHelper.getNextInstanceMillis(application, savedRevision, time);

			if (nextTime != null) {
				PendingIntent reminderIntent = getEventReminderPendingIntent(application, event, nextTime);

				// A missing or negative offset means this event has no reminder, so nothing is
				// scheduled.
				Long offset = CalendarHelper.getReminderOffset(application, event.getDocumentId());
				if (offset != null && offset >= 0) {
					AlarmManager alarmMgr = (AlarmManager)application.getSystemService(Context.ALARM_SERVICE);

					Calendar calendar = Calendar.getInstance();
					// For example, an instance at 10:00 with a 900000 ms offset gives an alarm at
					// 9:45.
					calendar.setTimeInMillis(nextTime - offset);

					// set alarm if reminder is in the future
					if (calendar.after(Calendar.getInstance())) {
						// RTC_WAKEUP uses wall-clock time and wakes the device. An equal
						// PendingIntent replaces any alarm already pending for this event.
						alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), reminderIntent);
						if (Log.isLoggable(TAG, Log.INFO)) {
							Log.i(TAG, "event reminder for " + event.getName() + " set for " + calendar.getTime());
						}
					}
				}
			}
		}
	}

	/**
	 * EVENT_TIME holds the instance start, not the alarm time. When this alarm fires, that value
	 * becomes time in makeEventReminderNotification, which uses it to find the next instance. The
	 * per-event data URI keeps at most one such PendingIntent per event.
	 */
	private PendingIntent getEventReminderPendingIntent(Context context, Event event, long startMillis) {
		Intent intent = new Intent(context, ReminderReceiver.class);
		intent.setData(Uri.parse("hub:" + event.getDocumentId()));
		intent.putExtra("com.belvomex.hub.item.Type", "Event");
		intent.putExtra("com.belvomex.hub.item.Id", event.getDocumentId());
		intent.putExtra("com.belvomex.hub.GROUP_ID", event.getGroupId());
		intent.putExtra("EVENT_TIME", startMillis);
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
