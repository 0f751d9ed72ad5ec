// Stand-in for Google Play services, a sign-in service: the listener of a request's result.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
