/*
 * Lets the user pick people from a dialog list that starts with a synthetic "All" row before the
 * items passed in the arguments. Rows whose ids appear in the selected-ids argument start checked,
 * or "All" when none match. A click listener keeps "All" and the real rows mutually exclusive. On
 * OK the checked real rows go to the host activity if it implements Listener, so choosing "All"
 * delivers an empty list.
 */
package com.belvomex.hubapp.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belvomex.hubapp.R;

import java.util.ArrayList;
import java.util.List;

public class WhoDialogFragment extends DialogFragment {
    private final static String TAG = "WhoDialogFragment";

    public static final String ARG_SELECTED_IDS = "associatedUserIds";
    public static final String ARG_ITEMS = "items";

    /**
     * Id of the "All" row, which is never passed to the listener.
     */
    private static final String ALL_ID = "all";
    /**
     * Set only when the host activity implements Listener; otherwise OK presses are not reported.
     */
    private Listener mListener;
    private ArrayAdapter<WhoLoader.Item> mAdapter;

    public static interface Listener {

        /**
         * Called with the selected items when the dialog is confirmed.
         * @param details the selected items, without "All"
         */
        void onWhoUpdated(List<WhoLoader.Item> details);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        if (activity instanceof Listener) {
            this.mListener = (Listener) activity;
        } else {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "WhoDialogFragment embedded without a listener.");
            }
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        mAdapter = new WhoAdapter(getActivity(), android.R.layout.simple_list_item_multiple_choice);
        // "All" is added first, so every real item sits one position later and each loop below
        // starts at 1.
        mAdapter.add(new WhoLoader.Item(ALL_ID, "All"));
        Bundle args = getArguments();
        if (args != null && args.containsKey(ARG_ITEMS)) {
            final ArrayList<WhoLoader.Item> items = args.getParcelableArrayList(ARG_ITEMS);
            for (final WhoLoader.Item item : items) {
                mAdapter.add(item);
            }
        }

        final ListView listView = (ListView) LayoutInflater.from(getActivity()).inflate(R.layout.who_dialog, null, false);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int i, final long l) {
                // Tapping "All" keeps it checked and clears every other row, so it cannot be
                // turned off directly.
                if (i == 0) {
                    listView.setItemChecked(0, true);
                    // reset the other views
                    for (int j = 1; j < adapterView.getAdapter().getCount(); ++j) {
                        listView.setItemChecked(j, false);
                    }
                }
                else {
                    // check if "All" should be checked or unchecked
                    boolean newCheckedValue = false;
                    for (int j = 1; j < adapterView.getAdapter().getCount(); ++j) {
                        newCheckedValue = listView.isItemChecked(j);
                        if (newCheckedValue) {
                            break;
                        }
                    }
                    // "All" ends up checked exactly when no real row is checked; unchecking the
                    // last selected person, for example, re-checks "All".
                    listView.setItemChecked(0, !newCheckedValue);
                }
            }
        });

        if (args != null && args.containsKey(ARG_SELECTED_IDS)) {
            final ListAdapter adapter = listView.getAdapter();
            final String[] associatedUserIds = args.getStringArray(ARG_SELECTED_IDS);
            // Each id is matched against every real row; ids with no matching item are ignored.
            for (final String id : associatedUserIds) {
                for (int i = 1; i < listView.getAdapter().getCount(); ++i) {
                    if (((WhoLoader.Item) adapter.getItem(i)).getId().equals(id)) {
                        listView.setItemChecked(i, true);
                    }
                }
            }
        }

        // With nothing preselected, "All" becomes the default.
        if (listView.getCheckedItemPositions().size() == 0) {
            listView.setItemChecked(0, true);
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Who");
        builder.setView(listView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                final List<WhoLoader.Item> who = new ArrayList<WhoLoader.Item>();
                final SparseBooleanArray positions = listView.getCheckedItemPositions();
                if (positions.size() > 0) {
                    // skip position 0 because that is "All"
                    for (int j = 1; j < listView.getAdapter().getCount(); ++j) {
                        // Positions that were never checked read as false.
                        if (positions.get(j)) {
                            who.add((WhoLoader.Item) listView.getAdapter().getItem(j));
                        }
                    }
                }
                // Without a listener the selection is dropped.
                if (mListener != null) {
                    mListener.onWhoUpdated(who);
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    /**
     * Shows each item's getName() instead of the text ArrayAdapter would take from toString.
     */
    private static class WhoAdapter extends ArrayAdapter<WhoLoader.Item> {

        public WhoAdapter(final Context context, final int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // The base adapter inflates or reuses the row, so only its text is replaced here.
            final View view = super.getView(position, convertView, parent);
            final WhoLoader.Item item = getItem(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(item.getName());
            return view;
        }
    }
}
