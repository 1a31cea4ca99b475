/*
 * Checks that task reminders, event reminders and note pushes each post a notification whose
 * content intent carries the id of its own item. It also checks that opening a notification from a
 * hub other than the current one switches the app to that hub first. Each test signs in a user
 * with two hubs, Home and Work. It creates items through the app's own stores so that the app
 * schedules their alarms, then fires those alarms through Robolectric's ShadowAlarmManager and
 * reads what the shadow NotificationManager holds. Notifications are matched to items only by
 * their text, so every body text in a test must be distinct.
 */
package com.belvomex.hubapp.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.belvomex.hubapp.Constants;
import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.calendar.Event;
import com.belvomex.hubapp.dataaccess.StandIn;
import com.belvomex.hubapp.task.TaskListDataStore;
import com.belvomex.hubapp.task.TaskListItem;
import com.belvomex.hubapp.testing.Accounts;
import com.belvomex.hubapp.testing.App;
import com.belvomex.hubapp.testing.AppTestRunner;
import com.belvomex.hubapp.testing.ServerDocs;
import com.belvomex.hubapp.util.DocUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/** Issue 15: task and event reminders and pushes, each notification opening its own item in its hub. */
@RunWith(AppTestRunner.class)
public class NotificationsTest {
    private final App mApp = new App();
    private HubApplication mApplication;
    private String mUserId;
    private String mHomeId;
    private String mWorkId;

    @Before
    public void setUp() throws Exception {
        StandIn.requireRunning();
        mApplication = Accounts.application();
        mUserId = Accounts.createUser(StandIn.uniqueEmail("pia"), "Pia");
        mHomeId = Accounts.createHub(mUserId, "Home").getId();
        mWorkId = Accounts.createHub(mUserId, "Work").getId();
        // Signing in with both hub ids lets the tests create items and send pushes in either hub.
        Accounts.signIn(mApp, mUserId, Arrays.asList(mHomeId, mWorkId));
    }

    @After
    public void tearDown() {
        mApp.close();
    }

    @Test
    public void eachNotificationOpensItsOwnItem() throws Exception {
        // notification text -> the item it opens
        Map<String, String> items = new HashMap<>();
        // Each name yields one task and one event, so the two names give the four reminders that
        // fireReminders(4) waits for.
        for (String name : new String[] { "renew passport", "call plumber" }) {
            items.put(mApplication.getString(R.string.task_notification_body, name), task(mHomeId, name));
            items.put(mApplication.getString(R.string.event_notification_body, name), event(mHomeId, name));
        }
        // Each push waits for its own notification before the next is sent, so the pushes are
        // posted before any reminder fires.
        push(mHomeId, "n1");
        push(mWorkId, "n2");
        // A push uses the note id as both its message and its item id, so each of these texts maps
        // to itself.
        items.put("n1", "n1");
        items.put("n2", "n2");
        fireReminders(4);
        List<Notification> shown = notifications();
        // Four reminders and two pushes make 6; if any two of them shared or replaced a
        // notification, the count would drop.
        assertEquals(6, shown.size());
        for (Notification notification : shown) {
            // An unexpected text gets null from the map, so it fails here unless its intent also
            // lacks ITEM_ID.
            assertEquals(items.get(text(notification)), shadowOf(notification.contentIntent).getSavedIntent().getStringExtra(Constants.ITEM_ID));
        }
    }

    @Test
    public void anotherHubsNotificationsOpenTheirItemsInThatHub() throws Exception {
        // The note is put on the server before the push so that the pull the push triggers can
        // bring it down.
        ServerDocs.put(mUserId, mWorkId, new JSONObject().put("_id", "n1").put("type", "Note").put("title", "Hello").put("createdBy", mUserId));
        push(mWorkId, "n1");
        // The condition returns the document or null, and the wait ends once the note exists in
        // Work's local database.
        mApp.waitFor("the note pulled", () -> mApplication.getDb(mWorkId).getExistingDocument("n1"));
        task(mWorkId, "call plumber");
        event(mWorkId, "dentist");
        // Two alarms are expected, one for the task and one for the event, both in Work.
        fireReminders(2);
        // The view id differs by screen: text for the note, name for the task and title for the
        // event.
        assertEquals("Hello", open("n1", R.id.text));
        assertEquals("call plumber", open(mApplication.getString(R.string.task_notification_body, "call plumber"), R.id.name));
        assertEquals("dentist", open(mApplication.getString(R.string.event_notification_body, "dentist"), R.id.title));
    }

    /** A task of the user's, due in an hour as its detail screen sets it; its id. */
    private String task(String hubId, String name) throws Exception {
        TaskListItem task = new TaskListItem();
        task.setName(name);
        task.setOwnerId(mUserId);
        new TaskListDataStore(mUserId, hubId, mApplication.getDb(hubId)).insertTaskListItems(Collections.singleton(task));
        // The due date is written in a second revision after the insert, as the detail screen
        // does; returning true saves that revision.
        mApplication.getDb(hubId).getDocument(task.getId()).update(revision -> {
            // 3,600,000 ms puts the due date one hour ahead, so the reminder lies in the future
            // when it is scheduled.
            revision.getProperties().put("dueDate", DocUtils.formatDateString(new Date(System.currentTimeMillis() + 3600000)));
            return true;
        });
        return task.getId();
    }

    /** An event in an hour, as the add-event screen saves it; its id. */
    private String event(String hubId, String name) {
        Event event = new Event();
        event.setName(name);
        event.setStartDate(new Date(System.currentTimeMillis() + 3600000));
        // The event starts one hour from now and ends two hours from now; both times use the
        // device clock.
        event.setEndDate(new Date(System.currentTimeMillis() + 7200000));
        event.setTimeZone(TimeZone.getDefault().getID());
        event.setAssociatedUserIds(Collections.<String>emptyList());
        mApplication.getCalendar(hubId).addEvent(event);
        // The document id is read only after addEvent has stored the event.
        return event.getDocumentId();
    }

    /** Fires the reminders as the AlarmManager holds them, once it holds this many. */
    private void fireReminders(int count) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApplication.getSystemService(Context.ALARM_SERVICE));
        // Waiting for the exact count keeps any alarm from firing before every item has scheduled
        // its own.
        mApp.waitFor("the reminders", () -> alarms.getScheduledAlarms().size() == count);
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
        }
        // Idling runs the receivers' queued work, so the notifications are posted before the
        // caller reads them.
        mApp.idle();
    }

    /** Opens the notification of this text while the first hub is current; the item's text shown. */
    private String open(String text, int viewId) {
        // Home is made current first so that the switch checked below can only come from the
        // notification's intent.
        mApplication.setCurrentGroupId(mHomeId);
        for (Notification notification : notifications()) {
            if (text.equals(text(notification))) {
                Activity opened = mApp.start(shadowOf(notification.contentIntent).getSavedIntent());
                // Every notification this test opens belongs to Work, so each one must make Work
                // current.
                assertEquals(mWorkId, mApplication.getCurrentGroupId());
                return ((TextView) opened.findViewById(viewId)).getText().toString();
            }
        }
        throw new AssertionError("no notification " + text);
    }

    /** A push of this note, its id as the message; waits for its notification. */
    private void push(String hubId, String noteId) {
        // The count is taken before the push; the wait passes only when a notification is added,
        // not when an existing one is replaced.
        int shown = notifications().size();
        // A null uid sends the push with no sender user.
        PushTest.push(mApplication, hubId, null, noteId, noteId);
        mApp.waitFor("the push's notification", () -> notifications().size() > shown);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String text(Notification notification) {
        // String.valueOf turns a missing text into the string "null" instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
