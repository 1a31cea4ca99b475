/*
 * Checks push handling. After launch the app sends its token to the server, the installation
 * subscribes to the user's channel, and a push for a note makes the app pull that note's hub and
 * post a notification for the hub. The static push builds the intent the push service would
 * deliver and starts whichever service the manifest resolves for it; NotificationsTest reuses it
 * too. Notifications are looked up by the id GroupNotification gives the hub, so successive pushes
 * of one hub update a single notification. One push shows one item that opens the note. Later
 * pushes stack as lines that open the main screen until the delete intent resets them.
 */
package com.belvomex.hubapp.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.belvomex.hubapp.BuildConfig;
import com.belvomex.hubapp.Constants;
import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.activity.MainActivity;
import com.belvomex.hubapp.activity.NoteDetailActivity;
import com.belvomex.hubapp.app.receivers.NotificationDismissedReceiver;
import com.belvomex.hubapp.dataaccess.StandIn;
import com.belvomex.hubapp.testing.Accounts;
import com.belvomex.hubapp.testing.App;
import com.belvomex.hubapp.testing.AppTestRunner;
import com.belvomex.hubapp.testing.ServerDocs;
import com.couchbase.lite.Database;
import com.couchbase.lite.replicator.Replication;
import com.parse.ParseInstallation;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Collections;
import java.util.List;

/** Job 4: push registration, and pushes turned into a pull and a notification of their hub. */
@RunWith(AppTestRunner.class)
public class PushTest {
    private final App mApp = new App();
    private HubApplication mApplication;
    private String mUserId;
    private String mHubId;

    @Before
    public void setUp() throws Exception {
        StandIn.requireRunning();
        mApplication = Accounts.application();
        mUserId = Accounts.createUser(StandIn.uniqueEmail("pia"), "Pia");
        mHubId = Accounts.createHub(mUserId, "Pias").getId();
        Accounts.signIn(mApp, mUserId, Collections.singletonList(mHubId));
    }

    @After
    public void tearDown() {
        mApp.close();
    }

    @Test
    public void openingTheAppSendsThePushTokenToTheServer() {
        mApp.launch();
        // set once the server took the token
        mApp.waitFor("the token sent", () -> mApplication.getPreferences().getBoolean(Constants.PREF_SENT_GCM_TOKEN, false));
    }

    @Test
    public void signedInDeviceSubscribesToTheUsersChannel() {
        mApp.waitFor("the user's channel", () -> {
            // getList can return null before any channel is set, hence the null check; the user's
            // channel is "u_" followed by the user id.
            List<Object> channels = ParseInstallation.getCurrentInstallation().getList("channels");
            return channels != null && channels.contains("u_" + mUserId);
        });
    }

    @Test
    public void aPushWhileClosedPullsItsHubAndNotifiesTheItem() throws Exception {
        // The note is on the server before the push, so the pull the push starts has something to
        // bring down.
        ServerDocs.put(mUserId, mHubId, new JSONObject().put("_id", "n1").put("type", "Note").put("text", "Hello"));
        push("n1", "Pia posted a note");
        mApp.waitFor("the note pulled", () -> mApplication.getDb(mHubId).getExistingDocument("n1"));
        Notification notification = mApp.waitFor("the notification", this::notification);
        // The title is the hub's name and the text is the push's message.
        assertEquals("Pias", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Pia posted a note", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NoteDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("n1", open.getStringExtra(Constants.ITEM_ID));
        // The intent carries both the note id and its hub id, so opening it can show the note in
        // the right hub.
        assertEquals(mHubId, open.getStringExtra(Constants.CURRENT_GROUP_ID));
    }

    @Test
    public void pushesOfAHubStackUntilDismissed() throws Exception {
        push("n1", "first");
        // Waiting for the first notification keeps the two pushes from being handled as one.
        mApp.waitFor("the first notification", this::notification);
        push("n2", "second");
        // The wait returns the notification only once it has text lines, that is, once the second
        // push has stacked onto the first.
        Notification stacked = mApp.waitFor("two lines", () -> {
            Notification n = notification();
            return n != null && n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES) != null ? n : null;
        });
        // The lines run newest first.
        assertArrayEquals(new String[] { "second", "first" }, strings(stacked.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
        // A stacked notification opens the main screen instead of a single note.
        assertEquals(MainActivity.class.getName(), shadowOf(stacked.contentIntent).getSavedIntent().getComponent().getClassName());

        Intent dismissed = shadowOf(stacked.deleteIntent).getSavedIntent();
        // Calling the receiver with the saved delete intent acts as the user dismissing the
        // notification.
        new NotificationDismissedReceiver().onReceive(mApplication, dismissed);
        push("n3", "third");
        Notification single = mApp.waitFor("a new single notification", () -> {
            Notification n = notification();
            return n != null && "third".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))) ? n : null;
        });
        // After the dismissal the third push starts a new single notification, which opens its
        // note again.
        assertEquals(NoteDetailActivity.class.getName(), shadowOf(single.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aPushWhileOpenLeavesThePullToTheRunningReplications() {
        mApp.launch();
        Database db = mApplication.getDb(mHubId);
        // Two replications on an open app are its continuous push and pull.
        mApp.waitFor("continuous push and pull", () -> db.getAllReplications().size() == 2);
        push("n1", "hello");
        mApp.waitFor("the notification", this::notification);
        // Every replication is still continuous, so the push added no one-shot pull.
        for (Replication replication : db.getAllReplications()) {
            assertTrue(replication.isContinuous());
        }
    }

    private void push(String noteId, String message) {
        push(mApplication, mHubId, mUserId, noteId, message);
        // Idling lets the started service run before the test goes on.
        mApp.idle();
    }

    /**
     * A Note push of this hub from this user (none: null) as the push service hands it over: to
     * the service the manifest registers for it.
     */
    static void push(HubApplication application, String hubId, String uid, String noteId, String message) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(BuildConfig.APPLICATION_ID);
        // resolveService returns null when no service in the package matches, and the next line
        // would then throw.
        ResolveInfo listener = application.getPackageManager().resolveService(push, 0);
        // An explicit class name makes startService deliver the intent to exactly the resolved
        // service.
        push.setClassName(application, listener.serviceInfo.name);
        Bundle data = new Bundle();
        // "from" is set to the app's own sender id resource.
        data.putString("from", application.getString(R.string.gcm_defaultSenderId));
        // As used here, "gids" carries the hub id, "aids" the note id and "message" the
        // notification text.
        data.putString("gids", hubId);
        data.putString("aids", noteId);
        data.putString("t", "Note");
        // putString accepts a null uid and stores it under the key.
        data.putString("uid", uid);
        data.putString("message", message);
        application.startService(push.putExtras(data));
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotification returns null until the hub's notification exists, which the waitFor
        // callers treat as not done yet.
        return shadowOf(manager).getNotification(new com.belvomex.hubapp.data.GroupNotification(mApplication, mHubId).getNotificationId());
    }

    private static String[] strings(CharSequence[] lines) {
        // The lines are copied to String so that assertArrayEquals compares them with the expected
        // strings.
        String[] strings = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            strings[i] = lines[i].toString();
        }
        return strings;
    }
}
