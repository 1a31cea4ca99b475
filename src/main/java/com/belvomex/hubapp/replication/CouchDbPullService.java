/*
 * Android service that runs one-shot Couchbase Lite pulls from a remote CouchDB server into
 * per-group local databases. onStartCommand reads group ids and optional credentials from an
 * intent built by getStartIntent, and startPulling queues one PullRunnable per group, skipping
 * groups already in syncingGroups. Each runnable fills in missing credentials from the current
 * account, makes sure the local group database exists, and starts or reuses a pull replication. It
 * then blocks until the pull stops and sends the group id in a local broadcast. syncingGroups is
 * shared by the start path and the workers and is guarded by the service's own monitor.
 */
package com.belvomex.hubapp.replication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Manager;
import com.couchbase.lite.replicator.Replication;
import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.util.DbUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class CouchDbPullService extends Service {
    public static final String BROADCAST_ACTION = "com.belvomex.hubapp.PULL_FINISHED";
    public static final String BROADCAST_EXTRA_GROUP_ID = "groupId";
    public static final String EXTRA_GROUP_IDS = "groupIds";
    public static final String EXTRA_PASSWORD = "password";
    public static final String EXTRA_USER_ID = "userId";
    private static final String TAG = "CouchDbPullService";
    private HubApplication app;
    @Inject
    Session mSession;
    /**
     * Ids of groups with a pull queued or running, used to drop duplicate requests. It is read and
     * written only while holding the service monitor. PullRunnable removes an id after a missing
     * account or after its replication stops.
     */
    private Set<String> syncingGroups = new HashSet();
    /**
     * Core size 0 with an unbounded queue keeps ThreadPoolExecutor at one worker at a time, so
     * queued pulls run in turn; an idle worker exits after 30 seconds.
     */
    private ExecutorService executor = new ThreadPoolExecutor(0, 3, 30, TimeUnit.SECONDS, new LinkedBlockingQueue());

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        this.app = (HubApplication) getApplication();
        // mSession must be injected before any PullRunnable runs, since each one passes it to its
        // CouchDbObserver.
        this.app.inject(this);
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        List<String> groupIds;
        // A null intent, or one without the group list, starts nothing. Null credentials are
        // passed on, and each runnable then reads them from the account.
        if (intent != null && (groupIds = intent.getStringArrayListExtra(EXTRA_GROUP_IDS)) != null) {
            String userId = intent.getStringExtra(EXTRA_USER_ID);
            String password = intent.getStringExtra(EXTRA_PASSWORD);
            for (String groupId : groupIds) {
                startPulling(groupId, userId, password);
            }
        }
        // 1 is Service.START_STICKY, so a killed service is recreated, possibly with a null
        // intent, which the check above ignores.
        return 1;
    }

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override // android.app.Service
    public void onDestroy() {
        super.onDestroy();
        // shutdown refuses new pulls but lets queued ones finish. The wait runs on a new thread so
        // onDestroy returns at once; after 60 seconds, or on interrupt, shutdownNow interrupts the
        // workers.
        this.executor.shutdown();
        final ExecutorService pool = this.executor;
        new Thread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                try {
                    if (!pool.awaitTermination(60, TimeUnit.SECONDS)) {
                        pool.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    pool.shutdownNow();
                    Thread.currentThread().interrupt();
                }
            }
        }).start();
    }

    private void startPulling(String groupId, String userId, String password) {
        // The check and the add share the monitor that PullRunnable uses for removal, so two start
        // commands for the same group queue only one runnable.
        synchronized (this) {
            if (!this.syncingGroups.contains(groupId)) {
                this.executor.submit(new PullRunnable(groupId, userId, password));
                this.syncingGroups.add(groupId);
            }
        }
    }

    public static Intent getStartIntent(Context context, Collection<String> groupIds) {
        return getStartIntent(context, groupIds, null, null);
    }

    /**
     * A null userId or password is left out of the intent, and the runnable then uses the stored
     * account credentials. groupIds is copied because the extra needs an ArrayList.
     */
    public static Intent getStartIntent(Context context, Collection<String> groupIds, String userId, String password) {
        Intent intent = new Intent(context, CouchDbPullService.class);
        intent.putStringArrayListExtra(EXTRA_GROUP_IDS, new ArrayList(groupIds));
        if (userId != null) {
            intent.putExtra(EXTRA_USER_ID, userId);
        }
        if (password != null) {
            intent.putExtra(EXTRA_PASSWORD, password);
        }
        return intent;
    }

    private class PullRunnable implements Runnable {
        private final String groupId;
        private String mPassword;
        private String mUserId;

        public PullRunnable(String groupId, String userId, String password) {
            this.groupId = groupId;
            this.mUserId = userId;
            this.mPassword = password;
        }

        @Override // java.lang.Runnable
        public void run() {
            // If either credential is missing, both are replaced from the current account, so a
            // user id given without a password is discarded.
            if (this.mUserId == null || this.mPassword == null) {
                AccountManager accountManager = AccountManager.get(CouchDbPullService.this);
                Account userAccount = CouchDbPullService.this.app.getCurrentUserAccount();
                if (userAccount == null) {
                    Log.w(CouchDbPullService.TAG, "couldn't pull " + this.groupId + ": no user account");
                    synchronized (CouchDbPullService.this) {
                        CouchDbPullService.this.syncingGroups.remove(this.groupId);
                    }
                    return;
                } else {
                    this.mUserId = userAccount.name;
                    this.mPassword = accountManager.getPassword(userAccount);
                }
            }
            Manager dbServer = CouchDbPullService.this.app.getDbServer();
            // For example, group id 42 maps to the local database group_42.
            String dbName = "group_" + this.groupId;
            if (!dbServer.getAllDatabaseNames().contains(dbName)) {
                CouchDbPullService.this.app.initDb(dbName);
            }
            // The user id and password are percent-encoded, so characters such as @ or : cannot
            // break the authority part of the URL.
            String remoteUrlString = String.format("https://%s:%s@s2couch.example/group_%s", Uri.encode(this.mUserId), Uri.encode(this.mPassword), this.groupId);
            URL remoteUrl = null;
            try {
                remoteUrl = new URL(remoteUrlString);
            } catch (MalformedURLException e) {
                Log.w(CouchDbPullService.TAG, "malformed pull url for group " + this.groupId);
            }
            if (remoteUrl != null) {
                Database db = null;
                try {
                    db = dbServer.openDatabase(dbName, DbUtils.DEFAULT_GET_DB_OPTIONS);
                } catch (CouchbaseLiteException ex) {
                    Log.w(CouchDbPullService.TAG, "Couldn't get database " + dbName, ex);
                }
                if (db != null) {
                    Replication pullReplication = null;
                    for (Replication repl : db.getAllReplications()) {
                        // Reuses an existing one-shot pull to the same URL, compared as text, so
                        // repeated runs do not pile up replications. Continuous pulls are not
                        // matched.
                        if (repl.isPull() && remoteUrl.toExternalForm().equals(repl.getRemoteUrl().toExternalForm()) && !repl.isContinuous()) {
                            pullReplication = repl;
                            break;
                        }
                    }
                    if (pullReplication == null) {
                        pullReplication = db.createPullReplication(remoteUrl);
                    }
                    // If the matched replication is already running, nothing is started or
                    // broadcast.
                    if (!pullReplication.isRunning()) {
                        CouchDbObserver observer = new CouchDbObserver(CouchDbPullService.this, CouchDbPullService.this.app, CouchDbPullService.this.mSession, CouchDbPullService.this.app.getPreferences(), this.mUserId);
                        // The observer sees database changes only while this pull runs and is
                        // removed after the latch opens.
                        db.addChangeListener(observer);
                        // Released once the one-shot pull replication has stopped.
                        final CountDownLatch latch = new CountDownLatch(1);
                        // The listener is added before start so the stop event cannot be missed.
                        // It counts down once and then removes itself.
                        pullReplication.addChangeListener(new Replication.ChangeListener() {
                            @Override // com.couchbase.lite.replicator.Replication.ChangeListener
                            public void changed(Replication.ChangeEvent event) {
                                if (event.getSource().getStatus() == Replication.ReplicationStatus.REPLICATION_STOPPED) {
                                    latch.countDown();
                                    event.getSource().removeChangeListener(this);
                                }
                            }
                        });
                        pullReplication.start();
                        try {
                            // Blocks this worker until REPLICATION_STOPPED. An interrupt, such as
                            // one from shutdownNow, ends the wait, and cleanup and the broadcast
                            // still follow.
                            latch.await();
                        } catch (InterruptedException e2) {
                            Log.w(CouchDbPullService.TAG, "Wait for replication to finish interrupted");
                        }
                        Log.d(CouchDbPullService.TAG, "Replication to " + this.groupId + " finished.");
                        db.removeChangeListener(observer);
                        // Removing the id lets a later start command pull this group again.
                        synchronized (CouchDbPullService.this) {
                            CouchDbPullService.this.syncingGroups.remove(this.groupId);
                        }
                        Intent intent = new Intent();
                        intent.setAction(CouchDbPullService.BROADCAST_ACTION);
                        intent.putExtra(CouchDbPullService.BROADCAST_EXTRA_GROUP_ID, this.groupId);
                        // LocalBroadcastManager delivers only to receivers in this process.
                        LocalBroadcastManager.getInstance(CouchDbPullService.this).sendBroadcast(intent);
                    }
                }
            }
        }
    }
}
