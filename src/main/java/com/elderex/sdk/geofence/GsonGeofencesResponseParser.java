/*
 * Turns the geofences JSON answer into a GeofencesResponse through ResponseParser's fromJson
 * helper.
 */
package com.elderex.sdk.geofence;

import com.elderex.sdk.dto.GeofencesResponse;

import unnamed.JsonParseException;
import unnamed.ResponseParser;

/**
 * Parses the geofences answer with Gson.
 */
public class GsonGeofencesResponseParser implements ResponseParser<GeofencesResponse> {

    /**
     * Holds no state, so one instance can serve every parse.
     */
    @Override
    public GeofencesResponse parse(String json) throws JsonParseException {
        return ResponseParser.fromJson(json, GeofencesResponse.class);
    }
}
