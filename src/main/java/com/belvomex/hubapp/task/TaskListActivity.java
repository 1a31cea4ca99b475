/*
 * Screen that shows and edits one task list. Tasks are loaded from the group's Couchbase Lite
 * database through a loader and held in an EditableTaskList, and a TaskListAdapter draws them; an
 * observer refreshes the adapter when the list changes. Adding, deleting and moving tasks each run
 * inside an action mode kept in mActionMode, and the add and delete paths apply their edits when
 * that mode ends. The add button, the keyboard's next action and reopening a task check
 * UpgradePolicy against the list's unsaved task usage, and show cap or warning dialogs through
 * PaymentActivityHelper. Changes are written on background threads when adding ends and when the
 * activity pauses.
 */
package com.belvomex.hubapp.task;

import android.app.AlertDialog;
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
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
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

public class TaskListActivity extends BaseFragmentActivity
  implements LoaderManager.LoaderCallbacks<List<Map<String, Object>>>, PurchaseDialogFragment.Listener,
  TaskSortDialogFragment.SortSelectedListener, TaskListAdapter.Listener,
  TaskGroupSelectionDialogFragment.Listener {

  /**
   * Optional intent extras: without EXTRA_GROUP_ID the application's current group is used, and
   * EXTRA_TASK_GROUP_ID selects the task list that is loaded, sorted and added to.
   */
  public static final String EXTRA_GROUP_ID = "groupId";
  public static final String EXTRA_TASK_GROUP_ID = "taskGroupId";
  private static final String TAG = "TaskListActivity";

  /**
   * Both loaders share the support LoaderManager, so their ids must differ: id 1 is served by
   * mTaskGroupCallbacks and id 2 by this activity's own callbacks.
   */
  private static final int TASK_GROUP_LOADER_ID = 1;
  private static final int TASK_LIST_LOADER_ID = 2;

  @Inject UpgradePolicy mUpgradePolicy;
  @Inject Session mSession;

  HubApplication mApplication;

  // Views
  View mContentView;
  View mEmptyView;
  DragSortListView mListView;
  EditText mInputView;

  // State
  String mGroupId;
  String mTaskGroupId;
  EditableTaskList mTaskList;
  TaskListAdapter mTaskListAdapter;
  Database mDatabase;
  /**
   * Holds whichever add, delete or move action mode was started last, so onPause and the cap check
   * can end it.
   */
  ActionMode mActionMode;

  PaymentActivityHelper mPaymentHelper;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mApplication = (HubApplication) getApplication();
    setContentView(R.layout.tasks);
    mContentView = findViewById(R.id.content_view);
    mEmptyView = findViewById(R.id.empty_view);
    mListView = (DragSortListView) findViewById(android.R.id.list);
    mInputView = (EditText) findViewById(android.R.id.input);

    if (getIntent().getStringExtra(EXTRA_GROUP_ID) != null) {
      mGroupId = getIntent().getStringExtra(EXTRA_GROUP_ID);
    } else {
      mGroupId = mApplication.getCurrentGroupId();
    }
    mTaskGroupId = getIntent().getStringExtra(EXTRA_TASK_GROUP_ID);

    // The database belongs to the group chosen above, so the loaders and the data store both act
    // on that group.
    mDatabase = mApplication.getDb(mGroupId);

    final EditableTaskList.DataStore dataStore =
      new TaskListDataStore(mApplication.getCurrentUserId(),
                            mGroupId,
                            mDatabase);
    // Whether completed tasks count toward the cap is read from the policy once, at creation.
    mTaskList = new EditableTaskList(dataStore, mUpgradePolicy.doesIncludeCompletedTasksInCap());

    // Restores this list's saved sort. A stored name that matches no TaskSort constant makes
    // valueOf throw, and the empty catch keeps the list's default order.
    if (mApplication.getPreferences().contains(getTaskSortPreference())) {
      String taskSortName =
              mApplication.getPreferences().getString(getTaskSortPreference(), null);
      if (taskSortName != null) {
        try {
          mTaskList.changeSortOrder(TaskSort.valueOf(taskSortName));
        } catch (IllegalArgumentException e) {
        }
      }
    }

    // Drag-and-drop positions go straight to the model; the observer below then redraws the list.
    mListView.setDropListener(new DragSortListView.DropListener() {
      @Override public void drop(int from, int to) {
        mTaskList.reorderTask(from, to);
      }
    });

    mTaskListAdapter = new TaskListAdapter(this, mApplication, mTaskList, this);

    // Single refresh point for model changes: dragging is enabled only while the current sort
    // allows reordering, and the adapter redraws.
    mTaskList.addObserver(new Observer() {
      @Override public void update(Observable observable, Object data) {
        mListView.setDragEnabled(mTaskList.allowReordering());
        mTaskListAdapter.notifyDataSetChanged();
      }
    });

    mListView.setAdapter(mTaskListAdapter);

    mInputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;

        String taskName = v.getText().toString();
        // Only the keyboard's next action with non-empty text adds a task, so several tasks can be
        // typed in a row; anything else returns false and gets default handling.
        if (actionId == EditorInfo.IME_ACTION_NEXT && !TextUtils.isEmpty(taskName)) {
          mTaskList.addTask(mTaskGroupId, taskName);
          mApplication.getMixPanel().track("a-tasks: task added", null);
          v.setText(null);

          // The cap is checked after adding, on usage that includes unsaved tasks. Over the cap,
          // the add mode is ended, and its end handler saves the new tasks, before the cap dialog
          // opens; near the cap, only a warning is shown.
          if (mUpgradePolicy.isOverTaskCap(mTaskList.getUnsavedTaskUsage())) {
            mActionMode.finish();
            mPaymentHelper.showTaskCapDialog();
          } else if (mUpgradePolicy.shouldShowTaskCapWarning(mTaskList.getUnsavedTaskUsage())) {
            showCapWarningDialog();
          }

          handled = true;
        }

        return handled;
      }
    });

    mPaymentHelper = new PaymentActivityHelper(this);

    getSupportLoaderManager().initLoader(TASK_GROUP_LOADER_ID, null, mTaskGroupCallbacks);
    getSupportLoaderManager().initLoader(TASK_LIST_LOADER_ID,   null,  this);
  }

  /**
   * Ending the open action mode first lets its end handler run before the list's changes are saved
   * below.
   */
  @Override protected void onPause() {
    super.onPause();
    if (mActionMode != null) {
      mActionMode.finish();
    }

    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(mInputView.getWindowToken(), 0);

    // Saving runs off the UI thread and is not awaited, so onPause returns at once.
    new Thread("saveTaskListChanges") {
      @Override
      public void run() {
        mTaskList.saveChanges();
      }
    }.start();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The null check covers a helper that was never created or has already been released.
    if (mPaymentHelper != null) {
      mPaymentHelper.dispose();
      mPaymentHelper = null;
    }
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getSupportMenuInflater().inflate(R.menu.task, menu);
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;

    switch (item.getItemId()) {
      // Up navigation returns to the parent activity declared for this one.
      case android.R.id.home:
        NavUtils.navigateUpFromSameTask(this);
        result = true;
        break;
      case R.id.menu_add:
        onAddTaskClicked();
        result = true;
        break;
      case R.id.menu_sort:
        onSortClicked();
        result = true;
        break;
      case R.id.menu_move:
        onMoveClicked();
        result = true;
        break;
      case R.id.menu_delete:
        onDeleteClicked();
        result = true;
        break;
      default:
        result = super.onOptionsItemSelected(item);
        break;
    }

    return result;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only request code 702058 is routed to the payment helper; every result still reaches the
    // superclass afterwards.
    switch (requestCode) {
      case 702058:
        mPaymentHelper.handleActivityResult(requestCode, resultCode, data);
        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  private void onSortClicked() {
    TaskSortDialogFragment dialogFragment = TaskSortDialogFragment.withArguments(getTaskSortPreference());
    dialogFragment.show(getSupportFragmentManager(), "sortDialog");
  }

  private void onDeleteClicked() {
    // Deleting takes two steps: the action mode lets the user pick tasks, and ending it asks for
    // confirmation before anything is removed.
    mActionMode = startActionMode(new ActionMode.Callback() {
      @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mTaskListAdapter.startSelecting();
        return true;
      }

      @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
      }

      @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
      }

      @Override public void onDestroyActionMode(ActionMode mode) {
        final Set<TaskListItem> tasks = mTaskListAdapter.getSelectedTasks();
        // Closing the mode with nothing selected just leaves selection mode, with no dialog.
        if (tasks.isEmpty()) {
          mTaskListAdapter.finishSelecting();
        } else {
          // The count is passed twice, once to pick the plural form and once as the format
          // argument; for example, 3 picks the plural wording and fills in 3.
          String message =
              getResources().getQuantityString(R.plurals.delete_tasks_confirmation,
                                               tasks.size(),
                                               tasks.size());

          // Cancel, OK and a back-press each clear the selection and mActionMode; only OK deletes
          // the captured tasks.
          final AlertDialog dialog = new AlertDialog.Builder(TaskListActivity.this)
            .setMessage(message)
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                mTaskListAdapter.finishSelecting();
                mActionMode = null;
              }
            })
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                mTaskList.deleteTasks(tasks);
                mTaskListAdapter.finishSelecting();
                mActionMode = null;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override public void onCancel(DialogInterface dialog) {
                mTaskListAdapter.finishSelecting();
                mActionMode = null;
              }
            }).create();

          dialog.show();
        }
      }
    });
  }

  private void onMoveClicked() {
    // Moving also selects tasks first; ending the mode opens the task list chooser for the
    // selection.
    mActionMode = startActionMode(new ActionMode.Callback() {
      @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mTaskListAdapter.startSelecting();
        return true;
      }

      @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
      }

      @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
      }

      @Override public void onDestroyActionMode(ActionMode mode) {
        final Set<TaskListItem> tasks = mTaskListAdapter.getSelectedTasks();
        if (tasks.isEmpty()) {
          mTaskListAdapter.finishSelecting();
        } else {
          // promptToMove copies the ids before finishSelecting runs, so clearing the selection
          // does not change which tasks are moved.
          promptToMove(tasks);
          mTaskListAdapter.finishSelecting();
        }
      }
    });
  }

  /**
   * Collects the ids of the selected tasks and passes them, with the current group and task list,
   * to the chooser; the move itself happens in onTaskGroupSelected.
   */
  private void promptToMove(Collection<TaskListItem> tasks) {
    List<String> taskIds = new ArrayList<String>(tasks.size());
    for (TaskListItem task : tasks) {
      taskIds.add(task.getId());
    }

    DialogFragment dialog =
      TaskGroupSelectionDialogFragment.create(mGroupId, mTaskGroupId, taskIds);
    dialog.show(getSupportFragmentManager(), "moveDialog");
  }

  /**
   * Preference key for this list's sort, so each list keeps its own order; task list id "abc"
   * gives "taskList_abc_sort".
   */
  private String getTaskSortPreference() {
    return "taskList_" + mTaskGroupId + "_sort";
  }

  /**
   * Separate callbacks for the task list's own record, because the activity itself already
   * implements the callbacks for the list of tasks.
   */
  LoaderManager.LoaderCallbacks<Map<String,Object>> mTaskGroupCallbacks =
    new LoaderManager.LoaderCallbacks<Map<String, Object>> () {
      @Override
      public Loader<Map<String, Object>> onCreateLoader(int id, Bundle args) {
        TaskGroupLoader loader = null;

        switch (id) {
          case TASK_GROUP_LOADER_ID:
            loader = new TaskGroupLoader(TaskListActivity.this, mDatabase, mTaskGroupId);
            break;
        }

        // Any id other than TASK_GROUP_LOADER_ID returns null.
        return loader;
      }

      @Override
      public void onLoadFinished(Loader<Map<String, Object>> loader,
                                 Map<String, Object> taskGroup) {
        // The title changes only when the record loaded and has a non-empty name; otherwise the
        // current title stays.
        if (taskGroup != null) {
          final String groupName = (String) taskGroup.get("name");
          if (!TextUtils.isEmpty(groupName)) {
            setTitle(groupName);
          }
        }
      }

      @Override public void onLoaderReset(Loader<Map<String, Object>> loader) {}
    };

  private void onAddTaskClicked() {
    // Usage includes unsaved tasks, so a user already at the cap sees the purchase dialog instead
    // of the input field.
    if (mUpgradePolicy.isOverTaskCap(mTaskList.getUnsavedTaskUsage())) {
      mPaymentHelper.showTaskCapDialog();
    } else {
      startAddingTasks();
    }
  }

  // Loader callbacks

  @Override
  public Loader<List<Map<String, Object>>> onCreateLoader(int id, Bundle args) {
    TaskListLoader loader = null;

    // Only TASK_LIST_LOADER_ID is served here; other ids return null.
    switch (id) {
      case TASK_LIST_LOADER_ID:
        loader = new TaskListLoader(this, mDatabase, mTaskGroupId);
        break;
    }

    return loader;
  }

  @Override
  public void onLoadFinished(Loader<List<Map<String, Object>>> loader,
                             List<Map<String, Object>> data) {
    // Each load result replaces the model's data and is passed with the current user id.
    mTaskList.refreshData(data, mApplication.getCurrentUserId());
  }

  @Override
  public void onLoaderReset(Loader<List<Map<String, Object>>> loader) {}

  private void showCapWarningDialog() {
    DialogFragment dialog = TaskCapWarningDialogFragment.withUnsavedTaskUsage(mTaskList.getUnsavedTaskUsage());
    dialog.show(getSupportFragmentManager(), "warning");
  }

  private void showFeatureRestrictionDialog(TaskSort requestedSort) {
    // The entry names the restricted sort by its enum position; the constant at ordinal 2 gives
    // "sortTask_2".
    String entry = "sortTask_" + requestedSort.ordinal();
    mPaymentHelper.showFeatureRestrictionDialog(entry);
  }

  private void startAddingTasks() {
    // An empty list shows mEmptyView in place of the content view, so the content view is swapped
    // in before input starts.
    if (mEmptyView.isShown()) {
      mEmptyView.setVisibility(View.GONE);
      mContentView.setVisibility(View.VISIBLE);
    }

    mActionMode = startActionMode(new ActionMode.Callback() {
      @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mInputView.setVisibility(View.VISIBLE);
        mInputView.requestFocus();
        mInputView.getViewTreeObserver()
          .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // The listener removes itself once the keyboard has been shown.
            private boolean keyboardUp;
            @Override public void onGlobalLayout() {
              if (!keyboardUp) {
                InputMethodManager inputMethodManager =
                  (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Retry on each layout until the keyboard has been shown
                keyboardUp = inputMethodManager.showSoftInput(mInputView, 0);
                if (keyboardUp) {
                  mInputView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
              }
            }
          });
        return true;
      }

      @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
      }

      @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
      }

      @Override public void onDestroyActionMode(ActionMode mode) {
        // Ending the mode hides the field and keyboard and adds any text still in the box as a
        // last task, trimmed, so "  milk " is added as "milk". It then saves all new tasks.
        mInputView.setVisibility(View.GONE);
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
          .hideSoftInputFromWindow(mInputView.getWindowToken(), 0);

        if (!TextUtils.isEmpty(mInputView.getText().toString().trim())) {
          mTaskList.addTask(mTaskGroupId, mInputView.getText().toString().trim());
          mInputView.setText("");
        }

        saveNewTasksInBackground();
      }
    });
  }

  @Override public void onPurchaseRequest(String entry, String sku) {
    mPaymentHelper.onPurchaseRequest(entry, sku);
  }

  @Override public void onPurchaseDialogDismissed() {}

  /**
   * Only new tasks are saved here; other edits wait for saveChanges in onPause.
   */
  private void saveNewTasksInBackground() {
    // Start and forget, so saving doesn't block the UI
    new Thread() {
      @Override public void run() {
        mTaskList.saveNewTasks();
      }
    }.start();
  }

  /**
   * Returns false when a paid sort is restricted, showing the feature dialog instead, and true
   * once the sort is applied. Sorts with no paid feature are always applied.
   */
  @Override
  public boolean onSortSelected(TaskSort sort) {
    boolean result;

    PaidFeature feature = sort.getPaidFeature();
    if (feature != null && mUpgradePolicy.shouldApplyFeatureRestriction(feature)) {
      showFeatureRestrictionDialog(sort);
      result = false;
    } else {
      mTaskList.changeSortOrder(sort);
      result = true;
    }

    return result;
  }

  @Override
  public void onTaskToggled(TaskListItem task, CheckBox checkBox) {
    // The box already shows its new state, so an unchecked box means the task is being reopened.
    // Reopening over the cap re-checks the box and shows the cap dialog instead of changing the
    // task.
    final boolean openingTask = !checkBox.isChecked();
    if (openingTask && mUpgradePolicy.isOverTaskCap(mTaskList.getUnsavedTaskUsage())) {
      checkBox.setChecked(true);
      mPaymentHelper.showTaskCapDialog();
    } else {
      mTaskList.updateTaskCompletion(task, checkBox.isChecked());
    }
  }

  @Override
  public void onTaskGroupSelected(String taskGroupId, String[] selectedTasks) {
    // The move goes through the session's group object; if the session has no group for this id,
    // nothing is moved.
    Group group = mSession.getGroup(mGroupId);
    if (group != null) {
      group.moveTasks(Arrays.asList(selectedTasks), taskGroupId);
    }
  }
}
