// Stands in for the store's in-app billing service (served by no registry). It answers unpaid: no
// purchase is owned and a purchase ends without one. Only tests may let purchases go through.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The store's side of billing for one app package: which item types it sells, the purchases the
 * user owns (as JSON: orderId, packageName, productId, purchaseTime, purchaseToken,
 * developerPayload), and the pending intent of its purchase screen, {@link PurchaseActivity},
 * which finishes with RESPONSE_CODE and, for a purchase, PURCHASE_DATA.
 */
public class InAppBillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ERROR = 6;

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String PURCHASE_DATA = "PURCHASE_DATA";

    static final String EXTRA_PACKAGE = "packageName";
    static final String EXTRA_SKU = "sku";
    static final String EXTRA_TYPE = "type";
    static final String EXTRA_PAYLOAD = "developerPayload";

    /** Owned purchases, each with its item type first: {type, purchase JSON}. */
    private static final List<String[]> sOwned = new ArrayList<String[]>();
    private static boolean sPaying;

    private final Context mContext;

    private InAppBillingService(Context context) {
        mContext = context;
    }

    public static InAppBillingService connect(Context context) {
        return new InAppBillingService(context.getApplicationContext());
    }

    /**
     * For tests only: whether the purchase screen lets the user pay. Setting it back to false
     * also forgets every purchase made, so the store answers unpaid again.
     */
    public static synchronized void setPayingForTest(boolean paying) {
        sPaying = paying;
        if (!paying) {
            sOwned.clear();
        }
    }

    public int isBillingSupported(String type) {
        return "subs".equals(type) || "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    public List<String> getPurchases(String type) {
        List<String> purchases = new ArrayList<String>();
        synchronized (InAppBillingService.class) {
            for (String[] owned : sOwned) {
                if (owned[0].equals(type)) {
                    purchases.add(owned[1]);
                }
            }
        }
        return purchases;
    }

    public PendingIntent getBuyIntent(String sku, String type, String developerPayload) {
        Intent intent = new Intent(mContext, PurchaseActivity.class)
                .putExtra(EXTRA_PACKAGE, mContext.getPackageName())
                .putExtra(EXTRA_SKU, sku)
                .putExtra(EXTRA_TYPE, type)
                .putExtra(EXTRA_PAYLOAD, developerPayload);
        return PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The purchase screen's answer: RESULT_USER_CANCELED while the user can't pay, else
     * RESULT_OK with the new purchase, which is then owned.
     */
    static synchronized Intent purchase(Intent request) {
        Intent data = new Intent();
        if (!sPaying) {
            return data.putExtra(RESPONSE_CODE, RESULT_USER_CANCELED);
        }
        JSONObject purchase = new JSONObject();
        try {
            purchase.put("orderId", UUID.randomUUID().toString())
                    .put("packageName", request.getStringExtra(EXTRA_PACKAGE))
                    .put("productId", request.getStringExtra(EXTRA_SKU))
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("developerPayload", request.getStringExtra(EXTRA_PAYLOAD));
        } catch (JSONException e) {
            return data.putExtra(RESPONSE_CODE, RESULT_ERROR);
        }
        sOwned.add(new String[] {request.getStringExtra(EXTRA_TYPE), purchase.toString()});
        return data.putExtra(RESPONSE_CODE, RESULT_OK).putExtra(PURCHASE_DATA, purchase.toString());
    }
}
