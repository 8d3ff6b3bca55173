/*
 * Stand-in for Google Play services (com.google.android.gms), which cannot be had here: only the
 * members the SDK calls, written from its calls.
 */
package com.google.android.gms.location;

/**
 * A circular region watched for transitions.
 */
public class Geofence {

    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final long NEVER_EXPIRE = -1L;

    private final String mRequestId;
    private final double mLatitude;
    private final double mLongitude;
    private final float mRadius;
    private final long mExpirationDuration;
    private final int mTransitionTypes;

    private Geofence(Builder builder) {
        mRequestId = builder.mRequestId;
        mLatitude = builder.mLatitude;
        mLongitude = builder.mLongitude;
        mRadius = builder.mRadius;
        mExpirationDuration = builder.mExpirationDuration;
        mTransitionTypes = builder.mTransitionTypes;
    }

    public String getRequestId() {
        return mRequestId;
    }

    @Override
    public String toString() {
        return String.format("Geofence[%s %f,%f r=%.0f expires=%d transitions=%d]", mRequestId, mLatitude, mLongitude,
                mRadius, mExpirationDuration, mTransitionTypes);
    }

    /**
     * Builds a geofence.
     */
    public static final class Builder {
        private String mRequestId;
        private double mLatitude;
        private double mLongitude;
        private float mRadius;
        private long mExpirationDuration = NEVER_EXPIRE;
        private int mTransitionTypes;

        public Builder setRequestId(String requestId) {
            mRequestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            mLatitude = latitude;
            mLongitude = longitude;
            mRadius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            mExpirationDuration = durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            mTransitionTypes = transitionTypes;
            return this;
        }

        /**
         * In this stub, build does no checks. Play services' Geofence.Builder.build throws
         * IllegalArgumentException when the request id, the transition types or the circular
         * region has not been set.
         */
        public Geofence build() {
            return new Geofence(this);
        }
    }
}
