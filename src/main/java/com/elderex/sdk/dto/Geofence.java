package com.elderex.sdk.dto;

/**
 * A circular area: centre and radius in metres.
 */
public class Geofence extends Area {
    public double lat;
    public double lng;
    public double radius;
}
