// Stand-in for Google Play services, a sign-in service: the client's connection. It connects, or
// fails with the ConnectionResult it was told to fail with; callbacks come on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
    /** When set, the next connect fails with it. */
    public static ConnectionResult nextFailure;

    private final ConnectionCallbacks connectionCallbacks;
    private final OnConnectionFailedListener failedListener;
    private boolean connected;

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final ConnectionCallbacks connectionCallbacks;
        private final OnConnectionFailedListener failedListener;

        public Builder(Context context, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener failedListener) {
            this.connectionCallbacks = connectionCallbacks;
            this.failedListener = failedListener;
        }

        /**
         * This stub ignores the API, unlike Play services, which connects the client only to the
         * APIs added.
         */
        public Builder addApi(Object api) {
            return this;
        }

        public Builder addScope(Object scope) {
            return this;
        }

        public Builder setGravityForPopups(int gravity) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(connectionCallbacks, failedListener);
        }
    }

    private GoogleApiClient(ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener failedListener) {
        this.connectionCallbacks = connectionCallbacks;
        this.failedListener = failedListener;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * This stub calls back again on each call even once connected, where Play services does
     * nothing when the client is already connected or connecting.
     */
    public void connect() {
        final ConnectionResult failure = nextFailure;
        nextFailure = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (failure != null) {
                    failedListener.onConnectionFailed(failure);
                } else {
                    connected = true;
                    connectionCallbacks.onConnected(null);
                }
            }
        });
    }
}
