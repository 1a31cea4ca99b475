/*
 * Builds the approaching-cap event message the same way as the cap-reached dialog, with its own
 * plist key and fallback string. It records itself as shown when resumed and tags its purchase
 * entry "eventWarning".
 */
package com.belvomex.hubapp.payment;

import com.belvomex.hubapp.R;
import com.belvomex.hubapp.config.PlistUtils;

/**
 * Subclass of {@link PurchaseDialogFragment} shown when the user is approaching their event cap.
 */
public class EventCapWarningDialogFragment extends PurchaseDialogFragment {

    @Override
    protected String getMessage() {
        final String msgFmt = PlistUtils.getText(getActivity(), mPreferences,
                "showHubPurchaseEventCapWarningText",
                R.string.payment_event_limit_warning_message);
        final UpgradePolicy.CapUsage usage = mUpgradePolicy.getEventCapUsage();
        return msgFmt.replace("<USED_EVENT>", String.valueOf(usage.getNumUsed()))
                .replace("<REMAINING_EVENT>", String.valueOf(usage.getNumRemaining()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so later shouldShowEventCapWarning calls return false; returning
        // to the dialog just rewrites the same flag.
        mUpgradePolicy.eventCapWarningShown();
    }

    @Override
    protected String getPurchaseEntry() {
        return "eventWarning";
    }
}
