// Stand-in for the Fortumo in-app payment SDK: the listener of a service lookup.
package com.fortumo.android;

public interface fc {
    void a(fb status);
}
