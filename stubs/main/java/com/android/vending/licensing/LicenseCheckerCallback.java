// Stand-in for Google Play's licensing library (LVL): the callback through which a licence check
// answers. Only the members that this project calls.
package com.android.vending.licensing;

public interface LicenseCheckerCallback {
    /**
     * The application is licensed.
     */
    void allow(int reason);

    /**
     * The application is not licensed.
     */
    void dontAllow(int reason);
}
