package com.elderex.sdk.dto;

import java.util.Date;
import java.util.List;

/**
 * The server's beacon regions answer.
 */
public class BeaconsResponse {
    public Date valid_until;
    public QueryParams query_params;
    public List<BeaconRegion> u_beacons;
}
