package com.belvomex.hubapp.payment;

import android.text.TextUtils;

import com.belvomex.hubapp.R;
import com.belvomex.hubapp.config.PlistUtils;

/**
 * Subclass of {@link PurchaseDialogFragment} that welcomes a member of an unpaid hub once, when
 * {@link UpgradePolicy#shouldShowUnpaidWelcomeDialog()} says so. The hub's creator gets a text of
 * their own.
 */
public class UnpaidWelcomeDialogFragment extends PurchaseDialogFragment {

    @Override
    protected String getMessage() {
        final boolean isCreator = mSession.getUser() != null && mSession.getCurrentGroup() != null
                && TextUtils.equals(mSession.getUser().getId(),
                        mSession.getCurrentGroup().getCreatedBy());
        return PlistUtils.getText(getActivity(), mPreferences,
                isCreator ? "showHubPurchaseCapWelcomeTextForCreator"
                        : "showHubPurchaseCapWelcomeText",
                R.string.payment_unpaid_welcome_message);
    }

    /**
     * Records the dialog as shown, so shouldShowUnpaidWelcomeDialog then returns false.
     */
    @Override
    public void onResume() {
        super.onResume();
        mUpgradePolicy.unpaidWelcomeDialogShown();
    }

    @Override
    protected String getPurchaseEntry() {
        return "welcome";
    }
}
