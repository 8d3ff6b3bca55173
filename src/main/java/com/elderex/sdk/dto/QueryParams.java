package com.elderex.sdk.dto;

/**
 * The position and radius (km) that a server answer covers.
 */
public class QueryParams {
    public Double lat;
    public Double lng;
    public Double radius;
}
