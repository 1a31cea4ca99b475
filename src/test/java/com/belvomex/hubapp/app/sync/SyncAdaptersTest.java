/*
 * Runs the document and file upload sync adapters through the sync manager, signed in as a fresh
 * user who owns one hub, and checks the results on the server that ServerDocs reads and writes.
 * setUp creates the user and the hub, signs the App driver in and keeps the application and its
 * current account. Each test passes that account to Syncs.run together with an authority and
 * extras. The document test saves a note locally and pushes it, then writes a server document and
 * pulls it. The upload test queues a cover and an avatar change and follows both to their uploaded
 * URLs.
 */
package com.belvomex.hubapp.app.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.database.Cursor;

import com.belvomex.hubapp.BuildConfig;
import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.app.providers.FileUploadContract;
import com.belvomex.hubapp.dataaccess.StandIn;
import com.belvomex.hubapp.testing.Accounts;
import com.belvomex.hubapp.testing.App;
import com.belvomex.hubapp.testing.AppTestRunner;
import com.belvomex.hubapp.testing.ServerDocs;
import com.belvomex.hubapp.testing.Syncs;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.UnsavedRevision;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Job 3: the document and file upload sync adapters, run by the sync manager as registered. */
@RunWith(AppTestRunner.class)
public class SyncAdaptersTest {
    /** The authority res/xml/sync_documents.xml registers DocumentSyncAdapter under. */
    private static final String DOCUMENTS = "com.belvomex.hubapp.providers.DocumentSyncProvider";
    /**
     * JUnit builds a new test object for each test, so each test gets its own driver, which
     * tearDown closes.
     */
    private final App mApp = new App();
    private HubApplication mApplication;
    private String mUserId;
    private String mHubId;
    private Account mAccount;

    @Before
    public void setUp() throws Exception {
        // Called before any account is made, so the user, hub and sign-in below only happen once
        // StandIn.requireRunning has returned.
        StandIn.requireRunning();
        mUserId = Accounts.createUser(StandIn.uniqueEmail("dee"), "Dee");
        mHubId = Accounts.createHub(mUserId, "Dees").getId();
        // Signing in with a list that holds only this hub's id gives the session exactly one hub,
        // the one the tests reach through mHubId.
        Accounts.signIn(mApp, mUserId, Collections.singletonList(mHubId));
        mApplication = Accounts.application();
        // Read after signIn, so it is the account of the user who has just signed in; both
        // adapters are run for it.
        mAccount = mApplication.getCurrentUserAccount();
    }

    @After
    public void tearDown() {
        mApp.close();
    }

    @Test
    public void documentSyncPushesThenPullsOneHub() throws Exception {
        Database db = mApplication.getDb(mHubId);
        Document note = db.createDocument();
        Map<String, Object> props = new HashMap<>();
        props.put("type", "Note");
        props.put("groupId", mHubId);
        props.put("text", "written here");
        // Saving the note before the sync gives the push a local change to send, and the server
        // copy is then looked up under the same document id.
        UnsavedRevision revision = note.createRevision();
        revision.setProperties(props);
        revision.save();
        // The server is read straight after this call with no wait, so the push must have finished
        // when Syncs.run returns.
        Syncs.run(mApp, DOCUMENTS, mAccount, DocumentSyncAdapter.extrasForPush(mHubId));
        assertEquals("written here", ServerDocs.get(mUserId, mHubId, note.getId()).getString("text"));

        // Written straight to the server under the fixed id "elsewhere", so only the pull can
        // bring it into the local database.
        ServerDocs.put(mUserId, mHubId, new JSONObject().put("_id", "elsewhere").put("type", "Note")
                .put("groupId", mHubId).put("text", "written elsewhere"));
        Syncs.run(mApp, DOCUMENTS, mAccount, DocumentSyncAdapter.extrasForPull(mHubId));
        assertEquals("written elsewhere", db.getExistingDocument("elsewhere").getProperty("text"));
    }

    @Test
    public void uploadSyncPutsACoverOnTheHubAndAnAvatarOnTheUser() throws Exception {
        // The two arrays share their first four bytes and differ after them, so each download can
        // be matched to the array it came from.
        byte[] cover = { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 1, 2, 3, 4 };
        byte[] avatar = { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 5, 6, 7 };
        // as the picture picker does
        Accounts.session().getGroup(mHubId).updateCoverImage(cover);
        // The cover goes on the hub and the avatar on the user, so each call queues one upload.
        Accounts.session().getUser().updateAvatar(avatar);
        String authority = BuildConfig.FILE_UPLOAD_PROVIDER_AUTHORITY;
        // Waits until the sync manager holds two requests for this account and authority, one for
        // each call above; running sooner could miss the second request.
        mApp.waitFor("both uploads queued", () -> Syncs.requested(mAccount, authority) == 2);
        // Passes the extras of the requested sync, so the adapter runs as the sync manager would
        // start it.
        Syncs.run(mApp, authority, mAccount, Syncs.requestedExtras(mAccount, authority));

        Database db = mApplication.getDb(mHubId);
        // The cover URL is set on the hub's document in the local database, so that property is
        // polled until it is not null.
        String coverUrl = mApp.waitFor("the hub's new cover",
                () -> (String) db.getExistingDocument(mHubId).getProperty("coverImage"));
        // The URL must start with the cover folder, then the hub id and a dash; whatever follows
        // the dash is not checked.
        assertTrue(coverUrl, coverUrl.startsWith("https://hub-data.s3.amazonaws.com/images/cover/" + mHubId + "-"));
        assertArrayEquals(cover, download(coverUrl));
        // The avatar URL is read from the user's document on the server, not locally, and polled
        // until profileImage is present.
        String avatarUrl = mApp.waitFor("the user's new avatar",
                () -> ServerDocs.get(mUserId, mHubId, mUserId).optString("profileImage", null));
        assertTrue(avatarUrl, avatarUrl.startsWith("https://hub-data.s3.amazonaws.com/images/avatar/" + mUserId + "-"));
        assertArrayEquals(avatar, download(avatarUrl));
        // With both uploads done, the upload table must hold no rows, which shows that a finished
        // upload leaves nothing queued.
        try (Cursor rows = mApplication.getContentResolver().query(FileUploadContract.Files.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }

    /**
     * Reads the whole body at the URL into memory; it is used only on the two uploaded image URLs.
     */
    private static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
