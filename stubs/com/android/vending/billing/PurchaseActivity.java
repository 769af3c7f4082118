// Stand-in for Google Play's purchase screen: the player never pays, so the flow ends at once as
// cancelled by the user.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent().putExtra(InAppBillingService.RESPONSE_CODE,
                InAppBillingService.BILLING_RESPONSE_RESULT_USER_CANCELED));
        finish();
    }
}
