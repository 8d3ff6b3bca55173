/*
 * Ties an entry or exit event to its geofence, with no extra data.
 */
package com.elderex.sdk;

/**
 * An event of a geofence.
 */
public class ElderexGeofenceEvent extends ElderexEvent {

    public ElderexGeofenceEvent(int eventKind, ElderexGeofence geofence, ElderexNotification notification) {
        super(eventKind, geofence, notification);
    }
}
