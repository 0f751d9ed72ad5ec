// Stand-in for the Fortumo in-app payment SDK: a stored payment.
package com.fortumo.android.lib.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class w {
    private final int billingStatus;

    private w(int billingStatus) {
        this.billingStatus = billingStatus;
    }

    private static w first(Cursor cursor) {
        try {
            return cursor.moveToFirst() ? new w(cursor.getInt(0)) : null;
        } finally {
            cursor.close();
        }
    }

    /** The payment with the message id, or null. */
    public static w a(SQLiteDatabase db, long messageId) {
        return first(db.rawQuery("SELECT billing_status FROM payments WHERE message_id = ?",
                new String[] {String.valueOf(messageId)}));
    }

    /**
     * The latest payment of the product under the service ("" for any) with that status (any
     * status for -1), or null.
     */
    public static w b(SQLiteDatabase db, String serviceId, String productName, int billingStatus) {
        return first(db.rawQuery("SELECT billing_status FROM payments WHERE (? = '' OR service_id = ?) AND product_name = ?"
                + " AND (? = '-1' OR billing_status = ?) ORDER BY message_id DESC LIMIT 1",
                new String[] {serviceId, serviceId, productName, String.valueOf(billingStatus), String.valueOf(billingStatus)}));
    }

    /** The billing status. */
    public int f() {
        return billingStatus;
    }
}
