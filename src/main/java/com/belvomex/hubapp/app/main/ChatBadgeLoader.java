package com.belvomex.hubapp.app.main;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.belvomex.hubapp.provider.ChatProvider;
import com.belvomex.hubapp.util.DbUtils;
import com.belvomex.hubapp.util.FixedAsyncTaskLoader;

import java.util.Collections;
import java.util.Map;

/**
 * Counts the user's unread incoming chat messages: rows of the chat provider, or, given the sync
 * gateway database, its unread DirectMessage documents addressed to the user.
 */
public class ChatBadgeLoader extends FixedAsyncTaskLoader<Integer> {
    private static final String TAG = "ChatBadgeLoader";

    private final Database mDatabase;
    private final String mUserId;
    private ContentObserver mChatObserver;
    private Database.ChangeListener mDbListener;

    public ChatBadgeLoader(Context context, Database db, String userId) {
        super(context);
        mDatabase = db;
        mUserId = userId;
    }

    @Override
    public void bindObservers() {
        if (mDatabase == null) {
            mChatObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    onContentChanged();
                }
            };
            getContext().getContentResolver().registerContentObserver(ChatProvider.CONTENT_URI,
                    true, mChatObserver);
        } else {
            final Handler handler = new Handler(Looper.getMainLooper());
            mDbListener = new Database.ChangeListener() {
                @Override
                public void changed(Database.ChangeEvent event) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onContentChanged();
                        }
                    });
                }
            };
            mDatabase.addChangeListener(mDbListener);
        }
    }

    @Override
    public void unbindObservers() {
        if (mChatObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mChatObserver);
            mChatObserver = null;
        }
        if (mDbListener != null) {
            mDatabase.removeChangeListener(mDbListener);
            mDbListener = null;
        }
    }

    @Override
    public Integer loadInBackground() {
        return mDatabase == null ? countUnreadChats() : countUnreadDirectMessages();
    }

    private int countUnreadChats() {
        Cursor cursor = getContext().getContentResolver().query(ChatProvider.CONTENT_URI,
                new String[] { "_id" }, "from_me = 0 AND read = 0", null, null);
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    private int countUnreadDirectMessages() {
        Query query = DbUtils.getView(mDatabase, "DirectMessage/unreadByReceiver", new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                Object receiver = document.get("receiverId");
                if ("DirectMessage".equals(document.get("type")) && receiver instanceof String
                        && Boolean.FALSE.equals(document.get("read"))) {
                    // keyed by the receiver's user id, the jabber id's part before '@'
                    emitter.emit(((String) receiver).split("@")[0], null);
                }
            }
        }, "1").createQuery();
        query.setKeys(Collections.<Object>singletonList(mUserId));
        try {
            return query.run().getCount();
        } catch (CouchbaseLiteException e) {
            Log.e(TAG, "failed to count unread direct messages", e);
            return 0;
        }
    }
}
