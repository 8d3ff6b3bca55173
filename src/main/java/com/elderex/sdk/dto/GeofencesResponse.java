/*
 * Gson target for the geofences answer: its validity, the query it covers, and the geofence list.
 */
package com.elderex.sdk.dto;

import java.util.Date;
import java.util.List;

/**
 * The server's geofences answer.
 */
public class GeofencesResponse {
    public Date valid_until;
    public QueryParams query_params;
    public List<Geofence> u_geofences;
}
