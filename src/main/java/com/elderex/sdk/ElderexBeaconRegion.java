package com.elderex.sdk;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import unnamed.MonitoredRegion;
import unnamed.ProximityUuid;

/**
 * An iBeacon region: every beacon of a proximity UUID, or of one major, or one major and minor.
 */
@DatabaseTable(tableName = "BeaconRegion")
public class ElderexBeaconRegion extends ElderexArea {

    /** Stored in canonical form, as DbHelper.getBeaconRegionsMatching queries it */
    @DatabaseField(columnName = "proximity_uid")
    protected String mProximityUuid;

    @DatabaseField(columnName = "major", canBeNull = true)
    protected Integer mMajor;

    @DatabaseField(columnName = "minor", canBeNull = true)
    protected Integer mMinor;

    /**
     * No-argument constructor for ORMLite.
     */
    ElderexBeaconRegion() {
    }

    public ElderexBeaconRegion(com.elderex.sdk.dto.BeaconRegion region) {
        super(region);
        mProximityUuid = new ProximityUuid(region.proximity_uuid).toString();
        mMajor = region.major;
        mMinor = region.minor;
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

    /**
     * The region rule of MonitoredRegion.covers, which the scanner applies too.
     */
    public boolean matchesBeacon(ElderexBeacon beacon) {
        return MonitoredRegion.covers(mProximityUuid, mMajor, mMinor, beacon.proximityUUID(), beacon.major(), beacon.minor());
    }

    @Override
    public String getAreaType() {
        return "B";
    }

    @Override
    public ElderexAreaManager getAreaManager() throws Exception {
        return ElderexSDK.requireSharedInstance().getBeaconManager();
    }

    /**
     * Rejects a beacon farther than the rule's maximum proximity; a beacon of unknown proximity
     * is not known to be near enough.
     */
    @Override
    protected boolean matchesEvent(ElderexRule rule, ElderexEvent event) {
        ElderexRule.Antecedant antecedant = rule.antecedant();
        if (antecedant.hasNoMaximumProximity() || !(event instanceof ElderexBeaconRegionEvent)) {
            return true;
        }
        int proximity = ((ElderexBeaconRegionEvent) event).beacon().proximity();
        return proximity != ElderexRule.Antecedant.PROXIMITY_ANY && proximity <= antecedant.maximumProximity();
    }
}
