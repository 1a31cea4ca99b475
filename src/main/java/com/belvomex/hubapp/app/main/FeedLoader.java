package com.belvomex.hubapp.app.main;

import android.content.Context;
import android.util.Log;

import com.belvomex.hubapp.auth.Group;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.group.FeedCard;
import com.belvomex.hubapp.util.FixedAsyncTaskLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutionException;

/**
 * Loads the newest cards of the session's current group, at most the given count. It reloads when
 * the current group changes or the group announces a change.
 */
public class FeedLoader extends FixedAsyncTaskLoader<List<FeedCard>> {
    private static final String TAG = "FeedLoader";

    /**
     * Delivered while the current group or its group document has not arrived yet (its database is
     * still being pulled). Callers tell it apart by identity.
     */
    public static final List<FeedCard> LOADING_LIST =
            Collections.unmodifiableList(new ArrayList<FeedCard>(0));

    private final Session mSession;
    private final int mCount;
    private Group mCurrentGroup;
    private final Observer mSessionObserver = new SessionObserver();
    private final Observer mGroupObserver = new GroupObserver();

    public FeedLoader(Context context, Session session, int count) {
        super(context);
        mSession = session;
        mCount = count;
    }

    @Override
    public void bindObservers() {
        mCurrentGroup = mSession.getCurrentGroup();
        if (mCurrentGroup != null) {
            mCurrentGroup.addObserver(mGroupObserver);
        }
        mSession.addObserver(mSessionObserver);
    }

    @Override
    public void unbindObservers() {
        if (mCurrentGroup != null) {
            mCurrentGroup.deleteObserver(mGroupObserver);
        }
        mSession.deleteObserver(mSessionObserver);
    }

    @Override
    public List<FeedCard> loadInBackground() {
        Group group = mCurrentGroup;
        if (group == null || group.getDocument(group.getId()) == null) {
            return LOADING_LIST;
        }
        try {
            return group.getFeedCards(mCount).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e(TAG, "failed to load feed of group " + group.getId(), e);
            return null;
        }
    }

    private class SessionObserver implements Observer {
        @Override
        public void update(Observable observable, Object data) {
            if (mSession.getCurrentGroup() != mCurrentGroup) {
                if (mCurrentGroup != null) {
                    mCurrentGroup.deleteObserver(mGroupObserver);
                }
                mCurrentGroup = mSession.getCurrentGroup();
                if (mCurrentGroup != null) {
                    mCurrentGroup.addObserver(mGroupObserver);
                }
                onContentChanged();
            }
        }
    }

    private class GroupObserver implements Observer {
        @Override
        public void update(Observable observable, Object data) {
            // Any document of the group may be a card or what a card shows.
            if (data instanceof Group.ChangeNotification) {
                onContentChanged();
            }
        }
    }
}
