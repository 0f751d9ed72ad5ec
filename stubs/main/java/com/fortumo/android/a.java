// Stand-in for the Fortumo in-app payment SDK: releases what the SDK holds for the app session.
package com.fortumo.android;

public class a {
    public static void a() {
        Fortumo.broadcastPermission = null;
        Fortumo.loggingEnabled = false;
    }
}
