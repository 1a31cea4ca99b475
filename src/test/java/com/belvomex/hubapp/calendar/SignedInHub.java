package com.belvomex.hubapp.calendar;

import android.content.Context;
import android.content.ContextWrapper;
import android.provider.Settings;

import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.dataaccess.HubServer;
import com.belvomex.hubapp.dataaccess.StandIn;
import com.belvomex.hubapp.dataaccess.dao.Group;
import com.belvomex.hubapp.testing.Accounts;
import com.belvomex.hubapp.testing.App;
import com.belvomex.hubapp.util.DbUtils;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Manager;
import com.couchbase.lite.android.AndroidContext;
import com.couchbase.lite.replicator.Replication;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A member signed in with hubs (the first current) through testing.Accounts, on a device with an
 * ANDROID_ID (Robolectric's has none; hub events record their device calendar rows under it).
 */
final class SignedInHub {
    final HubApplication app = Accounts.application();
    final Session session;
    final String userId;
    /** The current hub, the first of groupIds. */
    final String groupId;
    final List<String> groupIds = new ArrayList<>();

    SignedInHub(App driver, String name, String... hubNames) throws Exception {
        StandIn.requireRunning();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        userId = Accounts.createUser(StandIn.uniqueEmail(name.toLowerCase().replace(' ', '.')), name);
        for (String hubName : hubNames) {
            groupIds.add(Accounts.createHub(userId, hubName).getId());
        }
        Accounts.signIn(driver, userId, groupIds);
        groupId = groupIds.get(0);
        session = Accounts.session();
    }

    /** Another member, invited by this one and joined through the backend; the member's user id. */
    String addMember(String name) throws Exception {
        String email = StandIn.uniqueEmail(name.toLowerCase().replace(' ', '.'));
        String memberId = Accounts.createUser(email, name);
        Group hub = new Group();
        hub.setId(groupId);
        hub.setName(session.getCurrentGroup().getName());
        Accounts.invite(userId, hub, email);
        HubServer member = new HubServer(memberId, Accounts.PASSWORD);
        String inviteId = member.synchronousGetInvitations(memberId, Accounts.PASSWORD).get(0).getId();
        StandIn.<List<Group>>await(cb -> member.acceptInvitations(java.util.Collections.singletonList(inviteId), cb));
        return memberId;
    }

    /**
     * The hub's database on another member's device, pulled from the backend (the URL the pull
     * service uses) until the document is there.
     */
    Document pullOnMemberDevice(String memberId, File dir, String docId) throws Exception {
        Context context = new ContextWrapper(app) {
            @Override
            public File getFilesDir() {
                return dir;
            }
        };
        Database db = new Manager(new AndroidContext(context), null).openDatabase("group_" + groupId,
                DbUtils.DEFAULT_GET_DB_OPTIONS);
        URL url = new URL(String.format("https://%s:%s@s2couch.example/group_%s", memberId,
                android.net.Uri.encode(Accounts.PASSWORD), groupId));
        long end = System.currentTimeMillis() + 30000;
        while (db.getExistingDocument(docId) == null && System.currentTimeMillis() < end) {
            Replication pull = db.createPullReplication(url);
            CountDownLatch stopped = new CountDownLatch(1);
            pull.addChangeListener(event -> {
                if (event.getSource().getStatus() == Replication.ReplicationStatus.REPLICATION_STOPPED) {
                    stopped.countDown();
                }
            });
            pull.start();
            stopped.await(30, TimeUnit.SECONDS);
            ShadowLooper.idleMainLooper();
        }
        return db.getExistingDocument(docId);
    }

    /**
     * Runs the main looper until the condition gives a value other than null or false (as
     * background work lands there), and returns it.
     */
    static <T> T waitFor(Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        T value;
        while ((value = condition.call()) == null || Boolean.FALSE.equals(value)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return value;
    }
}
