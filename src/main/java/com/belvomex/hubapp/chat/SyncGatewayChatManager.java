/*
 * Implements ChatManager by syncing a local Couchbase Lite database named "sync_gateway" with a
 * remote Sync Gateway through one continuous pull and one continuous push replication.
 * ensureConnected opens the database lazily, builds a URL carrying the session user's credentials,
 * and starts both replications. stop halts and drops the replications but keeps the database open,
 * so a later ensureConnected reconnects. sendMessage saves a DirectMessage document locally for
 * the push replication to upload. It depends on a prior successful ensureConnected having opened
 * mDatabase and on a logged-in user.
 */
package com.belvomex.hubapp.chat;

import android.net.Uri;
import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Manager;
import com.couchbase.lite.SavedRevision;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.replicator.Replication;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.auth.User;
import com.belvomex.hubapp.util.DbUtils;
import com.belvomex.hubapp.util.DocUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class SyncGatewayChatManager implements ChatManager {
    private static final String TAG = SyncGatewayChatManager.class.getSimpleName();

    private final Session mSession;
    private final Manager mDbManager;

    /**
     * Opened on the first connect and reused across later reconnects.
     */
    private Database mDatabase;
    private Replication mPullReplication;
    private Replication mPushReplication;

    public SyncGatewayChatManager(Session session, Manager dbManager) {
        mSession = session;
        mDbManager = dbManager;
    }

    @Override
    public void start() {
        ensureConnected();
    }

    @Override
    public void ensureConnected() {
        // Both replications are set only after a full connect, and stop nulls them, so this check
        // tells whether a connect is needed.
        if (mPullReplication != null && mPushReplication != null) {
            Log.i(TAG, "chat already connected");
            return;
        }

        User user = mSession.getUser();
        // Returning without side effects lets a later call connect once a user is present.
        if (user == null) {
            Log.i(TAG, "no user: not connecting to chat");
            return;
        }

        if (mDatabase == null) {
            try {
                mDatabase = mDbManager.openDatabase("sync_gateway", DbUtils.DEFAULT_GET_DB_OPTIONS);
            } catch (CouchbaseLiteException e) {
                Log.e(TAG, "failed to get db sync_gateway", e);
                return;
            }
        }

        URL remoteUrl;
        try {
            // Credentials go in the URL's user-info part. The password is URI-encoded so
            // characters such as '@' or ':' cannot break the URL; the user id is encoded likewise.
            String sgRemoteUrlFormat = "https://%s:%s@sg.sample-host.example:4984/sync_gateway";
            // Encoding keeps the user-info part valid; for example, a password "a@b" becomes
            // "a%40b".
            remoteUrl = new URL(String.format(sgRemoteUrlFormat, Uri.encode(user.getId()),
                    Uri.encode(user.getPassword())));
        } catch (MalformedURLException e) {
            Log.e(TAG, "failed to create URL", e);
            return;
        }

        // Pull and push use the same authenticated URL.
        mPullReplication = mDatabase.createPullReplication(remoteUrl);
        // A continuous replication keeps watching for changes until stop is called, rather than
        // finishing after one pass.
        mPullReplication.setContinuous(true);
        mPullReplication.addChangeListener(new Replication.ChangeListener() {
            @Override
            public void changed(Replication.ChangeEvent changeEvent) {
                Log.i(TAG, "SG pull replication had change event " + changeEvent);
            }
        });
        mPullReplication.start();

        // The push replication uploads locally saved documents, including the messages from
        // sendMessage.
        mPushReplication = mDatabase.createPushReplication(remoteUrl);
        mPushReplication.setContinuous(true);
        mPushReplication.start();
        Log.i(TAG, "replications started");
    }

    @Override
    public void stop() {
        if (mPullReplication != null) {
            mPullReplication.stop();
            // Nulling the field makes the next ensureConnected create fresh replications.
            mPullReplication = null;
        }
        if (mPushReplication != null) {
            mPushReplication.stop();
            mPushReplication = null;
        }
    }

    @Override
    public void sendMessage(String toJabberId, String message) {
        // The new document gets a generated id, so every message is saved as its own document.
        UnsavedRevision rev = mDatabase.createDocument().createRevision();
        Map<String, Object> props = rev.getProperties();
        props.put("type", "DirectMessage");
        props.put("message", message);
        props.put("receiverId", toJabberId);
        props.put("read", false);
        // getUser() is dereferenced directly, so a session without a user fails here.
        String currentUserId = mSession.getUser().getId();
        props.put("createdBy", currentUserId);
        props.put("updatedBy", currentUserId);
        // A single timestamp is used for both fields because the document is new.
        String now = DocUtils.nowDateString();
        props.put("createdAt", now);
        props.put("updatedAt", now);

        try {
            SavedRevision savedRev = rev.save();
            if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "saved direct message " + savedRev.getDocument().getId() + ", rev: " +
                        savedRev.getId());
            }
        } catch (CouchbaseLiteException e) {
            // A failed save is only logged; the caller is not told that the message was not
            // stored.
            Log.e(TAG, "failed to save direct message", e);
        }
    }

}
