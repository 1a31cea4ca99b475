package com.belvomex.hubapp.calendar;

import android.content.Context;
import android.content.ContextWrapper;
import android.provider.Settings;

import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.dataaccess.HubServer;
import com.belvomex.hubapp.dataaccess.StandIn;
import com.belvomex.hubapp.dataaccess.dao.Group;
import com.belvomex.hubapp.dataaccess.dao.Invitation;
import com.belvomex.hubapp.util.DbUtils;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Manager;
import com.couchbase.lite.android.AndroidContext;
import com.couchbase.lite.replicator.Replication;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import java.util.concurrent.Callable;

import dagger.ObjectGraph;

/**
 * A member signed in with one hub, as sign-up leaves the app: the account, the hub set current and
 * its database seeded from stubs/server, the session loaded.
 */
final class SignedInHub {
    static final String PASSWORD = "p@ss:1";

    final HubApplication app;
    final Session session;
    final String userId;
    /** The current hub, the first of groupIds. */
    final String groupId;
    final List<String> groupIds;

    private SignedInHub(HubApplication app, Session session, String userId, List<String> groupIds) {
        this.app = app;
        this.session = session;
        this.userId = userId;
        this.groupId = groupIds.get(0);
        this.groupIds = groupIds;
    }

    static SignedInHub create(String name, String... hubNames) throws Exception {
        StandIn.assumeRunning();
        HubApplication app = (HubApplication) RuntimeEnvironment.getApplication();
        // Parse.initialize (app start) makes android.net.SSLCertificateSocketFactory the https
        // default; under Robolectric it has no AndroidOpenSSL provider to cast its sockets to.
        HttpsURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
        // A device has an ANDROID_ID (Robolectric's has none); hub events record their device
        // calendar rows under it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        String userId = StandIn.await(cb -> new HubServer(app).createUser(
                StandIn.uniqueEmail(name.toLowerCase().replace(' ', '.')), PASSWORD, name, null, cb));
        StandIn.signIn(app, userId, PASSWORD);
        List<String> groupIds = new ArrayList<>();
        for (String hubName : hubNames) {
            groupIds.add(StandIn.<Group>await(cb -> new HubServer(app).createGroup(hubName, cb)).getId());
        }
        app.setGroupIds(groupIds);
        app.setCurrentGroupId(groupIds.get(0));

        ObjectGraph graph = ReflectionHelpers.getField(app, "mObjectGraph");
        Session session = graph.get(Session.class);
        session.seedDatabase(userId, PASSWORD, app.getGroupIds());
        for (String groupId : groupIds) {
            waitFor(() -> app.getDb(groupId).getExistingDocument(groupId) != null);
        }
        session.loadAccount();
        ShadowLooper.idleMainLooper();
        return new SignedInHub(app, session, userId, groupIds);
    }

    /**
     * Another member: signed up, invited by this one and joined through the backend. Returns the
     * member's user id (password PASSWORD).
     */
    String addMember(String name) throws Exception {
        String email = StandIn.uniqueEmail(name.toLowerCase().replace(' ', '.'));
        String memberId = StandIn.await(cb -> new HubServer(app).createUser(email, PASSWORD, name, null, cb));
        Invitation invite = new Invitation();
        invite.setGroupId(groupId);
        invite.setGroupName(session.getCurrentGroup().getName());
        invite.setInviterName("Ann");
        invite.setEmailAddresses(Collections.singletonList(email));
        StandIn.<Void>await(cb -> new HubServer(app).createInvitations(Collections.singletonList(invite), cb));
        HubServer member = new HubServer(memberId, PASSWORD);
        String inviteId = member.synchronousGetInvitations(memberId, PASSWORD).get(0).getId();
        StandIn.<List<Group>>await(cb -> member.acceptInvitations(Collections.singletonList(inviteId), cb));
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
                android.net.Uri.encode(PASSWORD), groupId));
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
