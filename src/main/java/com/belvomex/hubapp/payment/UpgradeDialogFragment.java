package com.belvomex.hubapp.payment;

import com.belvomex.hubapp.R;

/**
 * Subclass of {@link PurchaseDialogFragment} offering the upgrade of the hub itself, e.g. from
 * settings.
 */
public class UpgradeDialogFragment extends PurchaseDialogFragment {

    public static UpgradeDialogFragment dialogWithEntry(String entry) {
        return withEntry(new UpgradeDialogFragment(), entry);
    }

    @Override
    protected String getMessage() {
        return getString(R.string.payment_upgrade_message);
    }
}
