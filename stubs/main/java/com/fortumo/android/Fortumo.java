// Stand-in for the Fortumo in-app payment SDK, a billing service: its entry points. Payments never
// reach a bill here; see PaymentActivity.
package com.fortumo.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fortumo.android.lib.model.w;

public class Fortumo {
    public static final int BILLING_STATUS_NOT_SENT = 0;
    public static final int BILLING_STATUS_BILLED = 2;
    public static final int BILLING_STATUS_FAILED = 3;

    static String broadcastPermission;
    static boolean loggingEnabled;

    /** Payment status changes are broadcast to receivers that hold permission. */
    public static void enablePaymentBroadcast(Context context, String permission) {
        broadcastPermission = permission;
    }

    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    /** As below, for payments of the product under any service. */
    public static int getNonConsumablePaymentStatus(Context context, String productName) {
        return getNonConsumablePaymentStatus(context, "", null, productName);
    }

    /**
     * BILLED when a payment of the product was billed, else the status of its latest payment, or
     * NOT_SENT when it has none.
     */
    public static int getNonConsumablePaymentStatus(Context context, String serviceId, String appSecret, String productName) {
        cb payments = cb.a(context);
        try {
            SQLiteDatabase db = payments.a();
            if (w.b(db, serviceId, productName, BILLING_STATUS_BILLED) != null) {
                return BILLING_STATUS_BILLED;
            }
            w latest = w.b(db, serviceId, productName, -1);
            return latest == null ? BILLING_STATUS_NOT_SENT : latest.f();
        } finally {
            payments.b();
        }
    }
}
