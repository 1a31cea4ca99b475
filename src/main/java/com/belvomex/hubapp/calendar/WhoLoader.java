/*
 * Loads the members of one group in the background as a list of id/name items for a loader client.
 * onStartLoading redelivers any cached list, registers a group observer once, and forces a load
 * when there is no cache or a change is pending. loadInBackground blocks on the group's member
 * future and maps each member to an Item. deliverResult caches every result so that later starts
 * can reuse it. A group change of type "User" marks the content changed, and onReset clears the
 * cache and unregisters the observer.
 */
package com.belvomex.hubapp.calendar;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;
import android.util.Log;

import com.belvomex.hubapp.auth.Group;
import com.belvomex.hubapp.group.GroupMember;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutionException;

public class WhoLoader extends AsyncTaskLoader<List<WhoLoader.Item>> {
    private static final String TAG = "WhoLoader";

    private Group mGroup;
    /**
     * Last delivered list. It is reused on restart and cleared only in onReset.
     */
    private List<Item> mData;
    /**
     * Non-null exactly while the observer is registered with mGroup.
     */
    private GroupObserver mGroupObserver;

    public WhoLoader(Context context, Group group) {
        super(context);
        mGroup = group;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        if (mData != null) {
            // A restarted client gets the cached list at once, before any reload finishes.
            deliverResult(mData);
        }

        // The guard keeps repeated starts from registering duplicate observers.
        if (mGroupObserver == null) {
            mGroupObserver = new GroupObserver();
            mGroup.addObserver(mGroupObserver);
        }

        // takeContentChanged returns and clears the flag that onContentChanged set while the
        // loader was stopped.
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    public List<Item> loadInBackground() {
        List<GroupMember> groupMembers;
        try {
            // get() blocks this worker thread until the member future completes.
            groupMembers = mGroup.getGroupMembers().get();
        } catch (InterruptedException | ExecutionException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "failed to get group members", e);
            }
            // deliverResult still delivers and caches this empty list, so a failed load looks like
            // a group with no members.
            return Collections.emptyList();
        }

        List<Item> data = new ArrayList<Item>(groupMembers.size());
        for (GroupMember groupMember : groupMembers) {
            data.add(new Item(groupMember.id, groupMember.fullName));
        }

        mData = data;
        return data;
    }

    @Override
    public void deliverResult(List<Item> data) {
        if (isReset()) {
            // Loader has been reset; ignore the result
            return;
        }

        // The result is cached even when the loader is stopped, so the next onStartLoading can
        // deliver it without reloading.
        mData = data;

        if (isStarted()) {
            // If the Loader is currently started, we can immediately deliver its results
            super.deliverResult(data);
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

        // Without a cache, the next start always forces a fresh load.
        mData = null;

        if (mGroupObserver != null) {
            mGroup.deleteObserver(mGroupObserver);
            mGroupObserver = null;
        }
    }

    private class GroupObserver implements Observer {
        @Override
        public void update(Observable observable, Object data) {
            if (data instanceof Group.ChangeNotification) {
                Group.ChangeNotification changeNotification = (Group.ChangeNotification) data;
                // Only "User" notifications count. onContentChanged forces a load when the loader
                // is started and otherwise leaves a flag for onStartLoading.
                if (TextUtils.equals(changeNotification.getType(), "User")) {
                    onContentChanged();
                }
            }
        }
    }


    public static class Item implements Parcelable {
        private String mId;
        private String mName;

        public Item(String id, String name) {
            mId = id;
            mName = name;
        }

        public String getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }

        /**
         * Returns the text before the first space of the trimmed name, so " Ada Lovelace " gives
         * "Ada". A name without an inner space is returned untrimmed.
         */
        public String getFirstName() {
            String trimmed = mName.trim();
            if (!trimmed.contains(" ")) {
                return mName;
            } else {
                return trimmed.split(" ", 2)[0];
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mId);
            dest.writeString(mName);
        }

        public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
            @Override
            public Item createFromParcel(Parcel source) {
                // Reads the fields in the order writeToParcel wrote them: id first, then name.
                return new Item(source.readString(), source.readString());
            }

            @Override
            public Item[] newArray(int size) {
                return new Item[size];
            }
        };
    }
}
