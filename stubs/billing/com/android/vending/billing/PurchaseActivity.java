// Stands in for the store's purchase screen (served by no registry): it finishes at once with the
// answer of InAppBillingService, which is unpaid unless a test lets the user pay.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = InAppBillingService.purchase(getIntent());
        boolean bought = data.getIntExtra(InAppBillingService.RESPONSE_CODE,
                InAppBillingService.RESULT_ERROR) == InAppBillingService.RESULT_OK;
        setResult(bought ? RESULT_OK : RESULT_CANCELED, data);
        finish();
    }
}
