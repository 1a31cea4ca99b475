/*
 * Shows task lists in a list view in one of two modes: a read-only row with name and count, or an
 * editable row with a delete button. The mode flag applies to every row at once, so
 * getItemViewType reports one type for all positions and setShowSelector refreshes the list when
 * the flag flips. In edit mode, typing renames the TaskList object in place and stamps it with the
 * session user and current time, while delete taps go to the callbacks.
 */
package com.belvomex.hubapp.task;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belvomex.hubapp.R;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.group.TaskList;

import java.util.Date;

public class TaskGroupAdapter extends ArrayAdapter<Pair<TaskList,Integer>> { // Pair<TaskList,PendingCount>

  private static final String TAG = "TaskGroupAdapter";
  private static final int VIEW_TYPE_NORMAL = 0;
  private static final int VIEW_TYPE_SELECTABLE = 1;

  public interface Callbacks {
    void onDeleteTaskGroup(TaskList taskList);
  }

  private static class ViewHolder {
    TextView name;
    TextView count;
    ImageButton delete;
  }

  private final Session mSession;
  private final Callbacks callbacks;

  private LayoutInflater layoutInflater;
  private boolean showSelector;

  public TaskGroupAdapter(Context context, Session session, Callbacks callbacks) {
    super(context, android.R.layout.simple_list_item_1);
    mSession = session;
    this.callbacks = callbacks;
    layoutInflater = LayoutInflater.from(context);
  }

  @Override
  public int getViewTypeCount() {
    // Two types make the list recycle each layout only within its own mode, so a reused row always
    // has the layout getView expects.
    return 2;
  }

  @Override
  public int getItemViewType(int position) {
    return showSelector ? VIEW_TYPE_SELECTABLE : VIEW_TYPE_NORMAL;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    int viewType = getItemViewType(position);
    if (convertView == null) {
      convertView = buildView(viewType, parent);
    }
    // The holder caches the child views in the row's tag, so findViewById runs once per inflated
    // row.
    ViewHolder holder = (ViewHolder) convertView.getTag();
    if (holder == null) {
      holder = new ViewHolder();
      holder.name = ((TextView) convertView.findViewById(android.R.id.text1));
      holder.count = ((TextView) convertView.findViewById(android.R.id.text2));
      // Only the selectable mode uses this button; bindNormalView never touches it.
      holder.delete = (ImageButton) convertView.findViewById(R.id.delete);
      convertView.setTag(holder);
    }

    Pair<TaskList, Integer> pair = getItem(position);

    if (viewType == VIEW_TYPE_SELECTABLE) {
      bindSelectableView(holder, pair.first);
    } else {
      bindNormalView(holder, pair);
    }

    return convertView;
  }

  private View buildView(int viewType, ViewGroup parent) {
    int layoutResId = R.layout.list_item_taskgroup;
    if (viewType == VIEW_TYPE_SELECTABLE) {
      layoutResId = R.layout.list_item_taskgroup_checked;
    }
    return layoutInflater.inflate(layoutResId, parent, false);
  }

  private void bindSelectableView(ViewHolder holder, final TaskList taskGroup) {
    holder.delete.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        if (callbacks != null) {
          callbacks.onDeleteTaskGroup(taskGroup);
        }
      }
    });
    // The selectable layout is expected to hold an EditText under text1.
    EditText name = (EditText) holder.name;
    // A recycled row still carries the watcher bound to its previous task list; removing it before
    // setText stops that watcher from renaming the old list with this row's text.
    if (name.getTag() instanceof TextWatcher) {
      name.removeTextChangedListener((TextWatcher) name.getTag());
    }

    // Set before the new watcher is attached, so binding alone doesn't mark the list as updated.
    name.setText(taskGroup.getName());
    TextWatcher watcher = new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override public void afterTextChanged(Editable s) {
        // Only a real change updates the name and stamps, so identical text leaves updatedAt
        // alone.
        if (taskGroup.getName() == null || !taskGroup.getName().equals(s.toString())) {
          taskGroup.setName(s.toString());
          taskGroup.setUpdatedBy(mSession.getUser().getId());
          taskGroup.setUpdatedAt(new Date());
        }
      }
    };
    name.setTag(watcher);
    name.addTextChangedListener(watcher);
  }

  private void bindNormalView(ViewHolder holder, Pair<TaskList, Integer> pair) {
    TaskList taskGroup = pair.first;
    Integer count = pair.second;

    holder.name.setText(taskGroup.getName());

    TextView countView = holder.count;
    // A null or zero count hides the view; 3 shows "(3)".
    if (count != null && count > 0) {
      countView.setText(String.format("(%d)", count));
      countView.setVisibility(View.VISIBLE);
    } else {
      countView.setVisibility(View.GONE);
    }
  }

  public void setShowSelector(boolean showSelector) {
    // Skips the refresh when the mode is unchanged.
    if (this.showSelector != showSelector) {
      this.showSelector = showSelector;
      notifyDataSetChanged();
    }
  }
}
