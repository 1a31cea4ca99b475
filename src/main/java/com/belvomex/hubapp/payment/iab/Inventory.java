/*
 * Holds the owned purchases keyed by SKU, in the order they were added; IabHelper's query fills it
 * through the package-private addPurchase.
 */
package com.belvomex.hubapp.payment.iab;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases the user owns, by SKU.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchases = new LinkedHashMap<String, Purchase>();

    void addPurchase(Purchase purchase) {
        // A second purchase with the same SKU replaces the first but keeps its original position
        // in the map.
        mPurchases.put(purchase.getSku(), purchase);
    }

    public List<String> getAllOwnedSkus(String itemType) {
        List<String> skus = new ArrayList<String>();
        for (Purchase purchase : mPurchases.values()) {
            // The item type is compared exactly, e.g. "subs".
            if (purchase.getItemType().equals(itemType)) {
                skus.add(purchase.getSku());
            }
        }
        return skus;
    }

    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }
}
