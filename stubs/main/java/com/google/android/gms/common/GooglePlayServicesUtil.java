// Stand-in for Google Play services, a sign-in service: whether the services are on the device.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    /** What the device answers: SUCCESS, or an error code when the services are missing. */
    public static int available = ConnectionResult.SUCCESS;

    /**
     * Ignores the context; Play services checks the device itself.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return available;
    }
}
