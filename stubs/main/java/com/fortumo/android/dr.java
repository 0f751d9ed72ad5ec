// Stand-in for the Fortumo in-app payment SDK: its error log.
package com.fortumo.android;

import android.util.Log;

public class dr {
    public static void b(String where, Exception e) {
        Log.e("Fortumo", where, e);
    }
}
