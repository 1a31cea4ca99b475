package com.belvomex.hubapp.calendar;

import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.dataaccess.HubServer;
import com.belvomex.hubapp.dataaccess.StandIn;
import com.belvomex.hubapp.dataaccess.dao.Group;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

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
    final String groupId;

    private SignedInHub(HubApplication app, Session session, String userId, String groupId) {
        this.app = app;
        this.session = session;
        this.userId = userId;
        this.groupId = groupId;
    }

    static SignedInHub create(String name, String hubName) throws Exception {
        StandIn.assumeRunning();
        HubApplication app = (HubApplication) RuntimeEnvironment.getApplication();
        // Parse.initialize (app start) makes android.net.SSLCertificateSocketFactory the https
        // default; under Robolectric it has no AndroidOpenSSL provider to cast its sockets to.
        HttpsURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
        String userId = StandIn.await(cb -> new HubServer(app).createUser(
                StandIn.uniqueEmail(name.toLowerCase().replace(' ', '.')), PASSWORD, name, null, cb));
        StandIn.signIn(app, userId, PASSWORD);
        Group group = StandIn.await(cb -> new HubServer(app).createGroup(hubName, cb));
        app.setGroupIds(Collections.singleton(group.getId()));
        app.setCurrentGroupId(group.getId());

        ObjectGraph graph = ReflectionHelpers.getField(app, "mObjectGraph");
        Session session = graph.get(Session.class);
        session.seedDatabase(userId, PASSWORD, app.getGroupIds());
        waitFor(() -> app.getDb(group.getId()).getExistingDocument(group.getId()) != null);
        session.loadAccount();
        ShadowLooper.idleMainLooper();
        return new SignedInHub(app, session, userId, group.getId());
    }

    /** Runs the main looper until the condition holds, as background work lands there. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
