/*
 * Keeps continuous push and pull Couchbase Lite replications running for every session group while
 * the app is open. onAppOpen and onAppClose flip mAppIsOpen and start or stop all group
 * replications. While the app is open, a session observer re-syncs the set of replications on each
 * session change by posting to the main looper. mReplications maps a group id to the
 * GroupReplication that owns that group's push and pull pair. pullOnce runs a single one-shot pull
 * while the app is closed.
 */
package com.belvomex.hubapp.replication;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Manager;
import com.couchbase.lite.replicator.Replication;
import com.belvomex.hubapp.auth.Group;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.auth.User;
import com.belvomex.hubapp.util.DbUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class SyncManager {
    private static final String TAG = SyncManager.class.getSimpleName();
    private final Manager mDbManager;
    private final Session mSession;
    /**
     * compareAndSet on this flag makes each open or close transition act once; a repeated call
     * only logs.
     */
    private AtomicBoolean mAppIsOpen = new AtomicBoolean(false);
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, GroupReplication> mReplications = new HashMap();
    private final Observer mSessionObserver = new Observer() {
        @Override // java.util.Observer
        public void update(Observable observable, Object data) {
            // The re-sync runs on the main thread. The flag is checked when the runnable runs, so
            // a change queued before onAppClose is ignored.
            SyncManager.this.mHandler.post(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    if (SyncManager.this.mAppIsOpen.get()) {
                        SyncManager.this.startContinuousReplications();
                    }
                }
            });
        }
    };

    public SyncManager(Session session, Manager dbManager) {
        this.mSession = session;
        this.mDbManager = dbManager;
    }

    public void onAppOpen() {
        if (!this.mAppIsOpen.compareAndSet(false, true)) {
            Log.w(TAG, "onAppOpen called when app was already open");
            return;
        }
        User user = this.mSession.getUser();
        if (user == null) {
            Log.d(TAG, "not starting syncs (no user)");
        } else {
            startContinuousReplications();
        }
        // The observer is added even when there is no user, so later session changes can still
        // start replications.
        this.mSession.addObserver(this.mSessionObserver);
    }

    public void onAppClose() {
        if (!this.mAppIsOpen.compareAndSet(true, false)) {
            Log.w(TAG, "onAppClose called when app was already closed");
            return;
        }
        stopContinuousReplications();
        this.mSession.deleteObserver(this.mSessionObserver);
    }

    /**
     * Does nothing while the app is open. Otherwise it reuses or creates a one-shot pull for the
     * group and starts it unless it is already running.
     */
    public void pullOnce(String groupId) {
        if (!this.mAppIsOpen.get()) {
            Group group = this.mSession.getGroup(groupId);
            if (group == null) {
                Log.e(TAG, "failed to pull group " + groupId + " once: session missing group");
                return;
            }
            Database database;
            try {
                database = this.mDbManager.openDatabase("group_" + groupId, DbUtils.DEFAULT_GET_DB_OPTIONS);
            } catch (CouchbaseLiteException e) {
                Log.e(TAG, "failed to get db group_" + groupId, e);
                return;
            }
            Replication replication = getPullReplication(database, group, false);
            if (!replication.isRunning()) {
                replication.start();
            }
        }
    }

    private void startContinuousReplications() {
        // Without a session account, nothing is started or stopped.
        if (this.mSession.getAccount() != null) {
            // This set starts as every tracked id, and the loop removes the ids of current groups,
            // leaving the stale ones. For example, with tracked {a, b} and session groups [b, c],
            // c is started, b is kept and a is stopped.
            Set<String> groupIds = new HashSet<>(this.mReplications.keySet());
            List<Group> groups = this.mSession.getGroups();
            for (Group group : groups) {
                groupIds.remove(group.getId());
                if (!this.mReplications.containsKey(group.getId())) {
                    GroupReplication replication = new GroupReplication(group);
                    replication.start();
                    // A group is tracked only if start opened its database; a group that failed is
                    // retried on the next call.
                    if (replication.mIsActive.get()) {
                        this.mReplications.put(group.getId(), replication);
                    }
                }
            }
            // Stop replications of groups no longer in the session.
            for (String groupId : groupIds) {
                GroupReplication replication2 = this.mReplications.get(groupId);
                replication2.stop();
                this.mReplications.remove(groupId);
            }
        }
    }

    private void stopContinuousReplications() {
        Set<String> groupIds = new HashSet<>(this.mReplications.keySet());
        for (String groupId : groupIds) {
            GroupReplication replication = this.mReplications.get(groupId);
            replication.stop();
            this.mReplications.remove(groupId);
        }
    }

    private static Replication getPullReplication(Database db, Group group, boolean continuous) {
        return getReplication(db, group, continuous, true);
    }

    private static Replication getPushReplication(Database db, Group group, boolean continuous) {
        return getReplication(db, group, continuous, false);
    }

    /**
     * Returns the first replication of db whose remote URL text, continuity and direction all
     * match. Otherwise it creates one for the group's URL and sets its continuity. The result may
     * or may not be running.
     */
    private static Replication getReplication(Database db, Group group, boolean continuous, boolean pull) {
        Replication repl;
        List<Replication> replications = db.getAllReplications();
        for (Replication replication : replications) {
            if (replication.getRemoteUrl().toExternalForm().equals(group.getRemoteUrl().toExternalForm()) && replication.isContinuous() == continuous && replication.isPull() == pull) {
                return replication;
            }
        }
        if (pull) {
            repl = db.createPullReplication(group.getRemoteUrl());
        } else {
            repl = db.createPushReplication(group.getRemoteUrl());
        }
        repl.setContinuous(continuous);
        return repl;
    }

    /**
     * Push and pull replications of one group, created on the first successful start and reused on
     * later starts.
     */
    private class GroupReplication {
        private final Group mGroup;
        private final AtomicBoolean mIsActive = new AtomicBoolean(false);
        private Replication mPullReplication;
        private Replication mPushReplication;

        GroupReplication(Group group) {
            this.mGroup = group;
        }

        public void start() {
            // Only the first start acts. If opening the database fails, the flag is cleared and
            // both replications stay null.
            if (this.mIsActive.compareAndSet(false, true)) {
                Database db;
                try {
                    db = SyncManager.this.mDbManager.openDatabase("group_" + this.mGroup.getId(), DbUtils.DEFAULT_GET_DB_OPTIONS);
                } catch (CouchbaseLiteException e) {
                    Log.e(SyncManager.TAG, "failed to get database group_" + this.mGroup.getId(), e);
                    this.mIsActive.set(false);
                    return;
                }
                // Push is set up and started before pull; replications cached from an earlier
                // start are reused.
                if (this.mPushReplication == null) {
                    this.mPushReplication = SyncManager.getPushReplication(db, this.mGroup, true);
                }
                if (!this.mPushReplication.isRunning()) {
                    this.mPushReplication.start();
                }
                if (this.mPullReplication == null) {
                    this.mPullReplication = SyncManager.getPullReplication(db, this.mGroup, true);
                }
                if (!this.mPullReplication.isRunning()) {
                    this.mPullReplication.start();
                }
            }
        }

        public void stop() {
            // Only an active pair is stopped, and replications that are not running are left
            // alone.
            if (this.mIsActive.compareAndSet(true, false)) {
                if (this.mPushReplication != null && this.mPushReplication.isRunning()) {
                    this.mPushReplication.stop();
                }
                if (this.mPullReplication != null && this.mPullReplication.isRunning()) {
                    this.mPullReplication.stop();
                }
            }
        }
    }
}
