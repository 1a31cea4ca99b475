package com.belvomex.hubapp.payment;

import com.belvomex.hubapp.R;
import com.belvomex.hubapp.config.PlistUtils;

/**
 * Subclass of {@link PurchaseDialogFragment} shown when the user is approaching their task cap.
 */
public class TaskCapWarningDialogFragment extends PurchaseDialogFragment {

    @Override
    protected String getMessage() {
        final String msgFmt = PlistUtils.getText(getActivity(), mPreferences,
                "showHubPurchaseTaskCapWarningText",
                R.string.payment_task_limit_warning_message);
        final UpgradePolicy.CapUsage usage = mUpgradePolicy.getTaskCapUsage();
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
