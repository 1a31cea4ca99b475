/*
 * Shows a list dialog of the names in the "names" argument and passes the id at the tapped
 * position to the hosting activity, when that activity implements Listener.
 */
package com.belvomex.hubapp.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.belvomex.hubapp.R;

public class TaskGroupSelectionDialog extends DialogFragment {
  public interface Listener {
    public void onTaskGroupSelected(String taskGroupId);
  }

  private String[] mIds;
  private String[] mNames;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The two arrays are parallel: tapping the second name passes mIds[1].
    mIds = getArguments().getStringArray("ids");
    mNames = getArguments().getStringArray("names");
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    return new AlertDialog.Builder(getActivity())
        .setTitle(R.string.choose_task_list_title)
        .setItems(mNames, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            Activity parent = getActivity();
            // If the activity is gone, finishing or not a Listener, the choice is dropped, but the
            // dialog is still dismissed.
            if (parent != null && !parent.isFinishing() && parent instanceof Listener) {
              ((Listener) parent).onTaskGroupSelected(mIds[which]);
            }
            dismiss();
          }
        })
        .setNegativeButton(android.R.string.cancel, null)
                .create();
  }
}
