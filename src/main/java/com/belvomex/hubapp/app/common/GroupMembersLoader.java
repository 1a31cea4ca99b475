package com.belvomex.hubapp.app.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.belvomex.hubapp.auth.Group;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.group.GroupMember;
import com.belvomex.hubapp.util.FixedAsyncTaskLoader;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutionException;

/**
 * Loads the members of the session's current group. It reloads when the current group changes,
 * when the group document (its member list) changes or when a user document changes.
 */
public class GroupMembersLoader extends FixedAsyncTaskLoader<List<GroupMember>> {
    private static final String TAG = "GroupMembersLoader";

    private final Session mSession;
    private Group mCurrentGroup;
    private final Observer mSessionObserver = new SessionObserver();
    private final Observer mGroupObserver = new GroupObserver();

    public GroupMembersLoader(Context context, Session session) {
        super(context);
        mSession = session;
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
    public List<GroupMember> loadInBackground() {
        Group group = mCurrentGroup;
        if (group == null) {
            return null;
        }
        try {
            return group.getGroupMembers().get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e(TAG, "failed to load members of group " + group.getId(), e);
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
            if (data instanceof Group.ChangeNotification) {
                String type = ((Group.ChangeNotification) data).getType();
                if (TextUtils.equals(type, "Group") || TextUtils.equals(type, "User")) {
                    onContentChanged();
                }
            }
        }
    }
}
