// Stand-in for the Fortumo in-app payment SDK: its log, written when logging is enabled.
package com.fortumo.android;

import android.util.Log;

public class dq {
    public static void a(String message) {
        if (Fortumo.loggingEnabled) {
            Log.i("Fortumo", message);
        }
    }

    public static void b(String message) {
        if (Fortumo.loggingEnabled) {
            Log.d("Fortumo", message);
        }
    }
}
