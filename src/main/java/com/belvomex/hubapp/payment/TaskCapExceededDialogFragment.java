package com.belvomex.hubapp.payment;

import com.belvomex.hubapp.R;
import com.belvomex.hubapp.config.PlistUtils;

/**
 * Subclass of {@link PurchaseDialogFragment} shown when the user has exceeded the task cap.
 */
public class TaskCapExceededDialogFragment extends PurchaseDialogFragment {

    /**
     * Plist text takes priority over the bundled string; <USED_TASK> and <REMAINING_TASK> are
     * filled from the current task usage.
     */
    @Override
    protected String getMessage() {
        final String msgFmt = PlistUtils.getText(getActivity(), mPreferences,
                "showHubPurchaseTaskCapText", R.string.payment_task_limit_reached_message);
        final UpgradePolicy.CapUsage usage = mUpgradePolicy.getTaskCapUsage();
        return msgFmt.replace("<USED_TASK>", String.valueOf(usage.getNumUsed()))
                .replace("<REMAINING_TASK>", String.valueOf(usage.getNumRemaining()));
    }

    @Override
    protected String getPurchaseEntry() {
        return "taskCap";
    }
}
