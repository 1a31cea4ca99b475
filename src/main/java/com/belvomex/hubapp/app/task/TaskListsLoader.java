/*
 * Loader that yields each task list of the session's current group paired with its pending task
 * count. bindObservers() watches the Session and the current group. SessionObserver moves the
 * group observer when the current group changes, and GroupObserver reacts to task and task-group
 * changes; both trigger a reload through onContentChanged(). loadInBackground() reads whichever
 * group is current and returns null when there is none or the load fails.
 */
package com.belvomex.hubapp.app.task;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.belvomex.hubapp.auth.Group;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.group.TaskList;
import com.belvomex.hubapp.util.FixedAsyncTaskLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutionException;

public class TaskListsLoader extends FixedAsyncTaskLoader<List<Pair<TaskList, Integer>>> {

    private static final String TAG = "TaskGroupsLoader";
    private final Session mSession;
    /**
     * The group that mGroupObserver is registered on; SessionObserver keeps both in step.
     */
    private Group mCurrentGroup;
    private final Observer mSessionObserver = new SessionObserver();
    private final Observer mGroupObserver = new GroupObserver();

    public TaskListsLoader(Context context, Session session) {
        super(context);
        mSession = session;
    }

    @Override
    public void bindObservers() {
        // Remembered so that unbind and later switches remove the observer from this same
        // instance.
        mCurrentGroup = mSession.getCurrentGroup();
        if (mCurrentGroup != null) {
            mCurrentGroup.addObserver(mGroupObserver);
        }
        mSession.addObserver(mSessionObserver);
    }

    @Override
    public List<Pair<TaskList, Integer>> loadInBackground() {

        // A local copy, because SessionObserver can replace mCurrentGroup while the load runs.
        Group group = mCurrentGroup;
        if (group == null) {
            return null;
        }
        try {
            List<TaskList> taskLists = group.getTaskLists().get();
            // Both futures are waited on in turn on the loader thread.
            Map<String, Integer> pendingCounts = group.getPendingTaskCounts().get();
            List<Pair<TaskList, Integer>> allTaskLists = new ArrayList<>(taskLists.size());
            for (TaskList taskList : taskLists) {
                Integer pending = pendingCounts.get(taskList.getId());
                // A list missing from the counts map counts as 0; counts {a:2} with lists a and b
                // give (a,2) and (b,0).
                if (pending == null) {
                    pending = 0;
                }
                allTaskLists.add(new Pair<>(taskList, pending));
            }
            return allTaskLists;
        } catch (InterruptedException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "load interrupted", e);
            }
        } catch (ExecutionException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "load had error", e);
            }
        }
        // Failures give null, the same as having no current group.
        return null;

    }

    @Override
    public void unbindObservers() {
        if (mCurrentGroup != null) {
            mCurrentGroup.deleteObserver(mGroupObserver);
        }
        mSession.deleteObserver(mSessionObserver);
    }

    private class SessionObserver implements Observer {

        @Override
        public void update(Observable observable, Object data) {
            // A reference comparison, so only a real switch of the current group moves the
            // observer and reloads.
            if (mSession.getCurrentGroup() != mCurrentGroup) {
                if (mCurrentGroup != null) {
                    mCurrentGroup.deleteObserver(mGroupObserver);
                }
                mCurrentGroup = mSession.getCurrentGroup();
                if (mCurrentGroup != null) {
                    mCurrentGroup.addObserver(mGroupObserver);
                }
                // Asks the loader to reload for the new group.
                onContentChanged();
            }
        }
    }

    private class GroupObserver implements Observer {

        @Override
        public void update(Observable observable, Object data) {
            if (data instanceof Group.ChangeNotification) {
                Group.ChangeNotification notification = (Group.ChangeNotification) data;
                // Other notification types do not affect task lists or their counts, so they cause
                // no reload.
                if (TextUtils.equals(notification.getType(), "TaskGroup") ||
                        TextUtils.equals(notification.getType(), "Task")) {
                    onContentChanged();
                }
            }
        }
    }

}
