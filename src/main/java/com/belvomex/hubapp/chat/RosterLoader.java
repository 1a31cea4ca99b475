package com.belvomex.hubapp.chat;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.fragment.RosterFragment;
import com.belvomex.hubapp.provider.ChatProvider;
import com.belvomex.hubapp.provider.RosterProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * Builds the roster from RosterProvider, adding user info, last message and unread count per
 * entry. Reloads on chat, roster or current-group changes.
 */
public class RosterLoader extends AsyncTaskLoader<List<Object>> {

    private List<Object> mItems;
    private HubApplication mApplication;
    private GroupObserver mGroupObserver;
    private ContentObserver mChatObserver;
    private ContentObserver mRosterObserver;

    public RosterLoader(Context context, HubApplication application, Session session,
                        Database db) {
        super(context);

        mApplication = application;
    }

    @Override
    public List<Object> loadInBackground() {
        final String[] PROJECTION = new String[]{
                "_id",
                "jid", };
        List<Object> items = new ArrayList<Object>();
        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(RosterProvider.CONTENT_URI,
                    PROJECTION, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    RosterFragment.RosterItem rosterItem = new RosterFragment.RosterItem();
                    rosterItem.jid = cursor.getString(cursor.getColumnIndex(
                            "jid"));
                    rosterItem.id = rosterItem.jid.substring(0, rosterItem.jid.indexOf('@'));
                    // Runs several queries per roster row, all on the loader's background thread.
                    addMetadata(rosterItem);

                    items.add(rosterItem);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        mItems = items;
        return mItems;
    }

    @Override
    protected void onStartLoading() {
        // A cached result is handed over at once, before any reload.
        if (mItems != null) {
            deliverResult(mItems);
        }

        if (mGroupObserver == null) {
            mGroupObserver = new GroupObserver();
            mApplication.getCurrentGroupObservable().addObserver(mGroupObserver);
        }

        // Chat and roster observers are registered once, watch descendant URIs too, and are
        // unregistered in onReset.
        if (mChatObserver == null) {
            mChatObserver = new RosterContentObserver();
            getContext().getContentResolver().registerContentObserver(ChatProvider.CONTENT_URI,
                    true, mChatObserver);
        }

        if (mRosterObserver == null) {
            mRosterObserver = new RosterContentObserver();
            getContext().getContentResolver().registerContentObserver(RosterProvider.CONTENT_URI,
                    true, mRosterObserver);
        }

        // Reload only if a change arrived while stopped or nothing has been loaded yet.
        if (takeContentChanged() || mItems == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // Ensure the loader is stopped
        onStopLoading();

        if (mItems != null) {
            mItems = null;
        }

        if (mGroupObserver != null) {
            mApplication.getCurrentGroupObservable().deleteObserver(mGroupObserver);
            mGroupObserver = null;
        }

        ContentResolver contentResolver = getContext().getContentResolver();
        if (mChatObserver != null) {
            contentResolver.unregisterContentObserver(mChatObserver);
            mChatObserver = null;
        }

        if (mRosterObserver != null) {
            contentResolver.unregisterContentObserver(mRosterObserver);
            mRosterObserver = null;
        }
    }

    @Override
    public void deliverResult(List<Object> data) {
        if (isReset()) {
            // Loader has been reset; ignore the result
            return;
        }

        mItems = data;

        if (isStarted()) {
            // If the Loader is currently started, we can immediately deliver its results
            super.deliverResult(data);
        }

    }

    private void addMetadata(RosterFragment.RosterItem rosterItem) {
        addUserInfo(rosterItem);
        addLastMessage(rosterItem);
        addUnreadCount(rosterItem);
    }

    private void addUserInfo(RosterFragment.RosterItem rosterItem) {
        // Iterates a copy of the group ids. If the user belongs to several groups, the last group
        // visited sets alias and avatar.
        Set<String> groupIds = new HashSet<String>(mApplication.getGroupIds());
        for (String groupId : groupIds) {
            Database db = mApplication.getDb(groupId);
            Document group = db.getExistingDocument(groupId);
            if (group == null) {
                continue;
            }
            // A group document without "userIds" gives null here and the contains call throws.
            List<String> userIds = (List<String>) group.getProperty("userIds");
            if (!userIds.contains(rosterItem.id)) {
                continue;
            }
            Document user = db.getExistingDocument(rosterItem.id);
            if (user == null) {
                continue;
            }
            rosterItem.alias = (String) user.getProperty("fullName");
            rosterItem.avatarUrl = (String) user.getProperty("profileImage");
        }
    }

    private void addLastMessage(RosterFragment.RosterItem rosterItem) {
        final String[] PROJECTION = new String[]{
                "message", "date", };
        final String SELECTION = "jid" + " = ?";
        final String[] SELECTION_ARGS = new String[]{rosterItem.jid, };
        // Ascending _id order, so moveToLast picks the row with the highest _id as the latest
        // message.
        final String SORT_ORDER = "_id";
        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(ChatProvider.CONTENT_URI, PROJECTION,
                    SELECTION, SELECTION_ARGS, SORT_ORDER);
            if ((cursor != null && cursor.getCount() > 0)) {
                cursor.moveToLast();
                rosterItem.lastMessage = cursor.getString(
                        cursor.getColumnIndex("message"));
                // The date column is read as milliseconds since the epoch.
                rosterItem.date = new Date(cursor.getLong(
                        cursor.getColumnIndex("date")));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void addUnreadCount(RosterFragment.RosterItem rosterItem) {
        final String[] PROJECTION = new String[]{"_id", };
        // Counts only incoming (from_me = 0) unread rows. Just the row count is used, hence the
        // single-column projection.
        final String SELECTION = "jid" + " = ?" +
                " AND " + "from_me" + " = 0" +
                " AND " + "read" + " = 0";
        final String[] SELECTION_ARGS = new String[]{rosterItem.jid, };
        final String SORT_ORDER = null;
        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(ChatProvider.CONTENT_URI, PROJECTION,
                    SELECTION, SELECTION_ARGS, SORT_ORDER);

            if (cursor != null) {
                // A null cursor leaves unreadCount at its previous value.
                rosterItem.unreadCount = cursor.getCount();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    private class RosterContentObserver extends ContentObserver {
        public RosterContentObserver() {
            // With a null Handler, onChange is not posted to the main thread.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // While started this forces a reload; while stopped the change is kept for
            // takeContentChanged in onStartLoading.
            onContentChanged();
        }
    }

    private class GroupObserver implements Observer {
        @Override
        public void update(Observable observable, Object data) {
            // Any notification from the current-group observable triggers a reload, whatever its
            // data.
            onContentChanged();
        }
    }
}
