// Stand-in for the Fortumo in-app payment SDK: a service lookup request.
package com.fortumo.android;

public class fa {
    public String serviceId;
    public String appSecret;
    /** How long the lookup may take, in milliseconds. */
    public int timeout;

    public fa(String serviceId, String appSecret, int timeout) {
        this.serviceId = serviceId;
        this.appSecret = appSecret;
        this.timeout = timeout;
    }
}
