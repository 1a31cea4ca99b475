/*
 * Holds the signed-in user's session state: the User, a cache of opened Couchbase Lite group
 * databases keyed by group id, the current group id, pending invitations, and flags for payment
 * and a failed password check. It extends Observable, and most state changes end in
 * notifyOnMainThread, so observers are told on the main looper. Network calls go through the
 * shared Volley RequestQueue, and listener classes write their results back into this state.
 * Database reads, compaction, member lookups and seeding run on a one-thread executor, so they run
 * one at a time in submission order. The constructor calls loadAccount, which opens each known
 * group database, attaches the replication observer and queues the first user load and badge
 * refresh.
 */
package com.belvomex.hubapp.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.DocumentChange;
import com.couchbase.lite.Manager;
import com.couchbase.lite.internal.RevisionInternal;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.group.GroupMember;
import com.belvomex.hubapp.replication.CouchDbObserver;
import com.belvomex.hubapp.replication.CouchDbPullService;
import com.belvomex.hubapp.user.BadgeRequest;
import com.belvomex.hubapp.user.GroupOrderRequest;
import com.belvomex.hubapp.user.GroupOrderUpdateRequest;
import com.belvomex.hubapp.util.DbUtils;
import com.parse.ParseException;
import com.parse.ParsePush;
import com.parse.SaveCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Session extends Observable {
    private static final String TAG = "Session";
    /**
     * Message code for badge refreshes. The handler acts only on this code, and refreshBadges
     * removes pending messages with it before posting a new one.
     */
    private static final int WHAT_BADGE = 111;

    private final SharedPreferences mPrefs;
    /**
     * With a single worker, database tasks never run at the same time. A task that sleeps or runs
     * long delays every task queued after it.
     */
    private final ExecutorService mDbExecutor = Executors.newFixedThreadPool(1);
    private final HubApplication mApplication;
    private final Manager mDbManager;
    private final RequestQueue mRequestQueue;

    private User mUser;
    private byte[] mGuestAvatar;
    /**
     * Held in memory only and set only by markPaid, so a new Session starts unpaid.
     */
    private AtomicBoolean mPaidInSession = new AtomicBoolean(false);
    /**
     * Set by CheckCredentialsListener when the server rejects the stored password, and cleared
     * only by usePassword.
     */
    private AtomicBoolean mIncorrectPassword = new AtomicBoolean(false);

    /**
     * Stays null until loadAccount copies the application's current group id. An id that is not in
     * mGroups makes getCurrentGroup return null.
     */
    private String mCurrentGroupId;
    /**
     * Entries are only added, by loadAccount and addExistingGroup, and the map is read and written
     * inside this class's synchronized methods.
     */
    private final Map<String, Group> mGroups = new HashMap<String, Group>();
    private final DbChangeListener mChangeListener = new DbChangeListener();
    /**
     * Readers and the response listener also lock the list itself, so a copy never sees the list
     * between clear and addAll.
     */
    private final List<Invitation> mInvitations = Collections.synchronizedList(new ArrayList<Invitation>());
    private final InvitationResponseListener mInvitationListener = new InvitationResponseListener();
    private final BadgeResponseListener mBadgeListener = new BadgeResponseListener();

    private final CheckCredentialsListener mCheckCredentialsListener = new CheckCredentialsListener();
    private final GroupOrderListener mGroupOrderListener = new GroupOrderListener();

    private final CouchDbObserver mCouchObserver;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Handler(Callback) binds to the looper of the thread that builds the Session, so that thread
     * needs a Looper.
     */
    private final Handler mBadgeHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            boolean handled = false;
            if (message.what == WHAT_BADGE) {
                Log.i(TAG, "refreshing badges");
                // The request is built from this session, and mBadgeListener receives both the
                // counts and any error.
                mRequestQueue.add(new BadgeRequest(Session.this, mBadgeListener, mBadgeListener));
                handled = true;
            }

            // Returning false lets Handler fall through to its own handleMessage for any other
            // message code.
            return handled;
        }
    });

    public Session(HubApplication application, Manager dbManager, RequestQueue requestQueue, SharedPreferences prefs) {
        mApplication = application;
        mDbManager = dbManager;
        mRequestQueue = requestQueue;
        mPrefs = prefs;

        // This observer is attached as a change listener to every group database opened by
        // loadAccount or addExistingGroup.
        mCouchObserver = new CouchDbObserver(application, application, this, application.getPreferences());

        // switch our group when we get notified
        mApplication.getCurrentGroupObservable().addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                if (data instanceof com.belvomex.hubapp.dataaccess.dao.Group) {
                    Session.this.changeCurrentGroup(((com.belvomex.hubapp.dataaccess.dao.Group) data).getId());
                }
            }
        });

        // Runs last because it attaches mCouchObserver and reads the handlers, so every field must
        // be set first.
        loadAccount();
    }

    @Deprecated
    public String getUserId() {
        // Read from the application's account state, not from mUser.
        return mApplication.getCurrentUserId();
    }

    @Deprecated
    public String getPassword() {
        // Returns null when there is no current account or no AccountManager. Otherwise it returns
        // whatever the account manager has stored.
        String password = null;
        Account account = mApplication.getCurrentUserAccount();
        if (null != account) {
            AccountManager manager = AccountManager.get(mApplication);
            if (null != manager) {
                password = manager.getPassword(account);
            }
        }

        return password;
    }

    /**
     * Returns a Volley RequestFuture that acts as both listener and error listener. setRequest
     * links the two, so cancelling the future cancels the queued request.
     */
    public Future<AccountLookup> lookUpAccount(String email) {
        RequestFuture<AccountLookup> future = RequestFuture.newFuture();
        Request request = mRequestQueue.add(com.belvomex.hubapp.auth.AccountLookupRequest.newRequest(email, future, future));
        future.setRequest(request);

        return future;
    }

    @Deprecated
    public boolean hasCredentials() {
        // TextUtils.isEmpty treats both null and "" as empty, so a missing account counts as
        // having no credentials.
        return !TextUtils.isEmpty(getUserId()) && !TextUtils.isEmpty(getPassword());
    }

    /**
     * Same future pattern as lookUpAccount, but for caller-supplied credentials. It does not touch
     * mIncorrectPassword.
     */
    public Future<Boolean> verifyCredentials(String username, String password) {
        RequestFuture<Boolean> resultFuture = RequestFuture.newFuture();
        Request result = mRequestQueue.add(new VerifyCredentialsRequest(username, password, resultFuture, resultFuture));
        resultFuture.setRequest(result);

        return resultFuture;
    }

    /**
     * Fire-and-forget check with the stored user's credentials. It does nothing before loadAccount
     * has built mUser, and the answer goes to CheckCredentialsListener.
     */
    public void checkCredentials() {
        if (null != mUser) {
            mRequestQueue.add(new VerifyCredentialsRequest(mUser.getId(), mUser.getPassword(), mCheckCredentialsListener, mCheckCredentialsListener));
        }
    }

    /**
     * The flag is cleared and observers notified only when both the manager and the account exist.
     * Otherwise the call changes nothing.
     */
    public void usePassword(String newPassword) {
        AccountManager am = AccountManager.get(mApplication);
        Account account = mApplication.getCurrentUserAccount();
        if (null != am && null != account) {
            am.setPassword(account, newPassword);
            mIncorrectPassword.set(false);
            notifyOnMainThread();
        }
    }

    /**
     * The Void future only signals whether the server accepted the reset request.
     */
    public Future<Void> resetPassword(String email) {
        RequestFuture<Void> future = RequestFuture.newFuture();
        Request result = mRequestQueue.add(new ResetPasswordRequest(email, future, future));
        future.setRequest(result);

        return future;
    }

    /**
     * This is true once a credential check has failed, until usePassword stores a new password.
     */
    public boolean hasPasswordChanged() {
        return mIncorrectPassword.get();
    }

    /**
     * Shares the session lock with loadAccount, so a caller sees either the old User or the newly
     * built one.
     */
    public synchronized User getUser() {
        return mUser;
    }

    public Account getAccount() {
        return mApplication.getCurrentUserAccount();
    }

    public synchronized Group getCurrentGroup() {
        return null == mCurrentGroupId ? null : mGroups.get(mCurrentGroupId);
    }

    /**
     * The lock covers only the submission. The task runs later on the executor, where getGroups
     * takes the lock again, and a failed compaction is logged while the loop moves on to the next
     * group.
     */
    public synchronized void compactDatabases() {
        mDbExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Compacting databases");
                for (Group group : getGroups()) {
                    try {
                        group.getDatabase().compact();
                    } catch (CouchbaseLiteException e) {
                        Log.e(TAG, "failed to compact database for group " + group.getId(), e);
                    }
                }

                Log.d(TAG, "Finished compacting databases");
            }
        });
    }

    /**
     * Package-private accessors, so only classes in this package reach the context, executor and
     * queue.
     */
    Context getContext() {
        return mApplication.getApplicationContext();
    }

    ExecutorService getDbExecutor() {
        return mDbExecutor;
    }

    RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public boolean isPaid() {
        return mPaidInSession.get();
    }

    public void markPaid() {
        mPaidInSession.set(true);
    }

    /**
     * Ids the application does not list return null without opening anything. Listed ids that fail
     * to open also return null.
     */
    public synchronized Group getGroup(String groupId) {
        Group result = mGroups.get(groupId);

        // open groups the application knows about but that aren't loaded yet
        if (null == result && mApplication.getGroupIds().contains(groupId)) {
            result = addExistingGroup(groupId);
        }

        return result;
    }

    /**
     * The list follows the iteration order of the application's id set. Ids that fail to open are
     * skipped, so the list can be shorter than the set, and opening a new group caches it and
     * notifies observers.
     */
    public synchronized List<Group> getGroups() {
        Set<String> groupIds = mApplication.getGroupIds();
        List<Group> result = new ArrayList<Group>(groupIds.size());
        for (String id : groupIds) {
            if (mGroups.containsKey(id)) {
                result.add(mGroups.get(id));
            } else {
                Group group = addExistingGroup(id);
                if (null != group) {
                    result.add(group);
                }
            }
        }

        // Wraps a freshly built list, so callers can neither change it nor see later changes to
        // the map.
        return Collections.unmodifiableList(result);
    }

    public synchronized Group addExistingGroup(String groupId) {
        Group result;
        if (mGroups.containsKey(groupId)) {
            result = mGroups.get(groupId);
        } else {
            try {
                // The database name is the id with a "group_" prefix; for example, group "abc"
                // opens "group_abc".
                Database db = mDbManager.openDatabase("group_" + groupId, DbUtils.DEFAULT_GET_DB_OPTIONS);
                // Removing first keeps the observer from being registered twice when the manager
                // hands back an instance that already has it.
                db.removeChangeListener(mCouchObserver);
                db.addChangeListener(mCouchObserver);

                mApplication.initDb(db.getName());

                result = new Group(this, groupId, db);
                mGroups.put(groupId, result);
                notifyOnMainThread();
            } catch (CouchbaseLiteException e) {
                result = null;
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "Couldn't load group " + groupId, e);
                }
            } catch (IllegalStateException e) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "Couldn't load group " + groupId, e);
                }

                result = null;
            }
        }

        return result;
    }

    /**
     * Does nothing when the id already matches. It never opens a group, so the target must already
     * be cached, and it moves mChangeListener so that only the current group's database triggers
     * user reloads.
     */
    public synchronized void changeCurrentGroup(String groupId) {
        if (!TextUtils.equals(groupId, mCurrentGroupId)) {
            if (!mGroups.containsKey(groupId)) {
                if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, "tried to switch to missing group " + groupId);
                }
            } else {
                // Reads the old group before mCurrentGroupId is reassigned, so the listener is
                // detached from the right database.
                if (null != getCurrentGroup()) {
                    getCurrentGroup().getDatabase().removeChangeListener(mChangeListener);
                }

                mCurrentGroupId = groupId;
                getCurrentGroup().getDatabase().addChangeListener(mChangeListener);

                if (Log.isLoggable(TAG, Log.INFO)) {
                    Log.i(TAG, "switched to group " + groupId);
                }

                notifyOnMainThread();
            }
        }
    }

    /**
     * Uses the session's own credentials, and the result replaces mInvitations through
     * mInvitationListener.
     */
    public void refreshInvitations() {
        mRequestQueue.add(new PendingInvitesRequest(this, mInvitationListener, mInvitationListener));
    }

    /**
     * A successful response is inserted locally by SeedDatabaseListener. On error, that listener
     * starts the pull service with the same credentials and group ids.
     */
    public Future<Void> seedDatabase(String username, String password, Collection<String> groupIds) {
        SeedDatabaseListener listener = new SeedDatabaseListener(username, password, groupIds);
        mRequestQueue.add(new SeedDatabaseRequest(username, password, listener, listener));

        return null;
    }

    /**
     * Feeds the shared invitation list and the caller's future. On success the list is updated
     * first, so it is already filled when a waiting get() returns.
     */
    public Future<List<Invitation>> refreshInvitations(String username, String password) {
        Log.i(TAG, "refreshing invitations");

        RequestFuture<List<Invitation>> future = RequestFuture.newFuture();
        Request request = mRequestQueue.add(new PendingInvitesRequest(username, password, new Response.Listener<List<Invitation>>() {
            @Override
            public void onResponse(List<Invitation> invitations) {
                mInvitationListener.onResponse(invitations);
                future.onResponse(invitations);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                future.onErrorResponse(volleyError);
                mInvitationListener.onErrorResponse(volleyError);
            }
        }));

        future.setRequest(request);

        return future;
    }

    /**
     * Copies while holding the list lock, so the copy cannot overlap with a listener's clear and
     * addAll.
     */
    public List<Invitation> getInvitations() {
        synchronized (mInvitations) {
            return Collections.unmodifiableList(new ArrayList<Invitation>(mInvitations));
        }
    }

    /**
     * Debounces refreshes. Three calls within one second leave one pending message, and a single
     * BadgeRequest goes out one second after the last call.
     */
    public void refreshBadges() {
        mBadgeHandler.removeMessages(WHAT_BADGE);
        mBadgeHandler.sendMessageDelayed(mBadgeHandler.obtainMessage(WHAT_BADGE), TimeUnit.SECONDS.toMillis(1));
    }

    public void refreshGroupOrder() {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "refreshing group order");
        }
        mRequestQueue.add(new GroupOrderRequest(this, mGroupOrderListener, mGroupOrderListener));
    }
    
    /**
     * The order is saved locally as a comma-joined string before the request is sent; for example,
     * ids a, b, c are stored as "a,b,c". The local order therefore stays even when the server call
     * fails, and that failure is only logged.
     */
    public void updateGroupOrder(List<String> orderedGroupIds) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "saving group order to server");
        }
        mPrefs.edit()
            .putString("groupOrder", TextUtils.join(",", orderedGroupIds))
            .apply();
        mRequestQueue.add(new GroupOrderUpdateRequest(this, orderedGroupIds, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "failed to save group order to server", error);
                }
            }
        }));
    }

    /**
     * The guest avatar is held here until loadAccount finds an account and hands it to the User.
     */
    public byte[] getGuestAvatar() {
        return mGuestAvatar;
    }

    public void setGuestAvatar(byte[] imageData) {
        mGuestAvatar = imageData;
        notifyOnMainThread();
    }

    /**
     * Runs on the database executor. The first group, in getGroups order, that returns a member
     * wins, and the future yields null when no group has one.
     */
    public Future<GroupMember> findGroupMember(final String userId) {
        Callable<GroupMember> findCallable = new Callable<GroupMember>() {
            @Override
            public GroupMember call() throws Exception {
                GroupMember result = null;
                List<Group> groups = getGroups();
                for (Group group : groups) {
                    result = group.getGroupMember(userId);
                    if (null != result) {
                        break;
                    }
                }

                return result;
            }
        };

        return mDbExecutor.submit(findCallable);
    }

    /**
     * Does nothing without a current account. The Parse push channel name is the account name with
     * a "u_" prefix.
     */
    public synchronized void loadAccount() {
        Account account = mApplication.getCurrentUserAccount();
        if (null != account) {
            ParsePush.subscribeInBackground("u_" + account.name, new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (null == e) {
                        Log.d(TAG, "successfully subscribed to user channel");
                    } else {
                        Log.e(TAG, "failed to subscribe to user channel", e);
                    }
                }
            });

            // Every call, including retries, replaces mUser with a fresh User.
            mUser = new User(this, account.name);

            // Unlike addExistingGroup, this loop sends no notification per group; a single
            // notification follows after the loop.
            for (String id : mApplication.getGroupIds()) {
                try {
                    Database db = mDbManager.openDatabase("group_" + id, DbUtils.DEFAULT_GET_DB_OPTIONS);
                    // A null database is turned into IllegalStateException so that it takes the
                    // retry path below.
                    if (null == db) {
                        throw new IllegalStateException("db for group " + id + " was null");
                    }

                    mApplication.initDb(db.getName());
                    db.removeChangeListener(mCouchObserver);
                    db.addChangeListener(mCouchObserver);

                    mGroups.put(id, new Group(this, id, db));
                } catch (CouchbaseLiteException e) {
                    if (Log.isLoggable(TAG, Log.ERROR)) {
                        Log.e(TAG, "Couldn't load group " + id, e);
                    }
                } catch (IllegalStateException e) {
                    if (Log.isLoggable(TAG, Log.ERROR)) {
                        Log.e(TAG, "Couldn't load group " + id + ", will retry", e);
                    }

                    // The one-second sleep runs on the database executor, delaying queued database
                    // work, before the reload is posted to the main thread.
                    mDbExecutor.submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(TimeUnit.SECONDS.toMillis(1));
                            } catch (InterruptedException e) {
                                // don't care
                            }

                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (Log.isLoggable(TAG, Log.INFO)) {
                                        Log.i(TAG, "attempting to recover from previously failed account load");
                                    }
                                    loadAccount();
                                }
                            });
                        }
                    });
                }
            }

            // An avatar chosen as a guest moves to the User once, then is cleared so it is not
            // applied again.
            if (null != mGuestAvatar) {
                mUser.updateAvatar(mGuestAvatar);
                mGuestAvatar = null;
            }

            // The application's id may name a group that failed to open. getCurrentGroup then
            // returns null and no change listener is attached.
            mCurrentGroupId = mApplication.getCurrentGroupId();
            if (null != getCurrentGroup()) {
                // Remove-then-add keeps repeated loadAccount calls from registering
                // mChangeListener twice on the same database.
                getCurrentGroup().getDatabase().removeChangeListener(mChangeListener);
                getCurrentGroup().getDatabase().addChangeListener(mChangeListener);
            }

            notifyOnMainThread();

            refreshBadges();
            // The runnable captures the group id now and skips the load if the current group
            // changes before it runs.
            mDbExecutor.submit(new LoadUserRunnable(mCurrentGroupId));
        }
    }

    /**
     * setChanged is required before notifyObservers, or Observable sends nothing. Off the main
     * thread the notification is posted, so it arrives asynchronously.
     */
    private void notifyOnMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setChanged();
            notifyObservers();
        } else {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    setChanged();
                    notifyObservers();
                }
            });
        }
    }

    /**
     * Attached only to the current group's database. Each change to the document whose id equals
     * the user id queues one reload, so several such changes in one event queue several reloads.
     */
    private class DbChangeListener implements Database.ChangeListener {
        @Override
        public void changed(Database.ChangeEvent event) {
            for (DocumentChange change : event.getChanges()) {
                if (TextUtils.equals(mUser.getId(), change.getDocumentId())) {
                    mDbExecutor.submit(new LoadUserRunnable(mCurrentGroupId));
                }
            }
        }
    }

    private class LoadUserRunnable implements Runnable {
        /**
         * Shadows the session's mCurrentGroupId and holds the value from when the runnable was
         * created.
         */
        private String mCurrentGroupId;

        LoadUserRunnable(String currentGroupId) {
            mCurrentGroupId = currentGroupId;
        }

        @Override
        public void run() {
            User user = getUser();
            Group group = getCurrentGroup();

            // For example, a load queued for group "a" after a switch to "b" compares "a" with "b"
            // and skips.
            if (null == group || !TextUtils.equals(mCurrentGroupId, group.getId())) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "skipping user load (current group has changed)");
                }
            } else {
                Database db = group.getDatabase();
                // When the user document is missing, nothing is loaded and no notification is
                // sent.
                Document userDoc = db.getExistingDocument(user.getId());
                if (null != userDoc) {
                    user.load(userDoc.getCurrentRevision());

                    if (Log.isLoggable(TAG, Log.INFO)) {
                        Log.i(TAG, "loaded user " + user.getId());
                    }

                    notifyOnMainThread();
                }
            }
        }
    }

    /**
     * Each successful response replaces the whole list rather than merging into it.
     */
    private class InvitationResponseListener implements Response.Listener<List<Invitation>>, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(TAG, "failed to refresh invitations", error);
        }

        @Override
        public void onResponse(List<Invitation> response) {
            Log.i(TAG, "got " + response.size() + " invites");
            synchronized (mInvitations) {
                mInvitations.clear();
                mInvitations.addAll(response);
            }

            notifyOnMainThread();
        }
    }

    /**
     * Only an explicit false marks the password as incorrect. Network errors and unexpected status
     * codes are only logged, so a failed request is not read as a wrong password.
     */
    private class CheckCredentialsListener implements Response.Listener<Boolean>, Response.ErrorListener {
        @Override
        public void onResponse(Boolean verified) {
            if (verified) {
                Log.i(TAG, "credentials successfully verified");
            } else {
                Log.e(TAG, "user has incorrect password: updating session");
                mIncorrectPassword.set(true);
                notifyOnMainThread();
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if (null != error.networkResponse) {
                Log.e(TAG, "credential check had unexpected response code: " + error.networkResponse.statusCode, error);
            } else {
                Log.e(TAG, "credential check request failed", error);
            }
        }
    }

    /**
     * The map keys are group ids. Groups missing from the map keep their current badge, and counts
     * for ids with no open group are ignored.
     */
    private class BadgeResponseListener implements Response.Listener<Map<String, Integer>>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(TAG, "failed to refresh badges", error);
        }

        @Override
        public void onResponse(Map<String, Integer> badgeCounts) {
            Log.i(TAG, "got badge counts for " + badgeCounts.keySet().size() + " groups");

            // getGroups may open databases that are not yet cached, so applying badges can load
            // groups.
            for (Group group : getGroups()) {
                if (badgeCounts.containsKey(group.getId())) {
                    group.setActivityBadge(badgeCounts.get(group.getId()));
                }
            }
        }
    }

    /**
     * Overwrites the same preference key that updateGroupOrder writes. It sends no observer
     * notification.
     */
    private class GroupOrderListener implements Response.Listener<List<String>>, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "failed to refresh group order", error);
            }
        }

        @Override
        public void onResponse(List<String> groupOrder) {
            if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "got new group order " + groupOrder);
            }
            mPrefs.edit()
                .putString("groupOrder", TextUtils.join(",", groupOrder))
                .apply();
        }
    }

    /**
     * Keeps the credentials and group ids so the error path can hand them to the pull service.
     */
    private class SeedDatabaseListener implements Response.Listener<JSONObject>, Response.ErrorListener {
        private final String mUserId;
        private final String mPassword;
        private final Collection<String> mGroupIds;

        public SeedDatabaseListener(String userId, String password, Collection<String> groupIds) {
            mUserId = userId;
            mPassword = password;
            mGroupIds = groupIds;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // fall back to pulling the groups through the pull service
            Intent intent = CouchDbPullService.getStartIntent(getContext(), mGroupIds, mUserId, mPassword);
            getContext().startService(intent);
        }

        @Override
        public void onResponse(final JSONObject response) {
            // The response maps each group id to an array of revision objects, and all inserts run
            // on the database executor.
            mDbExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    Iterator<String> keys = response.keys();
                    while (keys.hasNext()) {
                        String groupId = keys.next();
                        try {
                            // A parse or open failure throws out of the task, so the remaining
                            // groups are not inserted and no finish broadcasts are sent.
                            insertDocs(groupId, (JSONArray) response.get(groupId));
                        } catch (JSONException | CouchbaseLiteException | IOException e) {
                            Log.e(TAG, "failed to insert docs", e);
                            throw new RuntimeException(e);
                        }
                    }

                    // The second pass starts only after every group's inserts are done, then
                    // broadcasts once per group. An open failure returns early and skips the
                    // broadcasts for the remaining groups.
                    Iterator<String> groupKeys = response.keys();
                    while (groupKeys.hasNext()) {
                        String groupId = groupKeys.next();
                        Database db;
                        try {
                            db = mDbManager.openDatabase("group_" + groupId, DbUtils.DEFAULT_GET_DB_OPTIONS);
                        } catch (CouchbaseLiteException e) {
                            return;
                        }
                        Log.d(TAG, "group " + groupId + " had " + db.getDocumentCount() + " docs");

                        Document groupDoc = db.getExistingDocument(groupId);
                        Log.d(TAG, "group doc: " + groupDoc);

                        // Sent through LocalBroadcastManager, so only receivers in this app get
                        // the action with its groupId extra.
                        Intent intent = new Intent();
                        intent.setAction("com.belvomex.hubapp.PULL_FINISHED");
                        intent.putExtra("groupId", groupId);
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                    }
                }

                // Each element carries a "_revisions" array of revision ids, which becomes the
                // history list. forceInsert stores the revision with that history, as replication
                // does, instead of creating a new revision.
                private void insertDocs(String groupId, JSONArray json) throws CouchbaseLiteException, IOException, JSONException {
                    Database db = mDbManager.openDatabase("group_" + groupId, DbUtils.DEFAULT_GET_DB_OPTIONS);
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject rev = (JSONObject) json.get(i);
                        JSONArray jsonRevs = rev.getJSONArray("_revisions");
                        ArrayList<String> revHistory = new ArrayList<String>(jsonRevs.length());
                        for (int j = 0; j < jsonRevs.length(); j++) {
                            revHistory.add((String) jsonRevs.get(j));
                        }

                        // Removed so the history list is not stored as a document property.
                        rev.remove("_revisions");

                        ObjectMapper mapper = new ObjectMapper();
                        // The JSONObject is serialized and read back with Jackson because
                        // RevisionInternal takes a Map of properties.
                        Map<String, Object> props = mapper.readValue(rev.toString(), HashMap.class);

                        RevisionInternal revision = new RevisionInternal(props);

                        try {
                            db.forceInsert(revision, revHistory, null);
                        } catch (CouchbaseLiteException e) {
                            // ignore failed inserts
                        }
                    }
                }
            });
        }
    }
}
