package com.elderex.sdk;

import com.google.android.gms.location.Geofence;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A circular area watched through Google Play services' geofencing.
 */
@DatabaseTable(tableName = "Geofence")
public class ElderexGeofence extends ElderexArea {

    @DatabaseField(columnName = "latitude")
    protected double mLatitude;

    @DatabaseField(columnName = "longitude")
    protected double mLongitude;

    /** Radius in metres */
    @DatabaseField(columnName = "radius")
    protected double mRadius;

    /**
     * No-argument constructor for ORMLite.
     */
    ElderexGeofence() {
    }

    public ElderexGeofence(com.elderex.sdk.dto.Geofence geofence) {
        super(geofence);
        mLatitude = geofence.lat;
        mLongitude = geofence.lng;
        mRadius = geofence.radius;
    }

    @Override
    public String getAreaType() {
        return "G";
    }

    @Override
    public ElderexAreaManager getAreaManager() throws Exception {
        return ElderexSDK.requireSharedInstance().getGeofenceManager();
    }

    /**
     * @return the Play services geofence for this area, entered and exited, expiring with the
     * area's end date; null when that date has passed
     */
    public Geofence toGeofence() {
        long expiration = Geofence.NEVER_EXPIRE;
        if (mEndDatetime != null) {
            expiration = mEndDatetime.getTime() - System.currentTimeMillis();
            if (expiration <= 0) {
                return null;
            }
        }
        return new Geofence.Builder()
                .setRequestId(id())
                .setCircularRegion(mLatitude, mLongitude, (float) mRadius)
                .setExpirationDuration(expiration)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
    }
}
