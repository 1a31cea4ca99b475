/*
 * Checks that two local Couchbase Lite databases of one group, each in its own temporary files
 * directory, converge through the server. setUp creates a user and a group on the server and signs
 * in, device opens a separate database per device name, and runOnce runs a one-shot replication
 * until it stops. The test pushes a note from one device and pulls it, together with the group's
 * document, on the other. It then sends an edit back the other way and checks that both ends hold
 * the same revision ids.
 */
package com.belvomex.hubapp.replication;

import static com.belvomex.hubapp.dataaccess.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import com.belvomex.hubapp.dataaccess.HubServer;
import com.belvomex.hubapp.dataaccess.StandIn;
import com.belvomex.hubapp.dataaccess.dao.Group;
import com.belvomex.hubapp.util.DbUtils;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Manager;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.android.AndroidContext;
import com.couchbase.lite.replicator.Replication;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A hub's database on two devices of one member, kept alike through stubs/server's group database. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GroupReplicationTest {
    /**
     * JUnit deletes these folders after each test, so every test starts with empty device
     * databases.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private String mUserId;
    private String mGroupId;

    @Before
    public void setUp() throws Exception {
        StandIn.requireRunning();
        Context context = RuntimeEnvironment.getApplication();
        // await turns the callback-based server call into its result.
        mUserId = await(cb -> new HubServer(context).createUser(StandIn.uniqueEmail("ed"), "p@ss:1", "Ed Fox", null, cb));
        StandIn.signIn(context, mUserId, "p@ss:1");
        // Called after signIn, since createGroup takes no user of its own.
        Group group = await(cb -> new HubServer(context).createGroup("Foxes", cb));
        mGroupId = group.getId();
    }

    private Database device(String name) throws Exception {
        final File dir = mFolder.newFolder(name);
        // Overriding getFilesDir gives each device its own directory, so two Managers hold
        // separate copies under the same database name.
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public File getFilesDir() {
                return dir;
            }
        };
        return new Manager(new AndroidContext(context), null).openDatabase("group_" + mGroupId, DbUtils.DEFAULT_GET_DB_OPTIONS);
    }

    /** Runs a one-shot replication to its end, as CouchDbPullService waits for its pulls. */
    private static void runOnce(Replication replication) throws Exception {
        final CountDownLatch stopped = new CountDownLatch(1);
        // The listener is added before start, so a replication that stops quickly is still seen.
        replication.addChangeListener(new Replication.ChangeListener() {
            @Override
            public void changed(Replication.ChangeEvent event) {
                if (event.getSource().getStatus() == Replication.ReplicationStatus.REPLICATION_STOPPED) {
                    stopped.countDown();
                }
            }
        });
        replication.start();
        // Fails with this message if the replication has not stopped within 30 seconds.
        assertTrue("replication still running", stopped.await(30, TimeUnit.SECONDS));
    }

    @Test
    public void documentSavedOnOneDeviceReachesTheOther() throws Exception {
        Database phone = device("phone");
        Database tablet = device("tablet");
        // the remote URLs the app builds: Group.getRemoteUrl for push, CouchDbPullService for pull
        String password = android.net.Uri.encode("p@ss:1");
        URL pushUrl = new URL(String.format("https://%s:%s@replica.example/group_%s", mUserId, password, mGroupId));
        URL pullUrl = new URL(String.format("https://%s:%s@s2couch.example/group_%s", mUserId, password, mGroupId));

        UnsavedRevision note = phone.createDocument().createRevision();
        note.getProperties().put("type", "Note");
        note.getProperties().put("groupId", mGroupId);
        note.getProperties().put("text", "Dinner at eight");
        // save returns the saved revision, and its id is what the pull is checked against.
        String noteRev = note.save().getId();
        String noteId = note.getDocument().getId();
        runOnce(phone.createPushReplication(pushUrl));

        runOnce(tablet.createPullReplication(pullUrl));
        Document copy = tablet.getExistingDocument(noteId);
        assertNotNull("note not pulled", copy);
        // The same revision id shows the tablet holds the phone's revision rather than a new one.
        assertEquals(noteRev, copy.getCurrentRevision().getId());
        assertEquals("Dinner at eight", copy.getProperty("text"));
        // The group's document created on the server arrives with the pull as well.
        Document groupDoc = tablet.getExistingDocument(mGroupId);
        assertEquals("Foxes", groupDoc.getProperty("name"));
        assertEquals(mUserId, ((List<?>) groupDoc.getProperty("userIds")).get(0));

        // The edit builds on the pulled revision, so it is a child of it rather than a conflicting
        // branch.
        UnsavedRevision edit = copy.createRevision();
        edit.getProperties().put("text", "Dinner at nine");
        String editRev = edit.save().getId();
        runOnce(tablet.createPushReplication(pushUrl));
        runOnce(phone.createPullReplication(pullUrl));
        // The phone's current revision is the tablet's edit after a push and a pull.
        assertEquals(editRev, phone.getExistingDocument(noteId).getCurrentRevision().getId());
        assertEquals("Dinner at nine", phone.getExistingDocument(noteId).getProperty("text"));
    }
}
