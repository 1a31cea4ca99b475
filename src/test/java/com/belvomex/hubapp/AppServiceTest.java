package com.belvomex.hubapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.database.Cursor;

import com.belvomex.hubapp.dataaccess.HubServer;
import com.belvomex.hubapp.dataaccess.StandIn;
import com.belvomex.hubapp.dataaccess.dao.Group;
import com.belvomex.hubapp.provider.RosterProvider;
import com.belvomex.hubapp.testing.Accounts;
import com.belvomex.hubapp.testing.App;
import com.belvomex.hubapp.testing.AppTestRunner;
import com.belvomex.hubapp.testing.ServerDocs;
import com.belvomex.hubapp.testing.Syncs;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.replicator.Replication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Job 6: AppService, bound while a screen is open, runs sync and chat and checks the credentials;
 * unbound, it stops them and compacts the hub databases. (Its calendar clean-up is in
 * CalendarJobsTest.)
 */
@RunWith(AppTestRunner.class)
public class AppServiceTest {
    /** The authority res/xml/sync_documents.xml registers DocumentSyncAdapter under. */
    private static final String DOCUMENTS = "com.belvomex.hubapp.providers.DocumentSyncProvider";
    /**
     * One App per test; tearDown closes it even when a test has already closed it.
     */
    private final App mApp = new App();
    private String mEmail;
    private String mUserId;
    private Group mHub;

    /**
     * Each test starts from its own user, with an email made unique by StandIn, so runs against
     * the same server don't collide.
     */
    @Before
    public void setUp() throws Exception {
        StandIn.requireRunning();
        mEmail = StandIn.uniqueEmail("ida");
        mUserId = Accounts.createUser(mEmail, "Ida");
        mHub = Accounts.createHub(mUserId, "Idas");
    }

    @After
    public void tearDown() {
        mApp.close();
    }

    @Test
    public void boundItSyncsAndChatsUnboundItStopsAndCompacts() throws Exception {
        // The second member joins before sign-in, so the hub already has someone to show in the
        // chat roster once the app starts.
        String memberId = join("Max");
        Accounts.signIn(mApp, mUserId, Collections.singletonList(mHub.getId()));
        Database db = Accounts.application().getDb(mHub.getId());
        Document note = db.createDocument();
        // Two saves give the note two revisions; the first one's id is kept to check later that
        // compaction dropped its body.
        String first = save(note, "draft");
        save(note, "final");
        // Before the app runs, the old revision's properties are still stored, so the check after
        // closing shows a real change.
        assertNotNull(note.getRevision(first).getProperties());

        mApp.launch();
        // Two is one continuous push plus one continuous pull on the hub's database.
        mApp.waitFor("continuous push and pull", () -> running(db) == 2);
        // The roster holds the member's chat jid, built from the user id.
        mApp.waitFor("the chat roster", () -> roster().contains(memberId + "@chat.messaging.example"));
        assertFalse(Accounts.session().hasPasswordChanged());

        mApp.close();
        mApp.waitFor("the replications stopped", () -> running(db) == 0);
        // Compaction drops the bodies of non-current revisions, so the first revision's properties
        // turn null.
        mApp.waitFor("the database compacted", () -> note.getRevision(first).getProperties() == null);
        // The current revision keeps its body; only history is compacted.
        assertNotNull(note.getCurrentRevision().getProperties());
    }

    @Test
    public void aPasswordChangedOnAnotherDeviceIsNoticedOnBind() throws Exception {
        Accounts.signIn(mApp, mUserId, Collections.singletonList(mHub.getId()));
        // The password changes on the server after sign-in, so the device's stored credentials no
        // longer match when the app starts.
        Accounts.changePassword(mEmail, "n3w:pw");
        mApp.launch();
        mApp.waitFor("the password found changed", () -> Accounts.session().hasPasswordChanged());
    }

    @Test
    public void unboundItRequestsAPushOfEachHubThatTheSyncManagerRuns() throws Exception {
        Accounts.signIn(mApp, mUserId, Collections.singletonList(mHub.getId()));
        Account account = Accounts.application().getCurrentUserAccount();
        mApp.launch();
        Document note = Accounts.application().getDb(mHub.getId()).createDocument();
        save(note, "written just before closing");
        mApp.close();

        // Closing requests exactly one sync of the documents authority for the signed-in account.
        assertEquals(1, Syncs.requested(account, DOCUMENTS));
        // The sync adapter is run with the same extras the request carried, as the sync manager
        // would.
        Syncs.run(mApp, DOCUMENTS, account, Syncs.requestedExtras(account, DOCUMENTS));
        // The note saved just before closing reaches the server through that sync.
        assertEquals("written just before closing", ServerDocs.get(mUserId, mHub.getId(), note.getId()).getString("text"));
        String line = ShadowLog.getLogsForTag("SyncDebug").get(0).msg;
        // The first SyncDebug log line names the hub and a delay in milliseconds. For example,
        // "pushed after 250ms" gives 250, which must stay below the test timeout converted from
        // seconds to milliseconds.
        Matcher delay = Pattern.compile("group " + mHub.getId() + " pushed after (\\d+)ms").matcher(line);
        assertTrue(line, delay.find() && Long.parseLong(delay.group(1)) < App.TIMEOUT_SECONDS * 1000);
    }

    /** A second member of the hub (invited, accepted on their own device); the user id. */
    private String join(String name) throws Exception {
        // The email prefix is the lowercased name, made unique.
        String email = StandIn.uniqueEmail(name.toLowerCase());
        String memberId = Accounts.createUser(email, name);
        Accounts.invite(mUserId, mHub, email);
        HubServer member = new HubServer(memberId, Accounts.PASSWORD);
        // The new user has only this one invitation, so the first entry is it.
        String inviteId = member.synchronousGetInvitations(memberId, Accounts.PASSWORD).get(0).getId();
        // Accepting runs with a callback; await blocks until it is called.
        StandIn.<List<Group>>await(cb -> member.acceptInvitations(Collections.singletonList(inviteId), cb));
        return memberId;
    }

    /**
     * Saves a new revision of a Note with this text and returns the new revision's id.
     */
    private static String save(Document doc, String text) throws Exception {
        Map<String, Object> props = new HashMap<>();
        // A new document has no current revision yet, so its first save starts from empty
        // properties.
        if (doc.getCurrentRevision() != null) {
            // Later saves copy the current properties first, so fields set earlier carry over into
            // the new revision.
            props.putAll(doc.getProperties());
        }
        props.put("type", "Note");
        props.put("text", text);
        UnsavedRevision revision = doc.createRevision();
        revision.setProperties(props);
        return revision.save().getId();
    }

    /**
     * Counts replications that are both running and continuous; one-shot or stopped replications
     * don't count.
     */
    private static int running(Database db) {
        int running = 0;
        for (Replication replication : db.getAllReplications()) {
            if (replication.isRunning() && replication.isContinuous()) {
                running++;
            }
        }
        return running;
    }

    /**
     * Every roster row's jid in cursor order; an empty roster gives an empty list.
     */
    private static List<String> roster() {
        List<String> jids = new ArrayList<>();
        // try-with-resources closes the cursor; getColumnIndexOrThrow throws if the provider has
        // no jid column.
        try (Cursor cursor = Accounts.application().getContentResolver().query(RosterProvider.CONTENT_URI, null, null, null, null)) {
            while (cursor.moveToNext()) {
                jids.add(cursor.getString(cursor.getColumnIndexOrThrow("jid")));
            }
        }
        return jids;
    }
}
