/*
 * Shows a single-choice dialog of the four task sort options, with the option saved under a
 * caller-given preference key preselected. Tapping an option asks the hosting activity, if it
 * implements SortSelectedListener, whether to accept it. The option's enum name is written back to
 * that preference only when the activity returns true. The dialog then always dismisses.
 */
package com.belvomex.hubapp.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;

public class TaskSortDialogFragment extends DialogFragment {

    public interface SortSelectedListener {

        /**
         * Called when a sort item is selected
         * @param item the task sort item that was selected
         * @return true if the sort item should be stored as the current sort value, false if not
         */
        boolean onSortSelected(TaskSort item);
    }

    private static final String ARG_PREFERENCE_NAME = "preferenceName";

    /**
     * This order sets both the list that is shown and the mapping from index to sort used by the
     * click handler and getSelectedListItem.
     */
    private static final TaskSort[] sSortValues =
            new TaskSort[] { TaskSort.PRIORITY, TaskSort.NEWEST, TaskSort.ALPHABETICAL,
                    TaskSort.DUE_DATE };

    private SortSelectedListener mListener;
    /**
     * Set only from the arguments, which withArguments supplies.
     */
    private String mPreferenceName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null && args.containsKey(ARG_PREFERENCE_NAME)) {
            mPreferenceName = args.getString(ARG_PREFERENCE_NAME);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof SortSelectedListener) {
            mListener = (SortSelectedListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.task_sort_dialog_title);
        builder.setSingleChoiceItems(getListItems(), getSelectedListItem(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            // The sort should only be stored as selected if the listener returns
                            // true.
                            boolean allowSortChange = mListener.onSortSelected(sSortValues[which]);
                            if (allowSortChange) {
                                updateSelectedListItem(sSortValues[which]);
                            }
                        }
                        // Dismisses whether or not a listener exists and whether or not the sort
                        // was accepted, so a rejected choice leaves the saved sort unchanged.
                        dismiss();
                    }
                }
        );
        return builder.create();
    }

    private CharSequence[] getListItems() {
        CharSequence[] items = new CharSequence[sSortValues.length];
        for (int i = 0; i < sSortValues.length; i++) {
            items[i] = getResources().getString(sSortValues[i].getLabelId());
        }
        return items;
    }

    /**
     * Reads the saved enum name, defaulting to PRIORITY, and returns its index in sSortValues. An
     * unknown name or a missing activity gives 0, which is PRIORITY.
     */
    private int getSelectedListItem() {
        int selectedIndex = 0;
        Activity activity = getActivity();
        if (activity != null) {
            HubApplication app = (HubApplication) activity.getApplication();
            SharedPreferences prefs = app.getPreferences();
            String selectedName = prefs.getString(mPreferenceName, TaskSort.PRIORITY.name());
        
            for (int i=0; i < sSortValues.length; i++) {
                if (sSortValues[i].name().equals(selectedName)) {
                    selectedIndex = i;
                    break;
                }
            }
        }
        
        return selectedIndex;
    }

    private void updateSelectedListItem(TaskSort item) {
        Activity activity = getActivity();
        if (activity != null) {
            HubApplication app = (HubApplication) activity.getApplication();
            SharedPreferences prefs = app.getPreferences();
            // Stores the enum name, which is what getSelectedListItem compares against. apply()
            // updates the in-memory preferences at once and writes to disk in the background.
            prefs.edit().putString(mPreferenceName, item.name()).apply();
        }
    }

    /**
     * Constructs a TaskSortDialogFragment with the required arguments.
     *
     * @param preferenceName the shared preference in which the selected sort value will be saved
     */
    public static TaskSortDialogFragment withArguments(String preferenceName) {
        TaskSortDialogFragment fragment = new TaskSortDialogFragment();

        Bundle args = new Bundle();
        args.putString(ARG_PREFERENCE_NAME, preferenceName);
        fragment.setArguments(args);

        return fragment;
    }
}
