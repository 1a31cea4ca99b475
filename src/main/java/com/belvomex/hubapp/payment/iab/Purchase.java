/*
 * Parses one purchase JSON object, as the store sends it, into an item type, SKU (productId),
 * purchase token and developer payload, all of them read-only.
 */
package com.belvomex.hubapp.payment.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store describes it in JSON.
 */
public class Purchase {
    private final String mItemType;
    private final String mSku;
    private final String mToken;
    private final String mDeveloperPayload;

    Purchase(String itemType, String json) throws JSONException {
        JSONObject purchase = new JSONObject(json);
        mItemType = itemType;
        // getString throws JSONException when productId or purchaseToken is absent, while
        // optString gives an empty string when developerPayload is absent.
        mSku = purchase.getString("productId");
        mToken = purchase.getString("purchaseToken");
        mDeveloperPayload = purchase.optString("developerPayload");
    }

    String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
}
