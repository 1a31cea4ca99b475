/*
 * Backs a task list view with rows in this order: open tasks, then one header row only when there
 * are completed tasks, then the completed tasks if the header is expanded. Each position is mapped
 * onto the task list's open and completed lists on every call, so the adapter keeps no copy and
 * notifyDataSetChanged is enough to refresh it. In normal mode each row has a checkbox that
 * reports to the Listener and text that opens the detail screen. Select mode swaps in rows whose
 * checkbox adds or removes the task from a selection set, which callers read with getSelectedTasks
 * and clear with finishSelecting. The expanded state of the header is read from the app
 * preferences and written back to them.
 */
package com.belvomex.hubapp.task;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.activity.TaskDetailActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/*
  ListAdapter for displaying tasks in task lists
 */
public class TaskListAdapter extends BaseAdapter {
    /**
     * Patterns used by setDueDateText: the date pattern is used for any day other than yesterday,
     * today or tomorrow, and the time pattern follows the device's 12- or 24-hour setting.
     */
    private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM d");
    private final static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("h:mm a");
    private final static SimpleDateFormat TIME_FORMAT_24 = new SimpleDateFormat("HH:mm");

    /**
     * These must stay in the range 0 to getViewTypeCount()-1, because the list uses them to index
     * its pools of recycled views; getViewTypeCount returns 3 to match.
     */
    private static final int HEADER_VIEW_TYPE = 0;
    private static final int TASK_VIEW_TYPE = 1;
    private static final int DELETE_TASK_VIEW_TYPE = 2;

    /**
     * Chooses in getItemViewType between the normal rows and the selectable rows.
     */
    private static final int MODE_NORMAL = 0;
    private static final int MODE_SELECT = 1;

    private Context mContext;
    private HubApplication mApplication;
    private EditableTaskList mTaskList;
    private Listener mListener;
    /**
     * Whether completed tasks are listed below the header. It is seeded from the preference and
     * toggled by tapping the header.
     */
    private boolean mShowCompleted;
    /**
     * Combined with the task list's own allowReordering(); the drag handle shows only when both
     * allow it.
     */
    private boolean mAllowReordering = true;
    private int mMode = MODE_NORMAL;
    /**
     * Tasks ticked in select mode. TaskListItem does not override equals or hashCode, so
     * membership is by object identity, and a task reloaded as a new object will not count as
     * selected.
     */
    private Set<TaskListItem> mSelectedTasks = new HashSet<TaskListItem>();

    public TaskListAdapter(Context context, HubApplication application, EditableTaskList taskList, Listener listener) {
        mContext = context;
        mApplication = application;
        mTaskList = taskList;
        mListener = listener;
        // Defaults to expanded when the preference has never been written.
        mShowCompleted = application.getPreferences().getBoolean("com.belvomex.hubapp.PREF_SHOW_COMPLETED", true);
    }

    public void setAllowReordering(boolean allowReordering) {
        mAllowReordering = allowReordering;
        // Forces the rows to rebind, so drag handles appear or vanish at once.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // For example, with 3 open and 2 completed tasks the list has 3 + 1 + 2 = 6 rows when
        // expanded and 4 when collapsed; with no completed tasks there is no header and the count
        // is 3.
        int count = getOpenTasks().size();
        if (getCompletedTasks().size() > 0) {
            count += 1;
            if (mShowCompleted) {
                count += getCompletedTasks().size();
            }
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Positions below the open count are open tasks, and the position equal to it is the
        // header, whose text is a plural string. Later positions index the completed list after
        // skipping the header; with 3 open tasks, position 5 is completed task 1.
        if (position < getOpenTasks().size()) {
            return getOpenTasks().get(position);
        } else if (position == getOpenTasks().size()) {
            return mContext.getResources().getQuantityString(R.plurals.completed_tasks_header, getCompletedTasks().size(), getCompletedTasks().size());
        } else {
            return getCompletedTasks().get(position - getOpenTasks().size() - 1);
        }
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;
        // Matches the header position used in getItem. With no completed tasks, getCount stops
        // before this position, so it is never requested. In select mode, completed tasks get the
        // selectable row as well.
        if (position == getOpenTasks().size()) {
            viewType = HEADER_VIEW_TYPE;
        } else if (mMode == MODE_SELECT) {
            viewType = DELETE_TASK_VIEW_TYPE;
        } else {
            viewType = TASK_VIEW_TYPE;
        }
        return viewType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // convertView comes from the pool for this same view type, so each helper can reuse it as
        // its own layout.
        switch (getItemViewType(position)) {
            case HEADER_VIEW_TYPE:
                view = getHeaderView(position, convertView, parent);
                break;
            case TASK_VIEW_TYPE:
                view = getTaskView(position, convertView, parent);
                break;
            case DELETE_TASK_VIEW_TYPE:
                view = getSelectableTaskView(position, convertView, parent);
                break;
            default:
                throw new IllegalArgumentException("unknown view type " + getItemViewType(position));
        }
        return view;
    }

    public void startSelecting() {
        // Rebinding switches every task row to the selectable layout through getItemViewType.
        mMode = MODE_SELECT;
        notifyDataSetChanged();
    }

    public void finishSelecting() {
        // Clearing before leaving select mode means the next selection starts empty.
        mSelectedTasks.clear();
        mMode = MODE_NORMAL;
        notifyDataSetChanged();
    }

    public Set<TaskListItem> getSelectedTasks() {
        // Returns a copy, so the caller still has its set after finishSelecting clears the
        // adapter's set.
        return new HashSet<TaskListItem>(mSelectedTasks);
    }

    private View getTaskView(int position, View convertView, ViewGroup parent) {
        // A recycled view is rebound in full below (text, color, due date, listeners and drag
        // handle), so nothing carries over from the task it showed before.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.list_item_draggable_checkable, parent, false);
        }

        final TaskListItem task = (TaskListItem) getItem(position);

        TextView text = (TextView) convertView.findViewById(android.R.id.text1);
        // A new span is made on each bind and laid over the whole name of a completed task.
        final StrikethroughSpan STRIKE_THROUGH_SPAN = new StrikethroughSpan();

        if (task.getCompleted()) {
            // The SPANNABLE buffer type makes getText() return a Spannable, so the span can be
            // added in place.
            text.setText(task.getName(), TextView.BufferType.SPANNABLE);
            Spannable spannable = (Spannable) text.getText();
            spannable.setSpan(STRIKE_THROUGH_SPAN, 0, task.getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setTextColor(mContext.getResources().getColor(R.color.text_light));
        } else {
            CharSequence taskName = task.getName();
            if (!TextUtils.isEmpty(task.getOwnerName())) {
                // The owner name is appended in parentheses and only that suffix is colored. For
                // example, name "Buy milk" (8 characters) with owner "Team" gives "Buy milk
                // (Team)", colored from 8 to 15.
                Spannable spanTaskName = new SpannableString(String.format("%s (%s)", taskName, task.getOwnerName()));
                int ownerColor = mContext.getResources().getColor(R.color.task_owner_highlight);
                spanTaskName.setSpan(new ForegroundColorSpan(ownerColor), taskName.length(), spanTaskName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                taskName = spanTaskName;
            }
            text.setText(taskName);
            text.setTextColor(mContext.getResources().getColor(R.color.text_normal));
        }

        TextView dueDateView = (TextView) convertView.findViewById(R.id.due_date);
        // Completed tasks hide the due date even when one is set.
        if ((task.getNextDueDate() != null) && !task.getCompleted()) {
            setDueDateText(dueDateView, task.getNextDueDate());
            dueDateView.setVisibility(View.VISIBLE);
        } else {
            dueDateView.setVisibility(View.GONE);
        }

        convertView.findViewById(R.id.text_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A task with no id, which is not yet saved, does not open the detail screen.
                if (task.getId() != null) {
                    Intent intent = new Intent(mContext, TaskDetailActivity.class);
                    intent.putExtra("com.belvomex.hub.item.Id", task.getId());
                    intent.putExtra("com.belvomex.hub.item.Type", "Task"); // TODO: make a constant
                    intent.putExtra("com.belvomex.hub.item.ParentId", task.getParentId());
                    mContext.startActivity(intent);
                }
            }
        });

        CheckBox checkbox = (CheckBox) convertView.findViewById(android.R.id.checkbox);
        // Shows the stored completed state; the toggle itself is handled by the Listener, which
        // also receives the checkbox.
        checkbox.setChecked(task.getCompleted());
        checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onTaskToggled(task, (CheckBox) v);
            }
        });

        ImageView dragHandle = (ImageView) convertView.findViewById(R.id.drag);
        // The handle is shown only for open tasks, and only when both the task list and this
        // adapter allow reordering.
        if (!task.getCompleted() && mTaskList.allowReordering() && mAllowReordering) {
            dragHandle.setVisibility(View.VISIBLE);
        } else {
            dragHandle.setVisibility(View.GONE);
        }

        return convertView;
    }

    private View getSelectableTaskView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.task_list_item_select, parent, false);
        }

        final TaskListItem task = (TaskListItem) getItem(position);

        TextView nameView = (TextView) convertView.findViewById(android.R.id.text1);
        TextView dueDateView = (TextView) convertView.findViewById(R.id.due_date);
        CheckBox checkBox = (CheckBox) convertView.findViewById(android.R.id.checkbox);

        final StrikethroughSpan STRIKE_THROUGH_SPAN = new StrikethroughSpan();

        if (task.getCompleted()) {
            nameView.setText(task.getName(), TextView.BufferType.SPANNABLE);
            Spannable spannable = (Spannable) nameView.getText();
            spannable.setSpan(STRIKE_THROUGH_SPAN, 0, task.getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            nameView.setTextColor(mContext.getResources().getColor(R.color.text_light));
        } else {
            CharSequence taskName = task.getName();
            if (!TextUtils.isEmpty(task.getOwnerName())) {
                Spannable spanTaskName = new SpannableString(String.format("%s (%s)", taskName, task.getOwnerName()));
                int ownerColor = mContext.getResources().getColor(R.color.task_owner_highlight);
                spanTaskName.setSpan(new ForegroundColorSpan(ownerColor), taskName.length(), spanTaskName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                taskName = spanTaskName;
            }
            nameView.setText(taskName);
            nameView.setTextColor(mContext.getResources().getColor(R.color.text_normal));
        }


        if ((task.getNextDueDate() != null) && !task.getCompleted()) {
            setDueDateText(dueDateView, task.getNextDueDate());
            dueDateView.setVisibility(View.VISIBLE);
        } else {
            dueDateView.setVisibility(View.GONE);
        }

        // drop the recycled view's listener so it doesn't fire for its previous task
        checkBox.setOnCheckedChangeListener(null);
        // The checked state comes from the selection set rather than from completion, so a
        // selection survives scrolling and view recycling.
        checkBox.setChecked(mSelectedTasks.contains(task));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Being a set, repeated adds of the same task have no effect.
                    mSelectedTasks.add(task);
                } else {
                    mSelectedTasks.remove(task);
                }
            }
        });

        return convertView;

    }

    private View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.list_item_completed_header, parent, false);
        }

        TextView text = (TextView) convertView.findViewById(android.R.id.text1);
        // At this position getItem returns the plural header text.
        text.setText((String) getItem(position));

        final ImageView arrow = (ImageView) convertView.findViewById(R.id.arrow);
        View clearButton = convertView.findViewById(R.id.clear);

        // The expanded header shows the collapse arrow and the clear button; the collapsed header
        // shows the expand arrow and hides the button.
        if (mShowCompleted) {
            arrow.setImageResource(R.drawable.navigation_collapse);
            clearButton.setVisibility(View.VISIBLE);
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delegates to the task list; the adapter changes none of its own state here.
                    mTaskList.clearCompletedTasks();
                }
            });
        } else {
            arrow.setImageResource(R.drawable.navigation_expand);
            clearButton.setVisibility(View.GONE);
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the state and redraws at once, then saves it so the next adapter starts
                // the same way; apply() writes the preference asynchronously.
                mShowCompleted = !mShowCompleted;
                notifyDataSetChanged();
                mApplication.getPreferences().edit().putBoolean("com.belvomex.hubapp.PREF_SHOW_COMPLETED", mShowCompleted).apply();
            }
        });

        return convertView;
    }

    /**
     * Read on every call, so positions always reflect the list's current contents.
     */
    private List<TaskListItem> getOpenTasks() {
        return mTaskList.getOpenTasks();
    }

    private List<TaskListItem> getCompletedTasks() {
        return mTaskList.getCompletedTasks();
    }

    /**
     * Builds "<day>, <time>" and wraps it in the due-date format string, then colors it by whether
     * the due time has passed.
     */
    private void setDueDateText(TextView view, Date dueDate) {
        String datePart = null;

        Calendar calNow = Calendar.getInstance();
        int currentYear = calNow.get(Calendar.YEAR);

        Calendar calDue = Calendar.getInstance();
        calDue.setTime(dueDate);
        int dueYear = calDue.get(Calendar.YEAR);

        // Relative words are used only when both dates fall in the same calendar year; a task due
        // Dec 31 that is viewed on Jan 1 falls back to the "MMM d" pattern.
        if (currentYear == dueYear) {
            int currentDayOfYear = calNow.get(Calendar.DAY_OF_YEAR);
            int dueDayOfYear = calDue.get(Calendar.DAY_OF_YEAR);

            // For example, on day 100 of the year, a due day of 99 gives yesterday, 100 gives
            // today and 101 gives tomorrow; any other day leaves datePart null.
            if (currentDayOfYear == dueDayOfYear + 1) {
                datePart = mContext.getResources().getString(R.string.task_due_date_yesterday);
            } else if (currentDayOfYear == dueDayOfYear) {
                datePart = mContext.getResources().getString(R.string.task_due_date_today);
            } else if (currentDayOfYear == dueDayOfYear - 1) {
                datePart = mContext.getResources().getString(R.string.task_due_date_tomorrow);
            }
        }

        if (datePart == null) {
            datePart = DATE_FORMAT.format(dueDate);
        }

        String timePart;
        if (DateFormat.is24HourFormat(mContext)) {
            timePart = TIME_FORMAT_24.format(dueDate);
        } else {
            timePart = TIME_FORMAT.format(dueDate);
        }

        String label = mContext.getString(R.string.task_due_date_format, String.format("%s, %s", datePart, timePart));
        view.setText(label);

        int color;
        // Compares full timestamps, so a task due earlier today is already shown as overdue.
        if (calDue.before(calNow)) {
            color = mContext.getResources().getColor(R.color.overdue_task);
        } else {
            color = mContext.getResources().getColor(R.color.text_light);
        }
        view.setTextColor(color);
    }

    /**
     * Called when the checkbox of a normal-mode row is clicked.
     */
    public interface Listener {
        void onTaskToggled(TaskListItem task, CheckBox checkbox);
    }
}
