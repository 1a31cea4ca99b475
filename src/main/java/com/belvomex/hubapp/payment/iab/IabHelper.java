/*
 * Connects to the store's billing service and turns its replies into IabResult, Purchase and
 * Inventory objects. startSetup must run first: it connects and records whether subscriptions are
 * supported, and launchSubscriptionPurchaseFlow refuses to start without both. A purchase keeps
 * one pending request code and listener, which handleActivityResult matches against the activity's
 * result and clears before reporting. queryInventoryAsync reads the owned subscriptions on a new
 * thread and posts its result through the main-thread handler. dispose drops the service and the
 * pending listener, so later launches report NOT_SET_UP.
 */
package com.belvomex.hubapp.payment.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

/**
 * Talks to the store's billing service: subscription purchases through the store's purchase
 * screen (its result comes back through handleActivityResult) and the owned purchases. Listeners
 * are called on the main thread. No signature is checked here (the app's key is a placeholder):
 * a purchase counts once the server's upgrade call accepts its token.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    /**
     * Shared by the store and this helper as the success code; IabResult.isFailure treats any
     * other value as failure.
     */
    public static final int RESPONSE_OK = 0;
    /** The store's response codes, by value. */
    private static final String[] STORE_RESPONSES = {"OK", "user cancelled",
            "service unavailable", "billing unavailable", "item unavailable", "developer error",
            "error", "item already owned", "item not owned"};

    /** The helper's own codes. */
    public static final int BAD_RESPONSE = -1002;
    /**
     * The helper's codes are negative, so they never clash with the store's codes 0 to 8, which
     * getResponseDesc looks up first.
     */
    public static final int SEND_INTENT_FAILED = -1004;
    public static final int USER_CANCELLED = -1005;
    public static final int SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    public static final int NOT_SET_UP = -1010;

    private static final String ITEM_TYPE_SUBS = "subs";

    private final Context mContext;
    /**
     * Bound to the main looper so queryInventoryAsync can hand its result back to the main thread
     * from its worker thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private InAppBillingService mService;
    /**
     * Stays false until startSetup runs, which makes launchSubscriptionPurchaseFlow refuse to buy.
     */
    private boolean mSubscriptionsSupported;

    /**
     * Only one purchase is pending at a time: a second launch before the first result arrives
     * overwrites the code and listener, so only the newest listener hears of a result.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * Keeps the application context, so the helper does not hold on to the Activity that created
     * it.
     */
    public IabHelper(Context context, String publicKey) {
        mContext = context.getApplicationContext();
    }

    /**
     * The listener is called before this method returns. Whether subscriptions work is read
     * afterwards from subscriptionsSupported, not from the result.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        mService = InAppBillingService.connect(mContext);
        mSubscriptionsSupported =
                mService.isBillingSupported(ITEM_TYPE_SUBS) == RESPONSE_OK;
        listener.onIabSetupFinished(new IabResult(RESPONSE_OK, "billing set up"));
    }

    public boolean subscriptionsSupported() {
        return mSubscriptionsSupported;
    }

    public static String getResponseDesc(int response) {
        // Store codes index STORE_RESPONSES directly, e.g. 7 gives "7: item already owned"; a
        // negative code goes to the switch, and an unlisted one such as -1003 gives "-1003:
        // unknown response".
        if (response >= 0 && response < STORE_RESPONSES.length) {
            return response + ": " + STORE_RESPONSES[response];
        }
        switch (response) {
            case BAD_RESPONSE: return response + ": bad response from the store";
            case SEND_INTENT_FAILED: return response + ": can't open the store";
            case USER_CANCELLED: return response + ": user cancelled";
            case SUBSCRIPTIONS_NOT_AVAILABLE: return response + ": subscriptions not available";
            case NOT_SET_UP: return response + ": billing not set up";
            default: return response + ": unknown response";
        }
    }

    /**
     * Opens the store's purchase screen for the SKU with extraData as developer payload; the
     * listener hears of the outcome once the activity passes the result to
     * handleActivityResult.
     */
    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        // Called before startSetup or after dispose this reports NOT_SET_UP, otherwise
        // SUBSCRIPTIONS_NOT_AVAILABLE. The listener is called at once with no purchase and nothing
        // is stored.
        if (mService == null || !mSubscriptionsSupported) {
            listener.onIabPurchaseFinished(new IabResult(
                    mService == null ? NOT_SET_UP : SUBSCRIPTIONS_NOT_AVAILABLE,
                    "can't buy " + sku), null);
            return;
        }
        // Stored before the purchase screen opens so handleActivityResult can recognise the result
        // it sends back.
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        try {
            // an intent sender, as request codes past 16 bits are refused by startActivityForResult
            activity.startIntentSenderForResult(
                    mService.getBuyIntent(sku, ITEM_TYPE_SUBS, extraData).getIntentSender(),
                    requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Cleared so that a later result with the same request code is not delivered to a
            // listener that has already heard of this failure.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(SEND_INTENT_FAILED, "can't buy " + sku),
                    null);
        }
    }

    /**
     * @return whether the result was the purchase screen's and was handled here
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or arriving when no purchase is pending (after dispose
        // or after one was handled), return false so the caller can handle them itself.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        // The listener is taken and cleared before it is called, so each launch reports at most
        // once, and a purchase the listener starts from inside its callback is not wiped out.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;

        // A missing intent or a missing response extra both count as BAD_RESPONSE.
        int response = data == null ? BAD_RESPONSE
                : data.getIntExtra(InAppBillingService.RESPONSE_CODE, BAD_RESPONSE);
        // With a result other than RESULT_OK, a code of 0 or a missing code becomes
        // USER_CANCELLED, while a store code such as 1 or 3 is passed on as it is.
        if (resultCode != Activity.RESULT_OK) {
            // left without a purchase: the store's reason, or the user backing out
            listener.onIabPurchaseFinished(new IabResult(
                    response == RESPONSE_OK || response == BAD_RESPONSE ? USER_CANCELLED : response,
                    "purchase ended without a purchase"), null);
        } else if (response != RESPONSE_OK) {
            // The screen finished normally but the store refused, e.g. code 7 for an item already
            // owned; the code is passed on unchanged.
            listener.onIabPurchaseFinished(new IabResult(response, "purchase failed"), null);
        } else {
            try {
                // The purchase JSON must contain productId and purchaseToken; a JSON error, like a
                // NullPointerException, is reported as BAD_RESPONSE with no purchase.
                Purchase purchase = new Purchase(ITEM_TYPE_SUBS,
                        data.getStringExtra(InAppBillingService.PURCHASE_DATA));
                listener.onIabPurchaseFinished(new IabResult(RESPONSE_OK, "purchased"), purchase);
            } catch (JSONException | NullPointerException e) {
                Log.w(TAG, "bad purchase data", e);
                listener.onIabPurchaseFinished(new IabResult(BAD_RESPONSE, "bad purchase data"),
                        null);
            }
        }
        // True for every matched result, whatever its outcome.
        return true;
    }

    /**
     * Asks the store for the owned subscriptions on a background thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // The service is captured when the call is made, so a dispose during the query does not
        // stop it; a null service means NOT_SET_UP.
        final InAppBillingService service = mService;
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                // Created before parsing, so when one JSON entry is bad the listener still gets
                // the purchases parsed before it, alongside BAD_RESPONSE.
                final Inventory inventory = new Inventory();
                if (service == null) {
                    result = new IabResult(NOT_SET_UP, "can't query purchases");
                } else {
                    result = new IabResult(RESPONSE_OK, "purchases queried");
                    try {
                        for (String json : service.getPurchases(ITEM_TYPE_SUBS)) {
                            inventory.addPurchase(new Purchase(ITEM_TYPE_SUBS, json));
                        }
                    } catch (JSONException e) {
                        Log.w(TAG, "bad purchase data", e);
                        result = new IabResult(BAD_RESPONSE, "bad purchase data");
                    }
                }
                // Copied to a final local because the anonymous Runnable below can only read final
                // or effectively final variables.
                final IabResult finalResult = result;
                // Posted to the main looper, so the listener always runs on the main thread even
                // though the query ran on this worker thread.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }, TAG).start();
    }

    /**
     * After this, launchSubscriptionPurchaseFlow reports NOT_SET_UP and handleActivityResult
     * returns false; a query already started still calls its listener.
     */
    public void dispose() {
        mService = null;
        mPurchaseListener = null;
    }
}
