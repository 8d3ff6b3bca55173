/*
 * Stand-in for Google Play services (com.google.android.gms), which cannot be had here: only the
 * members the SDK calls, written from its calls.
 */
package com.google.android.gms.location;

import android.location.Location;

/**
 * Receives location updates from a LocationClient.
 */
public interface LocationListener {
    void onLocationChanged(Location location);
}
