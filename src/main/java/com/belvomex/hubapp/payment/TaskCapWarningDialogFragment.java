package com.belvomex.hubapp.payment;

import android.os.Bundle;

import com.belvomex.hubapp.R;
import com.belvomex.hubapp.config.PlistUtils;

/**
 * Subclass of {@link PurchaseDialogFragment} shown when the user is approaching their task cap.
 */
public class TaskCapWarningDialogFragment extends PurchaseDialogFragment {

    private static final String ARG_UNSAVED_TASK_USAGE = "unsavedTaskUsage";

    /**
     * The warning for a list with this many tasks not yet saved, counted as the cap check counted.
     */
    public static TaskCapWarningDialogFragment withUnsavedTaskUsage(int unsavedTaskUsage) {
        TaskCapWarningDialogFragment dialog = new TaskCapWarningDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_UNSAVED_TASK_USAGE, unsavedTaskUsage);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected String getMessage() {
        final String msgFmt = PlistUtils.getText(getActivity(), mPreferences,
                "showHubPurchaseTaskCapWarningText",
                R.string.payment_task_limit_warning_message);
        final UpgradePolicy.CapUsage usage = mUpgradePolicy.getTaskCapUsage(
                getArguments() != null ? getArguments().getInt(ARG_UNSAVED_TASK_USAGE) : 0);
        return msgFmt.replace("<USED_TASK>", String.valueOf(usage.getNumUsed()))
                .replace("<REMAINING_TASK>", String.valueOf(usage.getNumRemaining()));
    }

    /**
     * Records the warning as shown, so shouldShowTaskCapWarning then returns false.
     */
    @Override
    public void onResume() {
        super.onResume();
        mUpgradePolicy.taskCapWarningShown();
    }

    @Override
    protected String getPurchaseEntry() {
        return "taskWarning";
    }
}
