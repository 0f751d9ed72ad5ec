// Stand-in for the Fortumo in-app payment SDK: service lookups, answered on the main thread from
// the services that the stand-in's server knows.
package com.fortumo.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class ex {
    static final int SERVICE_STATUS_AVAILABLE = 1;
    static final int SERVICE_STATUS_UNAVAILABLE = 2;
    private static final Map<String, String> services = new HashMap<String, String>();

    /** Sets up a service on the stand-in's server, as a merchant does on Fortumo's. */
    public static void addService(String serviceId, String appSecret) {
        services.put(serviceId, appSecret);
    }

    public static void a(Context context, final fa request, final fc listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                fb status = new fb();
                status.b = request.serviceId;
                status.c = request.appSecret != null && request.appSecret.equals(services.get(request.serviceId))
                        ? SERVICE_STATUS_AVAILABLE : SERVICE_STATUS_UNAVAILABLE;
                listener.a(status);
            }
        });
    }
}
