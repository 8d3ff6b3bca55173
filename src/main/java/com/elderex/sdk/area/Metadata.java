package com.elderex.sdk.area;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * What a manager's last server answer covers: until when, around which centre, within which
 * radius (metres). The id is the manager's preference prefix.
 */
@DatabaseTable(tableName = "Metadata")
public class Metadata {

    @DatabaseField(id = true, columnName = "id")
    protected String mId;

    @DatabaseField(dataType = DataType.DATE, columnName = "validUntil")
    protected Date mValidUntil = new Date(0);

    @DatabaseField(columnName = "latitude")
    protected double mLatitude;

    @DatabaseField(columnName = "longitude")
    protected double mLongitude;

    @DatabaseField(columnName = "radius")
    protected double mRadius;

    /**
     * No-argument constructor for ORMLite.
     */
    Metadata() {
    }

    /**
     * @param key the manager's preference prefix
     */
    public Metadata(String key) {
        mId = key;
    }

    public Date getValidUntil() {
        return mValidUntil;
    }

    public void setValidUntil(Date validUntil) {
        mValidUntil = validUntil;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public double getRadius() {
        return mRadius;
    }

    public void setRadius(double radius) {
        mRadius = radius;
    }
}
