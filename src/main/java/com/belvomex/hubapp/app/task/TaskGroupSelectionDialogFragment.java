/*
 * Dialog that lets the user choose a task list within a group as the target for moving selected
 * tasks. create() packs the group id, a list id to leave out and the selected task ids into
 * arguments, and onCreate() reads them back. onAttach() injects the Session and takes the host
 * activity as Listener when it implements it. onCreateDialog() builds the view and starts a
 * background load of the group's task lists, which taskListsLoaded() puts into the list without
 * the excluded one. A row tap records the chosen id, and OK passes that id and the task ids to the
 * listener.
 */
package com.belvomex.hubapp.app.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.auth.Group;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.group.TaskList;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

public class TaskGroupSelectionDialogFragment extends DialogFragment {

    /**
     * The simple name has 32 characters, and Android limits log tags to 23, so only the first 23
     * are kept.
     */
    private static final String TAG = TaskGroupSelectionDialogFragment.class.getSimpleName().substring(0, 23);
    private static final String ARG_GROUP_ID = "groupId";
    private static final String ARG_EXCEPT_TASK_GROUP_ID = "exceptGroupId";
    private static final String ARG_SELECTED_TASKS = "selectedTaskCount";
    private String mGroupId;
    private String mExceptTaskGroupId;
    @Inject
    Session mSession;
    /**
     * Null until the user taps a row; OK reports nothing while it stays null.
     */
    private String mSelectedTaskGroupId;
    private String[] mSelectedTasks;
    private ListView mListView;
    private ProgressBar mProgressBar;
    private Listener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((HubApplication)activity.getApplication()).inject(this);
        // A listener is optional; without one, OK only closes the dialog.
        if (activity instanceof Listener) {
            mListener = (Listener) activity;
        } else {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "WhoDialogFragment embedded without a listener.");
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mGroupId = args.getString(ARG_GROUP_ID);
            mExceptTaskGroupId = args.getString(ARG_EXCEPT_TASK_GROUP_ID);
            // create() always sets this array, and onCreateDialog() uses its length for the title.
            mSelectedTasks = args.getStringArray(ARG_SELECTED_TASKS);
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated with no parent because the AlertDialog hosts the view.
        View view = inflater.inflate(R.layout.task_group_selection_dialog, null, false);
        mListView = (ListView) view.findViewById(android.R.id.list);
        mProgressBar = (ProgressBar) view.findViewById(android.R.id.progress);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Adapter items are TaskList objects; the id stays recorded until another row is
                // tapped.
                mSelectedTaskGroupId = ((TaskList) parent.getAdapter().getItem(position)).getId();
            }
        });
        // The lookup by mGroupId may give null, which the task turns into an empty list; the
        // result comes back through taskListsLoaded().
        new TaskGroupAsyncTask(this, mSession.getGroup(mGroupId)).execute();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The count is passed twice, once to pick the plural form and once as the format argument;
        // for example, 3 tasks selects the plural form and shows 3.
        builder.setTitle(getResources().getQuantityString(R.plurals.move_tasks_dialog_title, mSelectedTasks.length, mSelectedTasks.length));
        builder.setView(view);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no selected row or no listener, OK closes the dialog without any callback.
                if (mSelectedTaskGroupId != null && mListener != null) {
                    mListener.onTaskGroupSelected(mSelectedTaskGroupId, mSelectedTasks);
                }
            }
        });
        return builder.create();
    }

    private void taskListsLoaded(List<TaskList> taskLists) {
        mProgressBar.setVisibility(View.GONE);
        Adapter adapter = new Adapter(getActivity());
        // Change notices stay off during the loop so the adds cause one refresh at the end instead
        // of one each.
        adapter.setNotifyOnChange(false);
        for (TaskList taskList : taskLists) {
            // TextUtils.equals also treats two nulls as equal; for lists A, B and C with B
            // excluded, only A and C are shown.
            if (!TextUtils.equals(taskList.getId(), mExceptTaskGroupId)) {
                adapter.add(taskList);
            }
        }
        adapter.notifyDataSetChanged();
        mListView.setAdapter(adapter);
        // The list is shown, and the spinner hidden, only once the data has arrived.
        mListView.setVisibility(View.VISIBLE);
    }

    public static TaskGroupSelectionDialogFragment create(String groupId, String exceptTaskGroupId, List<String> selectedTasks) {
        Bundle args = new Bundle();
        args.putString(ARG_GROUP_ID, groupId);
        args.putString(ARG_EXCEPT_TASK_GROUP_ID, exceptTaskGroupId);
        // Bundle cannot hold a List<String>, so the ids are copied into an array.
        args.putStringArray(ARG_SELECTED_TASKS, selectedTasks.toArray(new String[selectedTasks.size()]));
        TaskGroupSelectionDialogFragment fragment = new TaskGroupSelectionDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public interface Listener {
        void onTaskGroupSelected(String taskGroupId, String[] taskIds);
    }

    private static class Adapter extends ArrayAdapter<TaskList> {

        public Adapter(Context context) {
            // The single-choice layout gives each row a checkable mark; getView() sets the text.
            super(context, android.R.layout.simple_list_item_single_choice);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            TaskList taskList = getItem(position);
            // Shows the list name instead of the default toString() text from ArrayAdapter.
            textView.setText(taskList.getName());
            return view;

        }
    }

    private static class TaskGroupAsyncTask extends AsyncTask<Void, Void, List<TaskList>> {
        /**
         * A weak reference keeps the running task from holding a dismissed fragment in memory.
         */
        private WeakReference<TaskGroupSelectionDialogFragment> mDialog;
        private Group mGroup;

        public TaskGroupAsyncTask(TaskGroupSelectionDialogFragment dialog, Group group) {
            mDialog = new WeakReference<>(dialog);
            mGroup = group;
        }

        @Override
        protected List<TaskList> doInBackground(Void... params) {
            List<TaskList> taskLists;
            if (mGroup == null) {
                Log.e(TAG, "failed to fetch task lists: group is null");
                // An empty list still hides the spinner in taskListsLoaded() instead of leaving it
                // spinning.
                taskLists = Collections.emptyList();
            } else {
                try {
                    // Blocks the background thread until the group's future completes.
                    taskLists = mGroup.getTaskLists().get();
                } catch (InterruptedException | ExecutionException e) {
                    Log.e(TAG, "failed to fetch task lists", e);
                    taskLists = Collections.emptyList();
                }
            }
            return taskLists;
        }

        @Override
        protected void onPostExecute(List<TaskList> taskLists) {
            super.onPostExecute(taskLists);
            TaskGroupSelectionDialogFragment dialog = mDialog.get();
            // Skipped when the fragment was collected or detached, since its views and activity
            // are then gone.
            if (dialog != null && dialog.getActivity() != null) {
                dialog.taskListsLoaded(taskLists);
            }
        }
    }
}
