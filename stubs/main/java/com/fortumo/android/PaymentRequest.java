// Stand-in for the Fortumo in-app payment SDK: a payment request, which opens the payment screen.
package com.fortumo.android;

import android.content.Context;
import android.content.Intent;

public class PaymentRequest {
    static final String EXTRA = "com.fortumo.android.extra.";
    private final PaymentRequestBuilder request;

    PaymentRequest(PaymentRequestBuilder request) {
        this.request = request;
    }

    public Intent toIntent(Context context) {
        Intent intent = new Intent(context, PaymentActivity.class)
                .putExtra(EXTRA + "SERVICE_ID", request.serviceId)
                .putExtra(EXTRA + "APP_SECRET", request.appSecret)
                .putExtra(EXTRA + "PRODUCT_NAME", request.productName)
                .putExtra(EXTRA + "DISPLAY_STRING", request.displayString)
                .putExtra(EXTRA + "PRICE_AMOUNT", request.priceAmount)
                .putExtra(EXTRA + "PRICE_CURRENCY", request.priceCurrency)
                .putExtra(EXTRA + "CREDITS_MULTIPLIER", request.creditsMultiplier)
                .putExtra(EXTRA + "ICON", request.icon);
        if (!request.consumable) {
            intent.putExtra(EXTRA + "PRODUCT_TYPE", 1);
        }
        return intent;
    }
}
