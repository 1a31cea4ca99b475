/*
 * Runs one-shot Couchbase Lite replications for a single group database, in the direction named in
 * the sync extras. onPerformSync reads a group ID and a direction tag from the extras, which
 * callers build with extrasForPush or extrasForPull, and dispatches to push or pull. Each of these
 * opens the existing local database "group_" plus the ID and builds the remote URL from the
 * account's name and stored password. If a matching replication is already running it returns;
 * otherwise it reuses a stopped non-continuous match or creates a new replication. The sync thread
 * then blocks until that replication stops or two minutes pass.
 */
package com.belvomex.hubapp.app.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Manager;
import com.couchbase.lite.replicator.Replication;
import com.belvomex.hubapp.log.RemoteLogger;
import com.belvomex.hubapp.util.SyncDebug;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Sync adapter to sync Couchbase document with a remote host.
 */
public class DocumentSyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String TAG = DocumentSyncAdapter.class.getSimpleName();

    /**
     * Bundle keys and direction tags shared by the extras builders and onPerformSync; the two tags
     * only need to differ from each other and from 0.
     */
    private static final String EXTRA_GROUP_ID = "groupId";
    private static final String EXTRA_DIRECTION = "direction";
    private static final int EXTRA_DIRECTION_PUSH = 0x82;
    private static final int EXTRA_DIRECTION_PULL = 0x83;

    private final Manager mDatabaseManager;
    /**
     * Used only after a push, where it and mLogger are handed to SyncDebug.pushCompleted; pulls
     * record nothing there.
     */
    private final SharedPreferences mPreferences;
    private final RemoteLogger mLogger;

    public DocumentSyncAdapter(Context context, Manager databaseManager, SharedPreferences prefs, RemoteLogger logger) {
        super(context, true /* auto initialize */);
        mDatabaseManager = databaseManager;
        mPreferences = prefs;
        mLogger = logger;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        if(Log.isLoggable(TAG, Log.DEBUG)){
            Log.d(TAG, "onPerformSync called");
        }
        String groupId = extras.getString(EXTRA_GROUP_ID);

        // An absent or empty group ID ends the sync here with syncResult untouched, so no error is
        // reported to the framework.
        if(TextUtils.isEmpty(groupId)){
            if(Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "sync failed: missing group ID");
            }
            return;
        }

        // Bundle.getInt yields 0 when the key is absent, which matches neither tag and falls to
        // the default branch, which only logs.
        int direction = extras.getInt(EXTRA_DIRECTION);

        switch(direction){
            case EXTRA_DIRECTION_PULL:
                pull(groupId, account);
                break;
            case EXTRA_DIRECTION_PUSH:
                push(groupId, account);
                break;
            default:
                if(Log.isLoggable(TAG, Log.ERROR)){
                    Log.e(TAG, "sync failed: unknown direction " + direction);
                }
        }
    }

    private void push(String groupId, Account account) {
        Database groupDatabase;

        try {
            groupDatabase = mDatabaseManager.getExistingDatabase("group_" + groupId);
        } catch (CouchbaseLiteException e) {
            Log.e(TAG, "failed to push group " + groupId + ": couldn't get database");
            return;
        }

        URL remoteUrl = getRemoteUrl(groupId, account);

        if(remoteUrl != null){
            boolean pushAlreadyRunning = false;
            boolean pushExists = false;
            Replication push = null;

            // every push replication to this remote is considered
            for (Replication r : groupDatabase.getAllReplications()) {
                // Remotes are compared by their full external form, which includes the encoded
                // user name and password, so after a password change, replications created with
                // the old URL no longer match and a new one is created.
                if(!r.isPull() && remoteUrl.toExternalForm().equals(r.getRemoteUrl().toExternalForm())) {
                    if(r.isRunning()) {
                        pushAlreadyRunning = true;
                        break;
                    } else if(!pushExists && !r.isContinuous()){
                        pushExists = true;
                        push = r;
                    }
                    // The loop stops only at a running push to this remote. If every stopped match
                    // is continuous, nothing is reused and a new push replication is created.
                }
            }

            if(pushAlreadyRunning){
                Log.d(TAG, "push replication already running for group " + groupId);
                return;
            }

            if(!pushExists){
                push = groupDatabase.createPushReplication(remoteUrl);
            }

            Log.d(TAG, "starting push replication for group " + groupId + ", " + push + ", " + Thread.currentThread());

            // Count of 1: the first change event that reports the replication as not running
            // releases the wait below, and the listener then removes itself so a reused
            // replication does not keep it for later runs.
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            push.addChangeListener(new Replication.ChangeListener() {
                @Override
                public void changed(Replication.ChangeEvent event) {
                    if(!event.getSource().isRunning()){
                        countDownLatch.countDown();
                        event.getSource().removeChangeListener(this);
                    }
                }
            });
            // The listener is attached before start so a stop reported right after starting still
            // counts down the latch.
            push.start();
            try {
                // The boolean result is not checked, so after a stop, a two-minute timeout or an
                // interrupt the method carries on in the same way and still records the push as
                // completed.
                countDownLatch.await(2, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                Log.e(TAG, "countdown latch for push to " + groupId + " interrupted", e);
            }

            Log.d(TAG, "finished push replication to group " + groupId + ", " + push + ", " + Thread.currentThread());
            SyncDebug.pushCompleted(mPreferences, groupId, mLogger);
        } else {
            Log.e(TAG, "couldn't push group " + groupId + " (no remote URL)");
        }
    }

    private void pull(String groupId, Account account) {
        Database groupDatabase;

        try {
            groupDatabase = mDatabaseManager.getExistingDatabase("group_" + groupId);
        } catch (CouchbaseLiteException e) {
            Log.e(TAG, "failed to pull group " + groupId + ": couldn't get database");
            return;
        }

        URL remoteUrl = getRemoteUrl(groupId, account);

        if (remoteUrl != null) {
            Replication pull = null;
            boolean pullAlreadyRunning = false;

            // As for push, this loop keeps scanning past stopped matches, so a running pull
            // anywhere in the list is detected. The first stopped non-continuous pull is the one
            // reused.
            for (Replication r : groupDatabase.getAllReplications()) {
                if (r.isPull() && remoteUrl.toExternalForm().equals(r.getRemoteUrl().toExternalForm())) {
                    if (r.isRunning()) {
                        pullAlreadyRunning = true;
                        break;
                    } else if (pull == null && !r.isContinuous()) {
                        pull = r;
                    }
                }
            }

            if (pullAlreadyRunning) {
                Log.d(TAG, "a pull replication was already running for group " + groupId);
                return;
            }

            if (pull == null) {
                pull = groupDatabase.createPullReplication(remoteUrl);
            }

            Log.d(TAG, "starting pull replication for group " + groupId + ", " + pull + ", " + Thread.currentThread());

            // Same wait pattern as push: the listener releases the latch once the replication
            // reports it is no longer running, then unregisters itself.
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            pull.addChangeListener(new Replication.ChangeListener() {
                @Override
                public void changed(Replication.ChangeEvent event) {
                    if (!event.getSource().isRunning()) {
                        countDownLatch.countDown();
                        event.getSource().removeChangeListener(this);
                    }
                }
            });
            pull.start();
            try {
                countDownLatch.await(2, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                Log.e(TAG, "countdown latch for pull from " + groupId + " interrupted", e);
            }

            Log.d(TAG, "finished pull replication for group " + groupId + ", " + pull + ", " + Thread.currentThread());
        } else {
            Log.e(TAG, "couldn't pull group " + groupId + " (no remote URL)");
        }
    }

    /**
     * Returns null only when the formatted string fails URL parsing; push and pull treat null as
     * no remote and only log. Uri.encode keeps reserved characters out of the user-info part, so
     * an account name "a@b" becomes "a%40b" instead of ending the credentials early. The path is
     * "group_" plus the ID, the same name the local database uses.
     */
    private URL getRemoteUrl(String groupId, Account account){
        AccountManager am = AccountManager.get(getContext());

        // Credentials go into the URL's user-info part. Both the account name and the password
        // are percent-encoded.
        String url = String.format("https://%s:%s@replica.server.example/group_%s",
                Uri.encode(account.name),
                Uri.encode(am.getPassword(account)),
                groupId);

        URL remoteUrl = null;

        try {
            remoteUrl = new URL(url);
        } catch (MalformedURLException ex) {
            Log.e(TAG, "couldn't get remote URL for " + groupId, ex);
        }

        return remoteUrl;
    }

    /**
     * Bundle for requesting a push of one group; onPerformSync reads back both keys set here.
     */
    public static Bundle extrasForPush(String groupId){
        Bundle extras = new Bundle();
        extras.putString(DocumentSyncAdapter.EXTRA_GROUP_ID, groupId);
        extras.putInt(DocumentSyncAdapter.EXTRA_DIRECTION, EXTRA_DIRECTION_PUSH);
        return extras;
    }

    /**
     * Counterpart of extrasForPush that selects the pull branch.
     */
    public static Bundle extrasForPull(String groupId){
        Bundle extras = new Bundle();
        extras.putString(DocumentSyncAdapter.EXTRA_GROUP_ID, groupId);
        extras.putInt(DocumentSyncAdapter.EXTRA_DIRECTION, EXTRA_DIRECTION_PULL);
        return extras;
    }
}
