/*
 * Shows the current group's task lists in a drag-sortable list, under a header row that opens
 * tasks assigned to the current user. One loader fills the adapter with task lists, and another
 * fetches the assigned-task count that shows or hides the header's count. Edits go through
 * mSession.getCurrentGroup(). The menu reveals an input box for adding a list, drags and the
 * multi-select mode update lists, and deletion passes through ConfirmDeleteDialogFragment. That
 * dialog calls back into deleteTaskGroup through its target fragment.
 */
package com.belvomex.hubapp.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.util.Pair;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuInflater;
import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.app.task.TaskListsLoader;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.group.TaskList;
import com.belvomex.hubapp.payment.TaskCapExceededDialogFragment;
import com.belvomex.hubapp.payment.UpgradePolicy;
import com.belvomex.hubapp.task.AssignedTaskCountLoader;
import com.belvomex.hubapp.task.AssignedTaskListActivity;
import com.belvomex.hubapp.task.TaskGroupAdapter;
import com.belvomex.hubapp.task.TaskListActivity;
import com.mobeta.android.dslv.DragSortListView;

import java.util.List;

import javax.inject.Inject;

public class TaskGroupFragment extends BaseFragment implements TaskGroupAdapter.Callbacks {
	private static final String TAG = "TaskGroupFragment";

	private static final int GROUP_LOADER_ID = 51;
	private static final int ASSIGNED_COUNT_LOADER_ID = 52;

	private static final int CONFIRM_DIALOG_REQUEST_ID = 1;

	@Inject
	Session mSession;

	@Inject
	UpgradePolicy mUpgradePolicy;

	private View mAssignedTaskView;
	private EditText mInputView;
	private TaskGroupAdapter mAdapter;
	private DragSortListView mListView;
	private HubApplication mApp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setHasOptionsMenu(true);
		mApp = (HubApplication) getActivity().getApplication();
		// Injection must come before the adapter is built, because the adapter receives mSession.
		mApp.inject(this);

		mAdapter = new TaskGroupAdapter(getActivity(), mSession, this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loaders start here, after onCreateView, so mListView and mAssignedTaskView exist when
		// results arrive.
		getLoaderManager().initLoader(GROUP_LOADER_ID, null, new TaskListsCallbacks());
		getLoaderManager().initLoader(ASSIGNED_COUNT_LOADER_ID, null,
		        new LoaderManager.LoaderCallbacks<Integer>() {
			        @Override
			        public Loader<Integer> onCreateLoader(int id, Bundle args) {
				        return new AssignedTaskCountLoader(getActivity(), mApp);
			        }

			        @Override
			        public void onLoadFinished(Loader<Integer> loader, Integer data) {
				        View wrapper = mAssignedTaskView.findViewById(R.id.wrapper);
				        // A zero count hides the count wrapper and the header divider. A positive
				        // count, say 3, shows the wrapper with the text "(3)".
				        if (data == 0) {
					        mListView.setHeaderDividersEnabled(false);
					        wrapper.setVisibility(View.GONE);
				        } else {
					        mListView.setHeaderDividersEnabled(true);
					        wrapper.setVisibility(View.VISIBLE);

					        ((TextView) mAssignedTaskView.findViewById(android.R.id.text2))
					                .setText(String.format("(%d)", data));
				        }
			        }

			        @Override
			        public void onLoaderReset(Loader<Integer> loader) {
			        }
		        });
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "oncreateview");
		View view = inflater.inflate(R.layout.taskgroups, container, false);
		mListView = (DragSortListView) view.findViewById(R.id.taskgroup_list);

		mListView.setDropListener(new DragSortListView.DropListener() {
			@Override
			public void drop(int from, int to) {
				// don't do anything if they moved the item to the same
				// location
				if (from != to) {
					Pair<TaskList, Integer> mine = mAdapter.getItem(from);
					Pair<TaskList, Integer> before = null, after = null;

					// The adapter keeps lists in descending position value. Dropping at index 0
					// therefore takes a value above the current first item, and dropping at the
					// end takes a value below the last item.
					if (to == 0) {
						// first item
						after = mAdapter.getItem(0);
					} else if (to == mAdapter.getCount() - 1) {
						// last item
						before = mAdapter.getItem(mAdapter.getCount() - 1);
					} else {
						// Dragging up, the item still sits below the target, so its new neighbours
						// are indices to-1 and to. Dragging down, it still sits above, so they are
						// to and to+1.
						if (from > to) {
							// dragging upwards
							before = mAdapter.getItem(to - 1);
							after = mAdapter.getItem(to);
						} else {
							// dragging downwards
							before = mAdapter.getItem(to);
							after = mAdapter.getItem(to + 1);
						}
					}

					double newPosition;
					if (before == null) {
						// move to index 0
						newPosition = after.first.getPosition() + 1;
					} else if (after == null) {
						// move to last index
						newPosition = before.first.getPosition() - 1;
					} else {
						// Takes the midpoint of the neighbours, so no other list needs
						// renumbering. For example, neighbours at 5.0 and 4.0 give 4.5, and a
						// later drop between 5.0 and 4.5 gives 4.75.
						newPosition = (before.first.getPosition() + after.first.getPosition()) / 2.0;
					}

					mine.first.setPosition(newPosition);

					mAdapter.remove(mine);
					// After the removal, the count is one smaller, so a target equal to the new
					// count means appending at the end.
					if (to == mAdapter.getCount()) {
						// move to last index
						mAdapter.add(mine);
					} else {
						mAdapter.insert(mine, to);
					}

					// Only the moved list is saved; its new position value alone keeps the order.
					updateTaskGroup(mine.first);
				}
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				// Position 0 is the "Assigned to me" header row. Other positions come from the
				// list's own adapter, which includes the header, so no offset is subtracted.
				if (position == 0) {
					// "Assigned to Me" list
					Intent intent = new Intent(getActivity(), AssignedTaskListActivity.class);
					intent.putExtra("com.belvomex.hub.item.Id", mApp.getCurrentUserId());
					intent.putExtra("com.belvomex.hub.item.Type", "User");
					intent.putExtra("groupId", mApp.getCurrentGroupId());
					startActivity(intent);
				} else {
					// regular task list
					Pair<TaskList, Integer> pair = (Pair<TaskList, Integer>) l.getAdapter().getItem(
					        position);
					Intent intent = new Intent(getActivity(), TaskListActivity.class);
					intent.putExtra("groupId", pair.first.getGroupId());
					intent.putExtra("taskGroupId", pair.first.getId());
					startActivity(intent);
				}
			}
		});

		// "Assigned to me" header row
		mAssignedTaskView = inflater.inflate(R.layout.list_item_taskgroup_bold, mListView, false);
		((TextView) mAssignedTaskView.findViewById(android.R.id.text1))
		        .setText(R.string.task_group_assigned_to_me);
		// The count stays hidden until the assigned-count loader reports a non-zero value.
		mAssignedTaskView.findViewById(R.id.wrapper).setVisibility(View.GONE);
		mListView.setHeaderDividersEnabled(false);
		mListView.addHeaderView(mAssignedTaskView);
		mListView.setAdapter(mAdapter);

		// setup multi-selection
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
			mListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

				@Override
				public boolean onCreateActionMode(ActionMode mode, android.view.Menu menu) {
					// show the selector above all rows
					mAdapter.setShowSelector(true);
					mListView.setFocusable(false);
					return true;
				}

				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					return false;
				}

				@Override
				public void onDestroyActionMode(ActionMode mode) {
					// save lists that changed, then turn off showing the selector
					for (int i = 0; i < mAdapter.getCount(); i++) {
						// Each list is compared with the copy held by the current group. Only
						// lists whose updatedAt differs are sent back, which saves lists edited
						// while the selector was shown.
						TaskList taskGroup = mAdapter.getItem(i).first;
						TaskList oldGroup = mSession.getCurrentGroup().getTaskList(taskGroup.getId());

						if (!oldGroup.getUpdatedAt().equals(taskGroup.getUpdatedAt())) {
							updateTaskGroup(taskGroup);
						}
					}

					mAdapter.setShowSelector(false);
					mListView.setFocusable(true);

					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					        Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mListView.getWindowToken(), 0);
				}

				@Override
				public boolean onPrepareActionMode(ActionMode mode, android.view.Menu menu) {
					return false;
				}

				@Override
				public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
				        boolean checked) {

				}
			});
		}

		mInputView = (EditText) view.findViewById(android.R.id.input);
		mInputView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(android.view.View v, int keyCode, KeyEvent event) {
				boolean result = false;
				// If the event is on the "enter" key and a name was entered
				TextView textView = (TextView) v;
				String name = textView.getText().toString().trim();

				// A trimmed non-empty name plus the Enter key creates the list, hides the keyboard
				// and the box, and clears the text. Blank input is ignored, and the event is left
				// unconsumed.
				if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && !name.isEmpty()) {
					// hide keyboard
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					        Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mInputView.getWindowToken(), 0);

					// Perform action on key press
					addGroup(name);

					// hide input box
					mInputView.setVisibility(View.GONE);
					textView.setText(null);
					result = true;
				}

				return result;
			}
		});
		mInputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				String name = v.getText().toString().trim();
				boolean result = false;

				// Does the same as the Enter-key handler, but for the keyboard's Done action, so
				// either path submits the name.
				if (actionId == EditorInfo.IME_ACTION_DONE && !name.isEmpty()) {
					// hide keyboard
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					        Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mInputView.getWindowToken(), 0);

					// Perform action on key press
					addGroup(name);

					// hide input box
					mInputView.setVisibility(View.GONE);
					v.setText(null);
					result = true;
				}
				return result;
			}
		});
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getLoaderManager().destroyLoader(GROUP_LOADER_ID);
		getLoaderManager().destroyLoader(ASSIGNED_COUNT_LOADER_ID);
	}

	@Override
	public void onCreateOptionsMenu(final com.actionbarsherlock.view.Menu menu, final MenuInflater inflater) {
		// Clears items already in the menu before inflating, so the same items are not added
		// twice.
		if (menu.size() > 0) {
			menu.clear();
		}
		inflater.inflate(R.menu.taskgroup, menu);
	}

	@Override
	public boolean onOptionsItemSelected(final com.actionbarsherlock.view.MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case R.id.menu_add:
			result = true;
			onAddTaskGroupClicked();
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private void onAddTaskGroupClicked() {
		mApp.getMixPanel().track("a-tasks: taskgroup add button pressed", null);

		// When the upgrade policy reports the task cap is exceeded, a purchase dialog appears
		// instead of the input box.
		if (mUpgradePolicy.isOverTaskCap()) {
			DialogFragment dialog = new TaskCapExceededDialogFragment();
			dialog.show(getActivity().getSupportFragmentManager(), "purchase");
		} else {
			// show input box
			mInputView.setVisibility(View.VISIBLE);
			mInputView.requestFocus();

			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
			        Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mInputView, 0);
		}
	}

	private void addGroup(String name) {
		// The list is created through the current group. Nothing is added to the adapter here; the
		// list appears only through the task-list loader.
		mSession.getCurrentGroup().createTaskList(name);
		mApp.getMixPanel().track("a-tasks: taskgroup created", null);
	}

	private void updateTaskGroup(TaskList tl) {
		mSession.getCurrentGroup().updateTaskList(tl);
	}

	@Override
	public void onDeleteTaskGroup(TaskList tg) {
		DialogFragment dialogFragment = new ConfirmDeleteDialogFragment();

		Bundle args = new Bundle();
		// The list's ID and name travel in the dialog's arguments, and the target fragment lets
		// the dialog call deleteTaskGroup on this fragment.
		args.putString(ConfirmDeleteDialogFragment.ARG_LIST_ID, tg.getId());
		args.putString(ConfirmDeleteDialogFragment.ARG_LIST_NAME, tg.getName());
		dialogFragment.setArguments(args);
		dialogFragment.setTargetFragment(TaskGroupFragment.this, CONFIRM_DIALOG_REQUEST_ID);

		dialogFragment.show(getActivity().getSupportFragmentManager(), "confirm");
	}

	// public for dialog fragment
	public void deleteTaskGroup(String taskListId) {
		mSession.getCurrentGroup().deleteTaskList(taskListId);
	}

	private class TaskListsCallbacks implements LoaderManager.LoaderCallbacks<List<Pair<TaskList, Integer>>> {
		@Override
		public Loader<List<Pair<TaskList, Integer>>> onCreateLoader(int id, Bundle args) {
			return new TaskListsLoader(getActivity(), mSession);
		}

		@Override
		public void onLoadFinished(Loader<List<Pair<TaskList, Integer>>> loader,
		        List<Pair<TaskList, Integer>> data) {

			// Change notifications are suspended during clear and addAll, so the list refreshes
			// once at notifyDataSetChanged. A null result leaves the list empty.
			mAdapter.setNotifyOnChange(false);
			mAdapter.clear();

			if (data != null) {
				mAdapter.addAll(data);
			}

			mAdapter.notifyDataSetChanged();
		}

		@Override
		public void onLoaderReset(Loader<List<Pair<TaskList, Integer>>> loader) {
		}
	}

	public static class ConfirmDeleteDialogFragment extends DialogFragment {
		public static final String ARG_LIST_ID = "listId";
		public static final String ARG_LIST_NAME = "listName";

		@Override
		public @NonNull
		Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getString(R.string.tasks_confirm_group_deletion_format, getListName()));
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					((TaskGroupFragment) getTargetFragment()).deleteTaskGroup(getListId());
				}
			});
			return builder.create();
		}

		private String getListId() {
			String id = null;
			if (getArguments() != null) {
				id = getArguments().getString(ARG_LIST_ID, null);
			}
			return id;
		}

		private String getListName() {
			// Defaults to an empty name so the confirmation message can still be formatted without
			// arguments.
			String name = "";
			if (getArguments() != null) {
				name = getArguments().getString(ARG_LIST_NAME, "");
			}
			return name;
		}
	}
}
