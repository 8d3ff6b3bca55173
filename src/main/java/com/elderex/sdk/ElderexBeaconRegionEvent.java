package com.elderex.sdk;

/**
 * An event of a beacon region, with the beacon that caused it.
 */
public class ElderexBeaconRegionEvent extends ElderexEvent {

    private final ElderexBeacon mBeacon;

    public ElderexBeaconRegionEvent(int eventKind, ElderexBeaconRegion region, ElderexBeacon beacon, ElderexNotification notification) {
        super(eventKind, region, notification);
        mBeacon = beacon;
    }

    public ElderexBeacon beacon() {
        return mBeacon;
    }
}
