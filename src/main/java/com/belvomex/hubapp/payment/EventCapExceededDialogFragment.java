/*
 * Builds the cap-reached event purchase message from plist-configured text, filling <USED_EVENT>
 * and <REMAINING_EVENT> with the policy's current event usage, and tags its purchase entry
 * "eventCap".
 */
package com.belvomex.hubapp.payment;

import com.belvomex.hubapp.R;
import com.belvomex.hubapp.config.PlistUtils;

/**
 * Subclass of {@link PurchaseDialogFragment} shown when the user has exceeded the event cap.
 */
public class EventCapExceededDialogFragment extends PurchaseDialogFragment {

    @Override
    protected String getMessage() {
        final String msgFmt = PlistUtils.getText(getActivity(), mPreferences,
                "showHubPurchaseEventCapText", R.string.payment_event_limit_reached_message);
        // A failed usage lookup yields CapUsage.NONE's numbers in the message.
        final UpgradePolicy.CapUsage usage = mUpgradePolicy.getEventCapUsage();
        return msgFmt.replace("<USED_EVENT>", String.valueOf(usage.getNumUsed()))
                .replace("<REMAINING_EVENT>", String.valueOf(usage.getNumRemaining()));
    }

    @Override
    protected String getPurchaseEntry() {
        return "eventCap";
    }
}
