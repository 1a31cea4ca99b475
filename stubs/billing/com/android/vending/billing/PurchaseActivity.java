// Stands in for the store's purchase screen (served by no registry): the user can't pay here, so
// it finishes at once as cancelled.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent().putExtra(InAppBillingService.RESPONSE_CODE,
                InAppBillingService.RESULT_USER_CANCELED));
        finish();
    }
}
