// Stand-in for the Fortumo in-app payment SDK: a service lookup's answer.
package com.fortumo.android;

public class fb {
    /** The service id. */
    public String b;
    /** SERVICE_STATUS_AVAILABLE (1) or SERVICE_STATUS_UNAVAILABLE (2). */
    public int c;
}
