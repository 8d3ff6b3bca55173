package com.elderex.sdk.dto;

/**
 * An iBeacon region: a proximity UUID, and optionally a major and a minor.
 */
public class BeaconRegion extends Area {
    public String proximity_uuid;
    public Integer major;
    public Integer minor;
}
