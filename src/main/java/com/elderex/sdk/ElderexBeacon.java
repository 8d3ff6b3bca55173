/*
 * Holds one scanned beacon. Its identity (proximity UUID, major, minor) is fixed at construction,
 * while distance and proximity can be updated as new readings arrive.
 */
package com.elderex.sdk;

/**
 * A beacon seen by the scanner.
 */
public class ElderexBeacon {

    private final String mProximityUuid;
    /**
     * Boxed, so major and minor may be null.
     */
    private final Integer mMajor;
    private final Integer mMinor;
    private double mDistance;
    private int mProximity;

    /**
     * @param proximity 1 immediate, 2 near, 3 far, 0 unknown
     */
    public ElderexBeacon(String proximityUuid, Integer major, Integer minor, double distance, int proximity) {
        mProximityUuid = proximityUuid;
        mMajor = major;
        mMinor = minor;
        mDistance = distance;
        mProximity = proximity;
    }

    public String proximityUUID() {
        return mProximityUuid;
    }

    public Integer major() {
        return mMajor;
    }

    public Integer minor() {
        return mMinor;
    }

    /** Estimated distance in metres */
    public double distance() {
        return mDistance;
    }

    public void setDistance(double distance) {
        mDistance = distance;
    }

    /** 1 immediate, 2 near, 3 far, 0 unknown */
    public int proximity() {
        return mProximity;
    }

    /**
     * No range check: a value outside 0 to 3 is stored as given.
     */
    public void setProximity(int proximity) {
        mProximity = proximity;
    }
}
