/*
 * Stand-in for Google Play services (com.google.android.gms), which cannot be had here: only the
 * members the SDK calls, written from its calls.
 */
package com.google.android.gms.location;

/**
 * What location updates are asked for: the accuracy, and the smallest move that is reported.
 */
public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;
    float mSmallestDisplacement;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    /** @param meters the smallest move reported */
    public LocationRequest setSmallestDisplacement(float meters) {
        mSmallestDisplacement = meters;
        return this;
    }
}
