// Stand-in for the Fortumo in-app payment SDK: saves preference changes.
package com.fortumo.android;

import android.content.SharedPreferences;

public class ea {
    public static void a(SharedPreferences.Editor editor) {
        editor.commit();
    }
}
