/*
 * Instances come from withEntry, which stores the entry in the arguments so it survives
 * recreation. onAttach injects the dependencies and takes the host as Listener. onCreate tracks
 * the first showing, and each button tracks its press before acting. Every tracking call builds
 * its properties from the entry, the session's user and current group, and a SKU that is null
 * except for the purchase buttons. Subclasses can change the message while reusing withEntry.
 */
package com.belvomex.hubapp.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.tracking.EventTracker;

import javax.inject.Inject;

/**
 * Offers the yearly and monthly subscriptions. The host activity, as a {@link Listener}, starts
 * the purchase of the SKU picked and hears when the dialog goes away. The entry names what led
 * to the dialog and goes with every tracking event and the purchase.
 */
public class PurchaseDialogFragment extends DialogFragment {

    /**
     * Optional: if the host doesn't implement it, the buttons are still tracked but no purchase
     * starts and no dismissal is reported.
     */
    public interface Listener {
        void onPurchaseRequest(String entry, String sku);

        void onPurchaseDialogDismissed();
    }

    private static final String ARG_ENTRY = "entry";

    @Inject SharedPreferences mPreferences;
    @Inject UpgradePolicy mUpgradePolicy;
    @Inject Session mSession;
    @Inject EventTracker mTracker;

    private Listener mListener;

    /**
     * The dialog for a paid feature; entry is the feature's name, e.g. "eventNote".
     */
    public static PurchaseDialogFragment dialogWithEntry(String entry) {
        return withEntry(new PurchaseDialogFragment(), entry);
    }

    /**
     * Generic so a subclass gets its own type back with the entry already set.
     */
    protected static <T extends PurchaseDialogFragment> T withEntry(T dialog, String entry) {
        Bundle args = new Bundle();
        args.putString(ARG_ENTRY, entry);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((HubApplication) activity.getApplication()).inject(this);

        if (activity instanceof Listener) {
            mListener = (Listener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // savedInstanceState is null only on first creation, so recreating the dialog, as on
        // rotation, doesn't track it as shown again.
        if (savedInstanceState == null) {
            mTracker.trackPurchaseDialogShown(getProperties(null));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.payment_dialog_title)
                .setMessage(getMessage())
                .setPositiveButton(R.string.payment_yearly, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String sku = mUpgradePolicy.getYearlySku();
                        mTracker.trackYearlyPurchasePressed(getProperties(sku));
                        // Tracked before the request, so the press is recorded even when no
                        // listener is attached.
                        requestPurchase(sku);
                    }
                })
                .setNeutralButton(R.string.payment_monthly, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String sku = mUpgradePolicy.getMonthlySku();
                        mTracker.trackMonthlyPurchasePressed(getProperties(sku));
                        requestPurchase(sku);
                    }
                })
                .setNegativeButton(R.string.payment_not_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "Not now" tracks the dismissal itself, because a button dismisses
                        // without cancelling, so onCancel doesn't also run for it.
                        mTracker.trackPurchaseDialogDismissed(getProperties(null));
                    }
                })
                .create();
    }

    /**
     * Covers back and outside taps; with the negative button, each way of closing without buying
     * is tracked once.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mTracker.trackPurchaseDialogDismissed(getProperties(null));
    }

    /**
     * Runs on every close, including after a purchase button, so the host hears of it even when a
     * purchase was requested.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mListener != null) {
            mListener.onPurchaseDialogDismissed();
        }
    }

    /**
     * Subclasses override this to show their own message.
     */
    protected String getMessage() {
        return getString(R.string.payment_feature_message);
    }

    /**
     * Null when the fragment was created without arguments rather than through withEntry.
     */
    protected String getPurchaseEntry() {
        return getArguments() != null ? getArguments().getString(ARG_ENTRY) : null;
    }

    private void requestPurchase(String sku) {
        if (mListener != null) {
            mListener.onPurchaseRequest(getPurchaseEntry(), sku);
        }
    }

    /**
     * Reads the session at call time, so the user and group are those current when the event
     * fires.
     */
    private EventTracker.PurchaseProperties getProperties(String sku) {
        return new EventTracker.PurchaseProperties(getPurchaseEntry(), mSession.getUser(),
                mSession.getCurrentGroup(), sku);
    }
}
