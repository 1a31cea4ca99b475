/*
 * Shows a confirmation dialog whose message comes from a string resource id stored in the
 * fragment's arguments. OK notifies the hosting activity if it implements Listener, and Cancel
 * only dismisses. Instances should be made through withMessageResourceId, so the arguments exist
 * before onCreate reads them.
 */
package com.belvomex.hubapp.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ConfirmCalendarChangeDialogFragment extends DialogFragment {

    public static final String EXTRA_MESSAGE_RESOURCE_ID = "messageResourceId";

    private int mMessageResourceId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the resource id once here, so onCreateDialog relies on onCreate having already
        // run.
        mMessageResourceId = getArguments().getInt(EXTRA_MESSAGE_RESOURCE_ID);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(mMessageResourceId)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Activity activity = getActivity();
                        // Looks up the host when the button is clicked, so a detached fragment or
                        // a host without Listener gets no callback.
                        if (activity != null && activity instanceof Listener) {
                            ((Listener) activity).onCalendarChangeConfirmed();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        // Create the AlertDialog object and return it
        return builder.create();
    }

    public interface Listener {

        void onCalendarChangeConfirmed();

    }

    /**
     * Stores the id in the arguments bundle rather than a field, so the framework restores it when
     * the fragment is recreated.
     */
    public static ConfirmCalendarChangeDialogFragment withMessageResourceId(int messageResourceId) {
        ConfirmCalendarChangeDialogFragment dialog = new ConfirmCalendarChangeDialogFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_MESSAGE_RESOURCE_ID, messageResourceId);
        dialog.setArguments(args);

        return dialog;
    }

}
