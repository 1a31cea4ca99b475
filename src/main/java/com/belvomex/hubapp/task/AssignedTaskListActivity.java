/*
 * Shows and edits the tasks assigned to the current user within one group. onCreate picks the
 * group from the intent extra or the application's current group, builds an EditableTaskList over
 * that group's database and starts AssignedTaskListLoader, whose rows are handed to the list in
 * onLoadFinished; an observer redraws the adapter whenever the list changes. New tasks, completion
 * toggles, deletes and sort changes go through mTaskList, moves go through the session's Group,
 * and onPause writes pending changes on a background thread. UpgradePolicy gates adding and
 * reopening tasks against the task cap and restricts paid sort orders, with PaymentActivityHelper
 * handling purchases.
 */
package com.belvomex.hubapp.task;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.couchbase.lite.Database;
import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.activity.BaseFragmentActivity;
import com.belvomex.hubapp.app.task.TaskGroupSelectionDialogFragment;
import com.belvomex.hubapp.auth.Group;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.payment.PaidFeature;
import com.belvomex.hubapp.payment.PaymentActivityHelper;
import com.belvomex.hubapp.payment.PurchaseDialogFragment;
import com.belvomex.hubapp.payment.TaskCapExceededDialogFragment;
import com.belvomex.hubapp.payment.TaskCapWarningDialogFragment;
import com.belvomex.hubapp.payment.UpgradePolicy;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javax.inject.Inject;

public class AssignedTaskListActivity extends BaseFragmentActivity implements LoaderManager.LoaderCallbacks<List<Map<String, Object>>>, PurchaseDialogFragment.Listener, TaskListAdapter.Listener, TaskSortDialogFragment.SortSelectedListener, TaskGroupSelectionDialogFragment.Listener {

    public static final String EXTRA_GROUP_ID = "groupId";
    private static final int TASK_LIST_LOADER_ID = 1;
    private static final String SORT_PREF = "assigned_tasks_sort";

    DragSortListView mListView;
    TaskListAdapter mTaskListAdapter;
    EditText mInputView;
    View mContentView;
    View mEmptyView;
    HubApplication mApplication;
    /**
     * Group whose database and tasks this screen shows, fixed once onCreate sets it.
     */
    String mGroupId;
    Database mDatabase;
    EditableTaskList mTaskList;
    PaymentActivityHelper mPaymentHelper;
    String mTaskGroupId;
    /**
     * Current selection mode for delete or move, or null; it is finished before the cap dialog
     * appears and on pause.
     */
    ActionMode mActionMode;

    @Inject
    Session mSession;

    @Inject
    UpgradePolicy mUpgradePolicy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tasks);

        mContentView = findViewById(R.id.content_view);
        mEmptyView = findViewById(R.id.empty_view);
        mListView = (DragSortListView) findViewById(android.R.id.list);
        mInputView = (EditText) findViewById(android.R.id.input);

        super.getSupportActionBar().setTitle(R.string.task_group_assigned_to_me);

        mApplication = (HubApplication) getApplication();
        // An explicit group id in the launching intent wins; otherwise the application's current
        // group is shown.
        if (getIntent().getStringExtra(EXTRA_GROUP_ID) != null) {
            mGroupId = getIntent().getStringExtra(EXTRA_GROUP_ID);
        } else {
            mGroupId = mApplication.getCurrentGroupId();
        }
        mDatabase = mApplication.getDb(mGroupId);
        EditableTaskList.DataStore dataStore = new TaskListDataStore(mApplication.getCurrentUserId(), mGroupId,
                mDatabase);
        mTaskList = new EditableTaskList(dataStore, mUpgradePolicy.doesIncludeCompletedTasksInCap());
        // A stored sort name restores the last chosen order; a name matching no TaskSort constant
        // makes valueOf throw, and the default order is kept.
        if (mApplication.getPreferences().contains(SORT_PREF)) {
            String sortName = mApplication.getPreferences().getString(SORT_PREF, null);
            if (sortName != null) {
                try {
                    mTaskList.changeSortOrder(TaskSort.valueOf(sortName));
                } catch (IllegalArgumentException ignored) {}
            }
        }

        mTaskListAdapter = new TaskListAdapter(this, mApplication, mTaskList, this);
        // Any change mTaskList publishes to its observers redraws the list.
        mTaskList.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                mTaskListAdapter.notifyDataSetChanged();
            }
        });
        // Manual reordering is off on this screen, both in the adapter and in the drag-sort list.
        mTaskListAdapter.setAllowReordering(false);
        mListView.setDragEnabled(false);
        mListView.setAdapter(mTaskListAdapter);

        mInputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String name = v.getText().toString();
                boolean handled = false;
                // Only the Next action with non-empty text adds a task; anything else returns
                // false and is left to default handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT && !TextUtils.isEmpty(name)) {
                    mTaskList.addTask(mTaskGroupId, name, mApplication.getCurrentUserId());
                    mApplication.getMixPanel().track("a-tasks: task added", null);
                    v.setText(null);
                    // The cap check uses usage after the add: over the cap ends any selection mode
                    // and shows the purchase dialog; otherwise the policy may still ask for the
                    // warning dialog.
                    if (mUpgradePolicy.isOverTaskCap(mTaskList.getUnsavedTaskUsage())) {
                        if (mActionMode != null) {
                            mActionMode.finish();
                        }
                        showTaskCapDialog();
                    } else if (mUpgradePolicy.shouldShowTaskCapWarning(mTaskList.getUnsavedTaskUsage())) {
                        showCapWarningDialog();
                    }
                    handled = true;
                }
                return handled;
            }
        });

        mPaymentHelper = new PaymentActivityHelper(this);
        // Must follow the mDatabase assignment, since onCreateLoader builds the loader from it.
        getSupportLoaderManager().initLoader(TASK_LIST_LOADER_ID, null, this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Ending selection mode runs its onDestroyActionMode callback before the save below
        // starts.
        if (mActionMode != null) {
            mActionMode.finish();
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mInputView.getWindowToken(), 0);

        // Saving runs off the main thread so pausing does not wait on database writes; the thread
        // is started and not joined.
        new Thread("saveTaskListChanges") {
            @Override
            public void run() {
                mTaskList.saveChanges();
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        if (mPaymentHelper != null) {
            mPaymentHelper.dispose();
            mPaymentHelper = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.assigned_tasks, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here fall through to the base activity, whose answer is returned.
        boolean consumed = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation returns to the parent activity declared for this one.
                NavUtils.navigateUpFromSameTask(this);
                break;
            case R.id.menu_sort:
                onSortClicked();
                break;

            case R.id.menu_move:
                onMoveClicked();
                break;

            case R.id.menu_delete:
                onDeleteClicked();
                break;

            default:
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Only this request code is routed to the payment helper; every result still reaches
            // the base class afterwards.
            case 702058:
                mPaymentHelper.handleActivityResult(requestCode, resultCode, data);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Loader<List<Map<String, Object>>> onCreateLoader(int id, Bundle args) {
        Loader<List<Map<String, Object>>> loader = null;
        switch (id) {
            case TASK_LIST_LOADER_ID:
                // Only TASK_LIST_LOADER_ID is known; any other id returns null.
                loader = new AssignedTaskListLoader(this, mDatabase, mApplication.getCurrentUserId());
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<Map<String, Object>>> listLoader, List<Map<String, Object>> rows) {
        // Rows come from AssignedTaskListLoader each time it finishes a load, and are passed on
        // with the current user id.
        mTaskList.refreshData(rows, mApplication.getCurrentUserId());
    }

    @Override
    public void onLoaderReset(Loader<List<Map<String, Object>>> listLoader) {
        /* do nothing */
    }

    private void showTaskCapDialog() {
        DialogFragment dialog = new TaskCapExceededDialogFragment();
        dialog.show(getSupportFragmentManager(), "purchase");
    }

    private void showCapWarningDialog() {
        // The warning shows the unsaved usage as read when the dialog is created.
        DialogFragment dialog = TaskCapWarningDialogFragment.withUnsavedTaskUsage(mTaskList.getUnsavedTaskUsage());
        dialog.show(getSupportFragmentManager(), "purchase");
    }

    private void onSortClicked() {
        // The dialog receives SORT_PREF, the same key onCreate reads the saved sort from.
        TaskSortDialogFragment f = TaskSortDialogFragment.withArguments(SORT_PREF);
        f.show(getSupportFragmentManager(), "sortDialog");
    }

    private void onDeleteClicked() {
        // Deletion works through selection mode: the adapter collects checked tasks, and they are
        // acted on only when the mode ends.
        mActionMode = startActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                mTaskListAdapter.startSelecting();
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                // The selection is read as the mode closes; final so the dialog listeners below
                // delete exactly these tasks.
                final Set<TaskListItem> tasks = mTaskListAdapter.getSelectedTasks();
                // Closing with nothing selected just leaves selection mode.
                if (tasks.isEmpty()) {
                    mTaskListAdapter.finishSelecting();
                } else {
                    // Both the plural form and the number in the message come from the selection
                    // size, so three selected tasks pick the plural text and show 3.
                    String confirmMsg = getResources().getQuantityString(R.plurals.delete_tasks_confirmation,
                            tasks.size(), tasks.size());
                    // Every outcome (confirm, the cancel button or dismissing the dialog) ends
                    // selection and clears mActionMode; only the positive button deletes.
                    AlertDialog confirmDialog = new AlertDialog.Builder(AssignedTaskListActivity.this)
                            .setMessage(confirmMsg)
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    mTaskListAdapter.finishSelecting();
                                    mActionMode = null;
                                }
                            }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    mTaskList.deleteTasks(tasks);
                                    mTaskListAdapter.finishSelecting();
                                    mActionMode = null;
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    mTaskListAdapter.finishSelecting();
                                    mActionMode = null;
                                }
                            }).create();
                    confirmDialog.show();
                }
            }
        });
    }

    private void onMoveClicked() {
        mActionMode = startActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                mTaskListAdapter.startSelecting();
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                Set<TaskListItem> tasks = mTaskListAdapter.getSelectedTasks();
                if (tasks.isEmpty()) {
                    mTaskListAdapter.finishSelecting();
                } else {
                    // Only the picker is shown here and selection ends at once; the move itself
                    // happens in onTaskGroupSelected.
                    promptToMove(tasks);
                    mTaskListAdapter.finishSelecting();
                }
            }
        });
    }

    private void promptToMove(Collection<TaskListItem> selectedTasks) {
        List<String> taskIds = new ArrayList<String>(selectedTasks.size());
        for (TaskListItem task : selectedTasks) {
            taskIds.add(task.getId());
        }
        // The picker is given the current group and the selected tasks by id only.
        DialogFragment dialog = TaskGroupSelectionDialogFragment.create(mGroupId, null, taskIds);
        dialog.show(getSupportFragmentManager(), "moveDialog");
    }

    @Override
    public void onPurchaseRequest(String entry, String sku) {
        mPaymentHelper.onPurchaseRequest(entry, sku);
    }

    @Override
    public void onPurchaseDialogDismissed() {
        // Do nothing
    }

    private void showFeatureRestrictionDialog(TaskSort sort) {
        // The key is built from the sort's ordinal, e.g. the constant at ordinal 2 gives
        // sortTask_2, so reordering TaskSort constants changes the key each sort uses.
        String featureKey = "sortTask_" + sort.ordinal();
        mPaymentHelper.showFeatureRestrictionDialog(featureKey);
    }

    @Override
    public void onTaskToggled(TaskListItem task, CheckBox checkedView) {
        // Unchecked here is treated as reopening the task.
        boolean opening = !checkedView.isChecked();
        if (opening &&
                mUpgradePolicy.isOverTaskCap(mTaskList.getUnsavedTaskUsage())) {
            checkedView.setChecked(true);
            showTaskCapDialog();
        } else {
            mTaskList.updateTaskCompletion(task, checkedView.isChecked());
        }
    }

    @Override
    public boolean onSortSelected(TaskSort sort) {
        boolean allowed = true;
        PaidFeature feature = sort.getPaidFeature();
        // Sorts without a paid feature are always allowed; a restricted one shows the restriction
        // dialog and returns false, leaving the order unchanged.
        if (feature != null && mUpgradePolicy.shouldApplyFeatureRestriction(feature)) {
            showFeatureRestrictionDialog(sort);
            allowed = false;
        } else {
            mTaskList.changeSortOrder(sort);
        }

        return allowed;
    }

    @Override
    public void onTaskGroupSelected(String taskGroupId, String[] taskIdsToMove) {
        // Moves go through the session's group for mGroupId, this list's own group; if the session
        // has no such group nothing is moved.
        Group group = mSession.getGroup(mGroupId);
        if (group != null) {
            group.moveTasks(Arrays.asList(taskIdsToMove), taskGroupId);
        }
    }
}
