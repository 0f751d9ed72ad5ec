// Stand-in for Google Play's buy screen (see BillingService): the user does not pay, so it ends
// cancelled, unless a test's own call set the next purchase.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BuyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] purchase = BillingService.nextPurchase;
        BillingService.nextPurchase = null;
        if (purchase == null) {
            setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        } else {
            // Unlike Google Play, this purchase is not recorded.
            setResult(RESULT_OK, new Intent().putExtra("RESPONSE_CODE", BillingService.RESULT_OK)
                    .putExtra("INAPP_PURCHASE_DATA", purchase[0]).putExtra("INAPP_DATA_SIGNATURE", purchase[1]));
        }
        finish();
    }
}
