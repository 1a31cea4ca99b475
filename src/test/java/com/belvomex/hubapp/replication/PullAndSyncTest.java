/*
 * Runs the app's replication paths against the server. setUp creates a user and a hub on the
 * server, and each test signs in with or without that hub. The tests cover three paths:
 * CouchDbPullService pulling a hub that has no local database and announcing it by local
 * broadcast, two-way replication while the app is launched and its stop when App closes, and the
 * update broadcast for a note saved in the same transaction as a document without a type. save
 * writes one revision carrying text, and adds type and groupId only when a type is given.
 */
package com.belvomex.hubapp.replication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.belvomex.hubapp.Constants;
import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.dataaccess.StandIn;
import com.belvomex.hubapp.testing.Accounts;
import com.belvomex.hubapp.testing.App;
import com.belvomex.hubapp.testing.AppTestRunner;
import com.belvomex.hubapp.testing.ServerDocs;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.TransactionalTask;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.replicator.Replication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 2: pulls of missing hub databases, and replication while the app is open. */
@RunWith(AppTestRunner.class)
public class PullAndSyncTest {
    private final App mApp = new App();
    private HubApplication mApplication;
    private String mUserId;
    private String mHubId;

    @Before
    public void setUp() throws Exception {
        StandIn.requireRunning();
        mApplication = Accounts.application();
        mUserId = Accounts.createUser(StandIn.uniqueEmail("pam"), "Pam");
        mHubId = Accounts.createHub(mUserId, "Pams").getId();
    }

    @After
    public void tearDown() {
        mApp.close();
    }

    @Test
    public void pullServicePullsAHubWithoutDatabaseAndSaysSo() throws Exception {
        // Signed in with no hub ids, so the hub has no local database yet.
        Accounts.signIn(mApp, mUserId, Collections.<String>emptyList());
        final List<String> finished = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(mApplication).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each finished pull is recorded by the group id it carries.
                finished.add(intent.getStringExtra(CouchDbPullService.BROADCAST_EXTRA_GROUP_ID));
            }
        }, new IntentFilter(CouchDbPullService.BROADCAST_ACTION));
        // The precondition: no local database exists for the hub before the service starts.
        assertNull(mApplication.getDbServer().getExistingDatabase("group_" + mHubId));
        // as HubApplication starts it for the hubs it has no database of
        mApplication.startService(CouchDbPullService.getStartIntent(mApplication, Collections.singleton(mHubId)));
        mApp.waitFor("the pull finished", () -> finished.contains(mHubId));
        Database db = mApplication.getDbServer().getExistingDatabase("group_" + mHubId);
        // The pulled database holds the hub's own document, whose id is the hub id.
        assertEquals("Pams", db.getExistingDocument(mHubId).getProperty("name"));
    }

    @Test
    public void whileTheAppIsOpenChangesGoBothWays() throws Exception {
        Accounts.signIn(mApp, mUserId, Collections.singletonList(mHubId));
        // Replication runs while the app is launched.
        mApp.launch();
        Database db = mApplication.getDb(mHubId);
        Document note = save(db, db.createDocument(), "Note", "written here");
        // Polls the server until the locally saved note is there.
        mApp.waitFor("the note on the server", () -> ServerDocs.get(mUserId, mHubId, note.getId()));
        // A note written straight to the server under the fixed id "elsewhere", which must then
        // reach the local database.
        ServerDocs.put(mUserId, mHubId, new JSONObject().put("_id", "elsewhere").put("type", "Note").put("text", "written elsewhere"));
        mApp.waitFor("the other note here", () -> db.getExistingDocument("elsewhere"));

        // Closing the app should stop replication, so the wait passes only once none of the
        // database's replications is running.
        mApp.close();
        mApp.waitFor("the replications stopped", () -> {
            for (Replication replication : db.getAllReplications()) {
                if (replication.isRunning()) {
                    return false;
                }
            }
            return true;
        });
    }

    @Test
    public void changesAfterOneWithoutTypeAreStillHandled() throws Exception {
        Accounts.signIn(mApp, mUserId, Collections.singletonList(mHubId));
        final Database db = mApplication.getDb(mHubId);
        // An array, so the anonymous task can hand the saved documents back.
        final Document[] docs = new Document[2];
        // one change batch: a document with no type, then a note
        db.runInTransaction(new TransactionalTask() {
            @Override
            public boolean run() {
                try {
                    docs[0] = save(db, db.createDocument(), null, "no type");
                    docs[1] = save(db, db.createDocument(), "Note", "a note");
                    return true;
                } catch (CouchbaseLiteException e) {
                    return false;
                }
            }
        });
        Intent update = null;
        // Scans every broadcast Robolectric recorded, keeping the last update that names the note.
        for (Intent intent : shadowOf(mApplication).getBroadcastIntents()) {
            if (Constants.INTENT_UPDATE.equals(intent.getAction()) && docs[1].getId().equals(intent.getStringExtra(Constants.ITEM_ID))) {
                update = intent;
            }
        }
        assertNotNull("no update for the note", update);
        // The update carries the note's type and hub even though the typeless document came first
        // in the batch.
        assertEquals("Note", update.getStringExtra(Constants.ITEM_TYPE));
        assertEquals(mHubId, update.getStringExtra(Constants.GROUP_ID));
    }

    private Document save(Database db, Document doc, String type, String text) throws CouchbaseLiteException {
        Map<String, Object> props = new HashMap<>();
        // Without a type the document gets no groupId either, so it matches no item type.
        if (type != null) {
            props.put("type", type);
            props.put("groupId", mHubId);
        }
        props.put("text", text);
        UnsavedRevision revision = doc.createRevision();
        // setProperties replaces the revision's properties with exactly this map.
        revision.setProperties(props);
        revision.save();
        return doc;
    }
}
