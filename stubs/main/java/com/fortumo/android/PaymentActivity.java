// Stand-in for the Fortumo in-app payment SDK: the payment screen. Nothing is billed: it answers
// BILLING_STATUS_FAILED, unless a test's own call to answerNext chose another status for the next
// payment. It stores the payment, broadcasts its status under the permission the app enabled,
// ends with its result, and sets the preference named by UI_FINISH_KEY once it is closed.
package com.fortumo.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class PaymentActivity extends Activity {
    private static int nextAnswer = Fortumo.BILLING_STATUS_FAILED;

    /** For tests only: the status that the next payment gets. */
    public static void answerNext(int billingStatus) {
        nextAnswer = billingStatus;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        String serviceId = request.getStringExtra(PaymentRequest.EXTRA + "SERVICE_ID");
        String productName = request.getStringExtra(PaymentRequest.EXTRA + "PRODUCT_NAME");
        int status = nextAnswer;
        nextAnswer = Fortumo.BILLING_STATUS_FAILED;

        TextView text = new TextView(this);
        text.setText(request.getStringExtra(PaymentRequest.EXTRA + "DISPLAY_STRING"));
        setContentView(text);

        cb payments = cb.a(this);
        long messageId = payments.c(serviceId, productName, status);
        payments.b();

        Intent broadcast = new Intent("com.fortumo.android.PAYMENT_STATUS_CHANGED")
                .putExtra("billing_status", status)
                .putExtra("message_id", String.valueOf(messageId))
                .putExtra("service_id", serviceId)
                .putExtra("product_name", productName)
                .putExtra("price_amount", request.getStringExtra(PaymentRequest.EXTRA + "PRICE_AMOUNT"))
                .putExtra("price_currency", request.getStringExtra(PaymentRequest.EXTRA + "PRICE_CURRENCY"));
        sendBroadcast(broadcast, Fortumo.broadcastPermission);

        setResult(RESULT_OK, new Intent(request).putExtra("com.fortumo.android.result.BILLINGSTATUS", status));
        finish();
    }

    @Override
    protected void onDestroy() {
        String finishKey = getIntent().getStringExtra(PaymentRequest.EXTRA + "UI_FINISH_KEY");
        if (finishKey != null) {
            ea.a(getSharedPreferences("com.fortumo.android.PREFS", MODE_PRIVATE).edit().putBoolean(finishKey, true));
        }
        super.onDestroy();
    }
}
