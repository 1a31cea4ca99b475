/*
 * Builds the edit view of one task and keeps it in step with the task document, which is looked up
 * by mItemId in the session's current group on every access rather than held. Each edit goes
 * through updateTask, which writes a new revision and then redraws every field from the stored
 * document with fillData. The name is saved when the keyboard's Done action fires and again on
 * pause. The assignee and list choices stay inert until ChoicesTask has loaded the group's members
 * and task lists in the background; the list move itself goes through the group rather than
 * updateTask.
 */
package com.belvomex.hubapp.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.UnsavedRevision;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.auth.Group;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.group.GroupMember;
import com.belvomex.hubapp.group.TaskList;
import com.belvomex.hubapp.task.TaskGroupSelectionDialog;
import com.belvomex.hubapp.task.TaskListItem;
import com.belvomex.hubapp.task.TaskRepetition;
import com.belvomex.hubapp.task.TaskRepetitionDialogFragment;
import com.belvomex.hubapp.util.DocUtils;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Detail screen for one task of the current group: its name, due date, repetition, assignee and
 * list are edited in place, each change saved to the task document at once; comments come from
 * the base screen.
 */
public class TaskDetailActivity extends BaseDetailActivity
        implements TaskRepetitionDialogFragment.OnRepetitionChangedListener, TaskGroupSelectionDialog.Listener {
    private static final String TAG = "TaskDetailActivity";

    /**
     * Gives the current group when the view is built and the user id stamped into updatedBy on
     * each write.
     */
    @Inject Session mSession;

    /**
     * Set once in getItemView; every later document lookup and member or list lookup goes through
     * this group.
     */
    private Group mGroup;
    private View mView;
    private EditText mNameView;
    private TextView mDueDateView;
    private TextView mRepetitionView;
    private TextView mAssigneeView;
    private TextView mTaskListView;

    // Loaded once in the background for the assignee and list choices; null until then.
    private List<GroupMember> mMembers;
    private List<TaskList> mTaskLists;

    @Override
    protected View getItemView() {
        // Must be set before anything calls getTask, because getTask reads from this group.
        mGroup = mSession.getCurrentGroup();
        mView = LayoutInflater.from(this).inflate(R.layout.task_detail, null);
        mNameView = (EditText) mView.findViewById(R.id.name);
        mDueDateView = (TextView) mView.findViewById(R.id.due_date);
        mRepetitionView = (TextView) mView.findViewById(R.id.repetition);
        mAssigneeView = (TextView) mView.findViewById(R.id.assignee);
        mTaskListView = (TextView) mView.findViewById(R.id.task_list);

        // Returning false leaves the Done action unconsumed, so the editor's default handling
        // still runs after the save.
        mNameView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveName();
                }
                return false;
            }
        });
        mDueDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDueDate();
            }
        });
        // Passing null removes the due date, the anchor and the repetition in a single revision.
        mView.findViewById(R.id.clear_due_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDueDate(null);
            }
        });
        mRepetitionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on the stored rule; the choice comes back through
                // onRepetitionChange.
                TaskRepetitionDialogFragment.withArgs(DocUtils.getString(getTask().getProperties(), "rrule"))
                        .show(getSupportFragmentManager(), "repetition");
            }
        });
        mView.findViewById(R.id.clear_repetition).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearRepetition();
            }
        });
        mAssigneeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickAssignee();
            }
        });
        mTaskListView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTaskList();
            }
        });

        // The listeners are already attached, but fillData and the background load both need the
        // document, so they run only when it exists.
        if (getTask() == null) {
            // The task is not in the current group (or was purged): nothing to show.
            Log.w(TAG, "task " + mItemId + " not found in the current group");
            finish();
        } else {
            fillData();
            // The loaded choices reach the activity only through onPostExecute, which runs on the
            // main thread.
            new ChoicesTask().execute();
        }
        return mView;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // mNameView is null if the view was never built, and getTask is null once the task is
        // gone; saveName would fail on either.
        if (mNameView != null && getTask() != null) {
            saveName();
        }
    }

    private Document getTask() {
        // A fresh lookup each time, so callers read the latest saved revision; null when the id
        // isn't in this group.
        return mGroup.getDocument(mItemId);
    }

    /**
     * The shown due date is the next one: for a repeating task that has been completed before, it
     * follows from the anchor date, as in the task lists.
     */
    private Date getNextDueDate(Map<String, Object> properties) {
        // The list item is used only to compute the date, so this screen and the task lists agree
        // on it.
        TaskListItem item = new TaskListItem();
        item.setDueDate(DocUtils.getDate(properties, "dueDate"));
        item.setAnchorDate(DocUtils.getDate(properties, "anchorDate"));
        item.setRrule(DocUtils.getString(properties, "rrule"));
        return item.getNextDueDate();
    }

    private void fillData() {
        Map<String, Object> properties = getTask().getProperties();

        // A task without a name shows an empty field instead of failing.
        mNameView.setText(DocUtils.getString(properties, "name", ""));

        Date dueDate = getNextDueDate(properties);
        if (dueDate == null) {
            mDueDateView.setText(R.string.task_detail_no_due_date);
        } else {
            mDueDateView.setText(DateUtils.formatDateTime(this, dueDate.getTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR
                            | DateUtils.FORMAT_SHOW_TIME));
        }
        // The clear button shows only when there is a date to clear.
        mView.findViewById(R.id.clear_due_date).setVisibility(dueDate == null ? View.GONE : View.VISIBLE);

        // A repetition counts from a due date, so it is offered only when there is one.
        TaskRepetition repetition = TaskRepetition.parse(DocUtils.getString(properties, "rrule"));
        mRepetitionView.setText(repetition == null ?
                getString(R.string.repetition_none) : repetition.getLabel(getResources()));
        mView.findViewById(R.id.clear_repetition).setVisibility(repetition == null ? View.GONE : View.VISIBLE);
        mView.findViewById(R.id.repetition_row).setVisibility(dueDate == null ? View.GONE : View.VISIBLE);

        // A missing ownerId, or an id that matches no member of the group, both show the task as
        // unassigned.
        GroupMember owner = null;
        String ownerId = DocUtils.getString(properties, "ownerId");
        if (!TextUtils.isEmpty(ownerId)) {
            owner = mGroup.getGroupMember(ownerId);
        }
        if (owner == null) {
            mAssigneeView.setText(R.string.task_detail_unassigned);
        } else {
            mAssigneeView.setText(owner.fullName);
        }

        // When no list matches parentId, the list field and the screen title keep whatever they
        // showed before.
        TaskList taskList = mGroup.getTaskList(DocUtils.getString(properties, "parentId"));
        if (taskList != null) {
            mTaskListView.setText(taskList.getName());
            getSupportActionBar().setTitle(taskList.getName());
        }
    }

    /**
     * Writes the changes into a new revision; a null value removes the property.
     */
    private void updateTask(final Map<String, Object> changes) {
        try {
            getTask().update(new Document.DocumentUpdater() {
                @Override
                public boolean update(UnsavedRevision newRevision) {
                    // Each change is applied to the new revision's properties; returning true
                    // saves that revision.
                    Map<String, Object> properties = newRevision.getProperties();
                    for (Map.Entry<String, Object> change : changes.entrySet()) {
                        if (change.getValue() == null) {
                            properties.remove(change.getKey());
                        } else {
                            properties.put(change.getKey(), change.getValue());
                        }
                    }
                    // Every write, however small, also records when and by whom it was made.
                    properties.put("updatedAt", DocUtils.nowDateString());
                    properties.put("updatedBy", mSession.getUser().getId());
                    return true;
                }
            });
        } catch (CouchbaseLiteException e) {
            // A failed save is only logged; the redraw that follows shows the stored values again,
            // undoing the edit on screen.
            Log.e(TAG, "failed to update task " + mItemId, e);
        }
        // Runs after success and failure alike, so each field is redrawn from the document.
        fillData();
    }

    private void saveName() {
        String name = mNameView.getText().toString().trim();
        // An empty name is never saved, and an unchanged one writes nothing. For example, "  Milk
        // " is trimmed to "Milk", and if the stored name is already "Milk" no revision is made.
        if (!name.isEmpty() && !name.equals(DocUtils.getString(getTask().getProperties(), "name"))) {
            updateTask(Collections.<String, Object>singletonMap("name", name));
        }
    }

    private void pickDueDate() {
        // The picker starts on the shown next due date, or on the current moment when the task has
        // none.
        final Calendar calendar = Calendar.getInstance();
        Date dueDate = getNextDueDate(getTask().getProperties());
        if (dueDate != null) {
            calendar.setTime(dueDate);
        }
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Only the day changes here; the time of day stays as it was, so the time picker
                // opens on it.
                calendar.set(year, monthOfYear, dayOfMonth);
                new TimePickerDialog(TaskDetailActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        calendar.set(Calendar.SECOND, 0);
                        // Saved only after both dialogs are confirmed; cancelling the time dialog
                        // leaves the task unchanged.
                        setDueDate(calendar.getTime());
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                        DateFormat.is24HourFormat(TaskDetailActivity.this)).show();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * A new due date is the next one, so an earlier anchor is dropped; no due date also ends the
     * repetition.
     */
    private void setDueDate(Date dueDate) {
        Map<String, Object> changes = new HashMap<String, Object>();
        // A null value here makes updateTask remove the property instead of storing null.
        changes.put("dueDate", dueDate == null ? null : DocUtils.formatDateString(dueDate));
        // The anchor is removed on every due date change, so the next due date is the date just
        // chosen.
        changes.put("anchorDate", null);
        if (dueDate == null) {
            changes.put("rrule", null);
        }
        updateTask(changes);
    }

    @Override
    public void onRepetitionChange(TaskRepetition repetition) {
        // The dialog's rule replaces the stored one; due date and anchor stay as they are.
        updateTask(Collections.<String, Object>singletonMap("rrule", repetition.getRrule()));
    }

    /**
     * The next due date of the repetition becomes the task's plain due date.
     */
    private void clearRepetition() {
        Map<String, Object> properties = getTask().getProperties();
        Map<String, Object> changes = new HashMap<String, Object>();
        // The next due date is computed from the current rule and anchor before they are removed,
        // so the task keeps the date the screen showed.
        changes.put("dueDate", DocUtils.formatDateString(getNextDueDate(properties)));
        changes.put("anchorDate", null);
        changes.put("rrule", null);
        updateTask(changes);
    }

    private void pickAssignee() {
        // Does nothing until the members have loaded, and keeps doing nothing if loading failed.
        if (mMembers == null) {
            return;
        }
        // Slot 0 holds the unassigned label and member i sits at slot i + 1. With three members
        // there are four names, and choosing item 2 picks member 1.
        final String[] names = new String[mMembers.size() + 1];
        names[0] = getString(R.string.task_detail_unassigned);
        for (int i = 0; i < mMembers.size(); i++) {
            names[i + 1] = mMembers.get(i).fullName;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.task_detail_choose_assignee)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The first item leaves the task unassigned.
                        String ownerId = which == 0 ? null : mMembers.get(which - 1).id;
                        // A null id removes ownerId, which fillData shows as unassigned.
                        updateTask(Collections.<String, Object>singletonMap("ownerId", ownerId));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void pickTaskList() {
        // Does nothing until the task lists have loaded, or if loading failed.
        if (mTaskLists == null) {
            return;
        }
        // The ids and names are parallel arrays in the same order; the choice comes back through
        // onTaskGroupSelected.
        String[] ids = new String[mTaskLists.size()];
        String[] names = new String[mTaskLists.size()];
        for (int i = 0; i < mTaskLists.size(); i++) {
            ids[i] = mTaskLists.get(i).getId();
            names[i] = mTaskLists.get(i).getName();
        }
        Bundle args = new Bundle();
        args.putStringArray("ids", ids);
        args.putStringArray("names", names);
        TaskGroupSelectionDialog dialog = new TaskGroupSelectionDialog();
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "taskGroup");
    }

    @Override
    public void onTaskGroupSelected(String taskGroupId) {
        // Choosing the list the task is already in does nothing.
        if (!TextUtils.equals(taskGroupId, DocUtils.getString(getTask().getProperties(), "parentId"))) {
            // The move runs on the group's executor and puts the task at the top of the list.
            mGroup.moveTasks(Collections.singletonList(mItemId), taskGroupId);
            // The fields are set straight from the chosen list rather than by fillData, since the
            // move is handed to the group and the document may not show the new parentId yet.
            TaskList taskList = mGroup.getTaskList(taskGroupId);
            mTaskListView.setText(taskList.getName());
            getSupportActionBar().setTitle(taskList.getName());
        }
    }

    /**
     * Results are kept in the task's own fields and handed over only in onPostExecute, so the
     * pickers see the lists only after the loading step has ended.
     */
    private class ChoicesTask extends AsyncTask<Void, Void, Void> {
        private List<GroupMember> mLoadedMembers;
        private List<TaskList> mLoadedTaskLists;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Both calls block this background thread until their results are ready.
                mLoadedMembers = mGroup.getGroupMembers().get();
                mLoadedTaskLists = mGroup.getTaskLists().get();
            } catch (Exception e) {
                // If loading fails, any list not yet loaded stays null and its picker stays inert.
                Log.e(TAG, "failed to load members and task lists", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mMembers = mLoadedMembers;
            mTaskLists = mLoadedTaskLists;
        }
    }
}
