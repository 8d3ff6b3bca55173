/*
 * Stand-in for Google Play services (com.google.android.gms), which cannot be had here: only the
 * members the SDK calls, written from its calls.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells whether Google Play services is on the device: it is when its package is installed.
 */
public final class GooglePlayServicesUtil {

    private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private GooglePlayServicesUtil() {
    }

    /**
     * @return ConnectionResult.SUCCESS when the Google Play services package is installed,
     * ConnectionResult.SERVICE_MISSING otherwise
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public static String getErrorString(int errorCode) {
        switch (errorCode) {
            case ConnectionResult.SUCCESS:
                return "SUCCESS";
            case ConnectionResult.SERVICE_MISSING:
                return "SERVICE_MISSING";
            default:
                return "UNKNOWN_ERROR_CODE(" + errorCode + ")";
        }
    }
}
