/*
 * Stand-in for Google Play services (com.google.android.gms), which cannot be had here: only the
 * members the SDK calls, written from its calls.
 */
package com.google.android.gms.common;

import android.os.Bundle;

/**
 * A client of Google Play services and its callbacks.
 */
public interface GooglePlayServicesClient {

    /** Connection state callbacks. */
    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    /** Failed connection callback. */
    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
