// Stand-in for the Fortumo in-app payment SDK: its database of payments.
package com.fortumo.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class cb extends SQLiteOpenHelper {
    private cb(Context context) {
        super(context, "fortumo_payments.db", null, 1);
    }

    public static cb a(Context context) {
        return new cb(context.getApplicationContext());
    }

    public SQLiteDatabase a() {
        return getWritableDatabase();
    }

    public void b() {
        close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE payments (message_id INTEGER PRIMARY KEY AUTOINCREMENT, service_id TEXT,"
                + " product_name TEXT, billing_status INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Stores a payment; returns its message id. */
    long c(String serviceId, String productName, int billingStatus) {
        ContentValues values = new ContentValues();
        values.put("service_id", serviceId);
        values.put("product_name", productName);
        values.put("billing_status", billingStatus);
        return a().insert("payments", null, values);
    }
}
