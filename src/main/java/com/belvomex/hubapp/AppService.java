/*
 * A bound Android service that runs app-wide background work while a client is bound. On bind it
 * tells the sync manager the app opened, reports sync health, starts chat unless a stored cutoff
 * date rules it out for this user, may ask the server whether the user has paid, and queues a
 * calendar clean. On unbind it tells the sync manager the app closed, requests a push sync for
 * each group, stops chat, queues a clean that also deletes duplicates, and compacts the databases.
 * Its fields are injected in onCreate, so nothing may use them earlier.
 */
package com.belvomex.hubapp;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.couchbase.lite.Database;
import com.belvomex.hubapp.app.sync.DocumentSyncAdapter;
import com.belvomex.hubapp.auth.Group;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.auth.User;
import com.belvomex.hubapp.calendar.CalendarCleaner;
import com.belvomex.hubapp.chat.ChatManager;
import com.belvomex.hubapp.log.RemoteLogger;
import com.belvomex.hubapp.replication.SyncManager;
import com.belvomex.hubapp.user.IsUserPaidRequest;
import com.belvomex.hubapp.util.DocUtils;
import com.belvomex.hubapp.util.SyncDebug;
import com.belvomex.hubapp.util.SyncUtils;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;

public class AppService extends Service {
    private static final String TAG = "AppService";

    @Inject Session mSession;
    @Inject RequestQueue mRequestQueue;
    @Inject RemoteLogger mLogger;
    @Inject SharedPreferences mPreferences;
    @Inject ChatManager mChatManager;
    @Inject SyncManager mSyncManager;

    /**
     * Returned from every onBind. Clients reach the chat manager only through this binder and
     * never touch the other fields.
     */
    private final IBinder mBinder = new AppBinder();
    /**
     * With a single worker, the bind-time and unbind-time cleans never overlap and run in the
     * order they were queued.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * One instance serves as both the success and the error callback for every payment request.
     */
    private final IsUserPaidListener mIsUserPaidListener = new IsUserPaidListener();

    public class AppBinder extends Binder {
        public void ensureConnected() {
            mChatManager.ensureConnected();
        }

        public void sendChatMessage(String to, String message) {
            mChatManager.sendMessage(to, message);
        }
    }

    @Override
    public void onCreate() {
        // Injection has to happen here, before any onBind, because every lifecycle method below
        // dereferences the injected fields.
        super.onCreate();
        ((HubApplication) getApplication()).inject(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        mSyncManager.onAppOpen();
        SyncDebug.reportSyncHealth(mPreferences, mSession.getGroups(), mLogger);
        maybeConnectToChat();
        maybeCheckIfPaid();
        mExecutor.execute(new CleanRunnable(false));
        // Credentials are checked only when a user is signed in. With no user, the session is left
        // alone.
        if (mSession.getUser() != null) {
            mSession.checkCredentials();
        }
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        mSyncManager.onAppClose();
        // With the continuous replications stopped, Android's sync manager pushes what was written last.
        for (Group group : mSession.getGroups()) {
            SyncDebug.pushRequested(mPreferences, group.getId());
            SyncUtils.requestSync(mSession.getAccount(), "com.belvomex.hubapp.providers.DocumentSyncProvider",
                    DocumentSyncAdapter.extrasForPush(group.getId()));
        }
        // Chat is stopped on every unbind and is started again by the next onBind through
        // maybeConnectToChat.
        mChatManager.stop();
        // true makes this clean also delete duplicates, unlike the clean queued at bind time.
        mExecutor.execute(new CleanRunnable(true));
        mSession.compactDatabases();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown accepts no new tasks but lets cleans already queued finish.
        mExecutor.shutdown();
        Log.d(TAG, "onDestroy");
    }

    /**
     * On the Workbase brand, asks the server whether an unpaid user has paid meanwhile.
     */
    private void maybeCheckIfPaid() {
        if (  BuildConfig.API_BRAND.equals("Workbase") ) {

            User user = mSession.getUser();
            if (user != null && !user.isPaid()) {
                IsUserPaidRequest request = new IsUserPaidRequest(
                        mSession, user.getId(), mIsUserPaidListener, mIsUserPaidListener
                );
                mRequestQueue.add(request);
            }
        }
    }

    private void maybeConnectToChat() {
        // Chat is skipped only when a cutoff is stored, parses, and is earlier than the user's
        // creation time. With the cutoff at 1000 and creation at 2000 there is no chat. A user
        // created at 500, a missing creation date or an unparseable string all fall through to
        // start.
        String hideChatStr = mPreferences.getString("hideChatButtonAfterDate", null);
        if (!TextUtils.isEmpty(hideChatStr)) {
            User user = mSession.getUser();
            Date date = DocUtils.parseDateStringOrNull(hideChatStr);
            if (user != null && user.getCreatedAt() != null &&
                    date != null && date.getTime() < user.getCreatedAt().getTime()) {
                if (Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, "not connecting to chat (disabled in plist)");
                return;
            }
        }
        mChatManager.start();
    }

    private class IsUserPaidListener implements Response.Listener<Boolean>, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Failures are only logged. The session keeps its unpaid state, and the next bind asks
            // again.
            if (Log.isLoggable(TAG, Log.ERROR)) Log.e(TAG, "Error trying to check if user was paid", error);
        }

        @Override
        public void onResponse(Boolean response) {
            // A null response counts as not paid, and checking for null first avoids unboxing a
            // null Boolean.
            if ( response != null && response ) {
                if (Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, "marking session paid (user doc is paid)");
                mSession.markPaid();
            } else {
                if (Log.isLoggable(TAG, Log.INFO)) Log.i(TAG, "not marking session paid (user doc not paid)");
            }
        }
    }

    private class CleanRunnable implements Runnable {
        private boolean mDeleteDupes;

        public CleanRunnable(boolean deleteDupes) {
            mDeleteDupes = deleteDupes;
        }

        @Override
        public void run() {
            // Runs on the executor thread. The clean is skipped when there is no application, no
            // current user id or no current group database.
            HubApplication app = (HubApplication) getApplication();
            if (app != null) {
                String userId = app.getCurrentUserId();
                Database currentGroupDatabase = app.getDb();
                if (!TextUtils.isEmpty(userId) && currentGroupDatabase != null) {
                    // 0 is the fallback when no sync calendar id is stored, and it is passed to
                    // the cleaner unchanged.
                    int syncCalendarId = app.getPreferences().getInt(Constants.SYNC_CALENDAR_ID, 0);
                    CalendarCleaner cleaner = new CalendarCleaner(
                            AppService.this, userId, syncCalendarId, currentGroupDatabase, mLogger
                    );
                    cleaner.clean(mDeleteDupes);
                }
            }
        }
    }
}
