// Stands in for the store's in-app billing service (served by no registry). It answers unpaid: no
// purchase is owned and its purchase screen ends without one.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * The store's side of billing for one app package: which item types it sells, the purchases the
 * user owns (as JSON: orderId, packageName, productId, purchaseTime, purchaseToken,
 * developerPayload; none here), and the pending intent of its purchase screen,
 * {@link PurchaseActivity}, which finishes with RESPONSE_CODE and, for a purchase, PURCHASE_DATA.
 */
public class InAppBillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String PURCHASE_DATA = "PURCHASE_DATA";

    public static final String EXTRA_PACKAGE = "packageName";
    public static final String EXTRA_SKU = "sku";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_PAYLOAD = "developerPayload";

    private final Context mContext;

    private InAppBillingService(Context context) {
        mContext = context;
    }

    public static InAppBillingService connect(Context context) {
        return new InAppBillingService(context.getApplicationContext());
    }

    public int isBillingSupported(String type) {
        return "subs".equals(type) || "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    /** The owned purchases of this item type: none, as nothing is ever sold here. */
    public List<String> getPurchases(String type) {
        return new ArrayList<String>();
    }

    public PendingIntent getBuyIntent(String sku, String type, String developerPayload) {
        Intent intent = new Intent(mContext, PurchaseActivity.class)
                .putExtra(EXTRA_PACKAGE, mContext.getPackageName())
                .putExtra(EXTRA_SKU, sku)
                .putExtra(EXTRA_TYPE, type)
                .putExtra(EXTRA_PAYLOAD, developerPayload);
        return PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
