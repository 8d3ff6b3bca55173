/*
 * Stand-in for Google Play services (com.google.android.gms), which cannot be had here: only the
 * members the SDK calls, written from its calls.
 */
package com.google.android.gms.common;

/**
 * Outcome of a connection to Google Play services.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int mStatusCode;

    public ConnectionResult(int statusCode) {
        mStatusCode = statusCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{" + GooglePlayServicesUtil.getErrorString(mStatusCode) + "}";
    }
}
