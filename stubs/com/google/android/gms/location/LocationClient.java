/*
 * Stand-in for Google Play services (com.google.android.gms), which cannot be had here: only the
 * members the SDK calls, written from its calls.
 *
 * Connecting reports onConnected (or onConnectionFailed when the Google Play services package is
 * not installed) later, on the main looper. Location updates are handed on to Android's
 * LocationManager. Geofences are kept by request id and their status reported to the listener;
 * watching them is Play services' own work, which this stand-in does not do.
 *
 * A geofence transition intent carries these extras, which the static readers take:
 *   EXTRA_TRANSITION     int, Geofence.GEOFENCE_TRANSITION_ENTER or _EXIT
 *   EXTRA_GEOFENCE_LIST  String[], the request ids of the triggering geofences
 *   EXTRA_ERROR_CODE     int, a LocationStatusCodes error; present only on an error
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Client of Google Play services' location and geofencing.
 */
public class LocationClient implements GooglePlayServicesClient {

    public static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    public static final String EXTRA_GEOFENCE_LIST = "com.google.android.location.intent.extra.geofence_list";
    public static final String EXTRA_ERROR_CODE = "gms_error_code";

    /** At most this many geofences are kept */
    static final int MAX_GEOFENCES = 100;

    /** Result of an add request. */
    public interface OnAddGeofencesResultListener {
        void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
    }

    /** Result of a remove request. */
    public interface OnRemoveGeofencesResultListener {
        void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds);

        void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent);
    }

    private final Context mContext;
    private final ConnectionCallbacks mCallbacks;
    private final OnConnectionFailedListener mFailedListener;
    private final LocationManager mLocationManager;
    private final Map<LocationListener, android.location.LocationListener> mListeners =
            new HashMap<LocationListener, android.location.LocationListener>();
    private final Map<String, Geofence> mGeofences = new LinkedHashMap<String, Geofence>();
    private volatile boolean mConnected;

    public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        mContext = context;
        mCallbacks = callbacks;
        mFailedListener = failedListener;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Connects; the outcome is reported later on the main looper. */
    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
                if (status == ConnectionResult.SUCCESS) {
                    mConnected = true;
                    mCallbacks.onConnected(null);
                } else {
                    mFailedListener.onConnectionFailed(new ConnectionResult(status));
                }
            }
        });
    }

    /** Disconnects and ends the location updates. */
    public synchronized void disconnect() {
        mConnected = false;
        for (android.location.LocationListener listener : mListeners.values()) {
            mLocationManager.removeUpdates(listener);
        }
        mListeners.clear();
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * @return the newest last known location of the GPS and network providers, or null
     */
    public Location getLastLocation() {
        Location best = null;
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            Location location = mLocationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    /**
     * Hands the request on to LocationManager: GPS for high accuracy, the network otherwise.
     */
    public synchronized void requestLocationUpdates(LocationRequest request, final LocationListener listener, Looper looper) {
        android.location.LocationListener androidListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        String provider = request.mPriority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        mLocationManager.requestLocationUpdates(provider, 0L, request.mSmallestDisplacement, androidListener, looper);
        mListeners.put(listener, androidListener);
    }

    public synchronized void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener androidListener = mListeners.remove(listener);
        if (androidListener != null) {
            mLocationManager.removeUpdates(androidListener);
        }
    }

    /**
     * Keeps the geofences, unless there would be more than MAX_GEOFENCES.
     */
    public synchronized void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent, OnAddGeofencesResultListener listener) {
        List<String> ids = new ArrayList<String>();
        Map<String, Geofence> added = new LinkedHashMap<String, Geofence>(mGeofences);
        for (Geofence geofence : geofences) {
            ids.add(geofence.getRequestId());
            added.put(geofence.getRequestId(), geofence);
        }
        int status = LocationStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES;
        if (added.size() <= MAX_GEOFENCES) {
            mGeofences.putAll(added);
            status = LocationStatusCodes.SUCCESS;
        }
        listener.onAddGeofencesResult(status, ids.toArray(new String[0]));
    }

    public synchronized void removeGeofences(List<String> geofenceRequestIds, OnRemoveGeofencesResultListener listener) {
        mGeofences.keySet().removeAll(geofenceRequestIds);
        listener.onRemoveGeofencesByRequestIdsResult(LocationStatusCodes.SUCCESS, geofenceRequestIds.toArray(new String[0]));
    }

    public static boolean hasError(Intent intent) {
        return intent.hasExtra(EXTRA_ERROR_CODE);
    }

    public static int getErrorCode(Intent intent) {
        return intent.getIntExtra(EXTRA_ERROR_CODE, -1);
    }

    public static int getGeofenceTransition(Intent intent) {
        return intent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    /**
     * @return the triggering geofences, known by their request ids
     */
    public static List<Geofence> getTriggeringGeofences(Intent intent) {
        List<Geofence> geofences = new ArrayList<Geofence>();
        String[] ids = intent.getStringArrayExtra(EXTRA_GEOFENCE_LIST);
        for (String id : ids == null ? new String[0] : ids) {
            geofences.add(new Geofence.Builder().setRequestId(id).build());
        }
        return geofences;
    }
}
