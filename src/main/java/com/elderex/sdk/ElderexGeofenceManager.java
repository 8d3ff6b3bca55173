/*
 * Monitors geofences through the Google Play services LocationClient, on top of the
 * ElderexAreaManager base class. startFetching builds the client and starts connecting; once
 * connected, startLocationUpdates feeds each position into updatePosition, and reloadAreas
 * registers every stored geofence plus an exit-only outer fence with request id "0", all pointing
 * at ElderexService. Transition intents come back through processGeofenceTransition, which maps
 * request ids to stored geofences, marks them active or inactive, schedules their rules, and
 * refreshes the fetcher when the outer fence is left. GeofenceResponseHandler saves fetched
 * geofences and query metadata to the database, and reloadAreas later reads that metadata back.
 * The registrationInProgress flag is set under the instance lock and cleared by result callbacks,
 * so register and unregister requests do not overlap.
 */
package com.elderex.sdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationStatusCodes;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.elderex.sdk.area.Metadata;
import com.elderex.sdk.dao.DbHelper;
import com.elderex.sdk.dto.GeofencesResponse;
import com.elderex.sdk.geofence.GsonGeofencesResponseParser;
import com.elderex.sdk.log.CollectLogData;
import com.elderex.sdk.log.LogItem;
import com.elderex.sdk.service.ElderexService;

import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

import unnamed.RegionRequestFactory;
import unnamed.FetchRequest;
import unnamed.JsonParseException;
import unnamed.ResponseParser;
import unnamed.ServerEventType;
import unnamed.RegionKind;
import unnamed.TransitionType;
import unnamed.LogCategory;
import unnamed.Log;
import unnamed.BeaconScanCallback;
import unnamed.JsonRequestCallback;

public class ElderexGeofenceManager extends ElderexAreaManager {
    /**
     * Created lazily in startLocationUpdates with high accuracy and a 10 meter smallest
     * displacement, then reused across reconnects.
     */
    private LocationRequest locationRequest = null;

    /**
     * Built in startFetching and set back to null by stopLocationUpdates; most users check it for
     * null and isConnected, while startLocationUpdates relies on running from the onConnected
     * callback.
     */
    private LocationClient locationClient = null;

    /**
     * Created once and kept, so stopLocationUpdates can unregister the same listener instance that
     * was registered.
     */
    private LocationListener locationListener;

    /**
     * True while a connect, register or unregister request is outstanding. startFetching,
     * reloadAreas and unregisterAllRegions test and set it under the instance lock and return
     * early if it is already set. reportGeofenceError, startLocationUpdates and
     * stopLocationUpdates clear it.
     */
    private boolean registrationInProgress = false;


    /**
     * Expiry of the stored geofence set, reloaded from metadata in reloadAreas; the epoch default
     * makes shouldMonitor return true until the first load.
     */
    private Date validUntil = new Date(0);

    /**
     * Radius in meters of the stored query area; shouldMonitor asks for a new fetch once the
     * device is half this distance from queryCenter.
     */
    private double radiusMeters = 100000; // 100km

    /**
     * Center of the stored geofences' query. Runs while locationClient is still null, so this
     * first takes the base class location.
     */
    private Location queryCenter = lastKnownLocation();

    /**
     * Request ids of the stored geofences from the latest reloadAreas; cleared when geofences are
     * removed or when a geofence call reports failure.
     */
    private HashSet<String> registeredIds = new HashSet<String>();

    /**
     * Last status code from isGooglePlayServicesAvailable, kept so start can build an error text
     * after playServicesAvailable returns false.
     */
    private int playServicesStatus = 0;

    /**
     * Reads all geofences from the database on each call and releases the ORMLite helper in
     * finally; on SQLException it reports the error and returns an empty list.
     */
    public List<ElderexGeofence> geofences() {
        try {
            DbHelper databaseHelper = OpenHelperManager.getHelper(context, DbHelper.class);
            try {
                return databaseHelper.getGeofenceDao().queryForAll();
            } finally {
                OpenHelperManager.releaseHelper();
            }
        } catch (SQLException e) {
            BeaconScanCallback.reportException(e, context);
            e.printStackTrace();
            return new ArrayList<ElderexGeofence>();
        }
    }

    /**
     * Acts only when not already monitoring, and starts the base class only when Play services
     * report success; otherwise it returns an Error built from the Play services status text.
     * monitoring becomes true exactly when no error was produced, and a repeat call while
     * monitoring returns null.
     */
    @Override
    public Error start(Context context) {
        Error error = null;
        if (!isMonitoring()) {
            if (playServicesAvailable()) {
                error = super.start(context);
            } else {
                error = new Error(GooglePlayServicesUtil.getErrorString(playServicesStatus));
                Log.error("ElderexGeofenceManager", String.format("%s monitoring not started for error %s",displayName(), error));
            }
            monitoring = (error == null);
        }
        return error;
    }

    /*********************************************************************
     * Override ElderexAreaManager methods
     *********************************************************************/

    @Override
    public List<ElderexArea> areas() {
        // Copies the database geofences into a list of the base type; each call reads the database
        // again through geofences().
        List<ElderexGeofence> geofences = geofences();
        List<ElderexArea> areas = new ArrayList<ElderexArea>(geofences);
        return areas;
    }

    /**
     * Matches by id against the stored geofences rather than by object identity, so a separately
     * loaded copy counts as monitored; areas of other types never do.
     */
    @Override
    public boolean areaIsMonitored(ElderexArea area) {
        if (!(area instanceof  ElderexGeofence)) {
            return false;
        }
        for (ElderexGeofence geofence : geofences()) {
            if (geofence.id().equals(area.id())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Areas of other types are reported inactive whatever the base class holds.
     */
    @Override
    public boolean areaIsActive(ElderexArea area) {
        if (!(area instanceof  ElderexGeofence)) {
            return false;
        }
        return super.areaIsActive(area);
    }

    /**
     * The "G" prefix also keys the metadata that GeofenceResponseHandler writes and reloadAreas
     * reads, so both sides depend on this value.
     */
    @Override
    public final String preferencePrefix() {
        return "G";
    }

    @Override
    protected final String displayName() {
        return "uGeofence";
    }

    /**
     * Ignores other area types; for a geofence the base class records it first, then
     * onGeofenceEntered runs the entry handling and queues the log item.
     */
    @Override
    protected final void addActiveArea(ElderexArea area) {
        if (!(area instanceof  ElderexGeofence)) {
            return;
        }
        super.addActiveArea(area);
        onGeofenceEntered((ElderexGeofence) area);
    }

    /**
     * Mirror of addActiveArea for exits: the base class removes the area before onGeofenceExited
     * runs.
     */
    @Override
    protected final void removeActiveArea(ElderexArea area) {
        if (!(area instanceof  ElderexGeofence)) {
            return;
        }
        super.removeActiveArea(area);
        onGeofenceExited((ElderexGeofence) area);
    }

    /**
     * Passes the position to the base class first, then notifies the fetcher of the update when
     * one exists.
     */
    @Override
    public final void updatePosition(Location location) {
        super.updatePosition(location);
        if (fetcher != null)
            fetcher.positionUpdated();
    }

    public ElderexGeofenceManager(Context context, ElderexSDK sdk) {
        super(context, sdk);
    }

    @Override
    public final String apiPath() {
        return "/u_geofences.json?";
    }

    /**
     * Any exception from the base class is logged with its stack trace instead of propagating to
     * the caller.
     */
    @Override
    public final void positionChanged(Location location) {
        try {
            super.positionChanged(location);
        } catch (Exception e) {
            Log.error("ElderexGeofenceManager", String.format("Caught exception %s in %s.positionChanged(%s)", e, null, location));
            Log.error("ElderexGeofenceManager", Log.stackTrace(e));
        }
    }

    /**
     * Queues a notify_server log item before delegating; any exception is logged and turned into a
     * false result.
     */
    @Override
    public final boolean notifyServer(URL url) {
        boolean result;
        try {
            LogItem log = new LogItem(LogCategory.action, ServerEventType.notify_server, ElderexSDK.getUdid(context));
            CollectLogData.add(log);
            result = super.notifyServer(url);
        } catch (Exception e) {
            Log.error("ElderexGeofenceManager", String.format("Caught exception %s in %s.notifyServer(%s)", e, null, url));
            Log.error("ElderexGeofenceManager", Log.stackTrace(e));
            result = false;
        }
        return result;
    }

    /**
     * Base entry handling runs before the on_entry log item is queued, so an exception there also
     * skips the log item; both paths are caught and logged.
     */
    private void onGeofenceEntered(ElderexGeofence elderexGeofence) {
        try {
            LogItem log;
            super.onAreaEntered(elderexGeofence);
            log = new LogItem(LogCategory.action, TransitionType.on_entry, RegionKind.geofence, elderexGeofence.id(), ElderexSDK.getUdid(context));
            CollectLogData.add(log);
        } catch (Exception e) {
            Log.error("ElderexGeofenceManager", String.format("Caught exception %s in %s.areaEntered(%s)", e, null, elderexGeofence));
            Log.error("ElderexGeofenceManager", Log.stackTrace(e));
        }

    }

    /**
     * Same order as entry: an exception in base exit handling skips the on_exit log item.
     */
    private void onGeofenceExited(ElderexGeofence elderexGeofence) {
        try {
            LogItem log;
            super.onAreaExited(elderexGeofence);
            log = new LogItem(LogCategory.action, TransitionType.on_exit, RegionKind.geofence, elderexGeofence.id(), ElderexSDK.getUdid(context));
            CollectLogData.add(log);
        } catch (Exception e) {
            Log.error("ElderexGeofenceManager", String.format("Caught exception %s in %s.areaExited(%s)", e, null, elderexGeofence));
            Log.error("ElderexGeofenceManager", Log.stackTrace(e));
        }
    }

    /**
     * Action string returned for starting geofence monitoring; stopAction supplies the matching
     * stop action.
     */
    @Override
    protected final String startAction() {
        return "com.elderex.sdk.service.ElderexService.action.START_MONITORING_GEOFENCES";
    }

    @Override
    protected final String stopAction() {
        return "com.elderex.sdk.service.ElderexService.action.STOP_MONITORING_GEOFENCES";
    }

    /**
     * Verify that Google Play services is available before making a request.
     *
     * @return true if Google Play services is available, otherwise false
     */
    private boolean playServicesAvailable() {

        // Check that Google Play services is available
        playServicesStatus =  GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // If Google Play services is available
        if (playServicesStatus == ConnectionResult.SUCCESS) {
            return true;
        } else {
            // Logs the numeric status and its text; the status code stays in playServicesStatus
            // for start to use.
            Log.warn("ElderexGeofenceManager", "GooglePlayServices are not available: %s", playServicesStatus, GooglePlayServicesUtil.getErrorString(playServicesStatus));
            return false;
        }
    }

    /**
     * Prefers the connected client's last location and falls back to the base class otherwise,
     * which is the path taken while locationClient is still null.
     */
    @Override
    public final Location lastKnownLocation()
    {
        if (locationClient != null && locationClient.isConnected()) {
            return locationClient.getLastLocation();
        } else {
            return super.lastKnownLocation();
        }
    }

    /**
     * Runs from onConnected: it clears the flag that startFetching set, pushes the last known
     * location, then registers the listener on the calling thread's looper. A SecurityException,
     * such as one caused by a missing location permission, is reported rather than thrown.
     */
    public final void startLocationUpdates() {
        registrationInProgress = false;
        try {
            updatePosition(lastKnownLocation());
            // Lazy creation under the lock keeps a single request and a single listener across
            // repeated connects.
            synchronized (this) {
                if (locationRequest == null) {
                    locationRequest = LocationRequest.create();
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    locationRequest.setSmallestDisplacement(10); // meters
                }
            }

            synchronized (this) {
                if (locationListener == null) {
                    locationListener = new LocationListener() {
                        @Override
                        public final void onLocationChanged(Location location) {
                            updatePosition(location);
                        }
                    };
                }
            }
            // Each fix delivered to the listener goes through updatePosition, reaching both the
            // base class and the fetcher.
            locationClient.requestLocationUpdates(locationRequest, locationListener, Looper.myLooper());
        } catch (SecurityException e) {
            BeaconScanCallback.reportException(e, context);
        }
    }

    /**
     * Called on disconnect, on connection failure and from stopFetching. It removes the listener
     * only while the client is still connected, then drops the client so the next startFetching
     * builds a new one.
     */
    public final void stopLocationUpdates() {
        if (locationClient == null) {
            return;
        }
        synchronized (this) {
            if (locationListener != null) {
                if (locationClient.isConnected()) {
                    locationClient.removeLocationUpdates(locationListener);
                }
            }
            registrationInProgress = false;
            locationClient = null;
        }
    }

    /**
     * Builds the client if needed, checks Play services, claims registrationInProgress, then
     * starts connecting. connect() completes asynchronously, and onConnected later runs
     * startLocationUpdates, which clears the flag again. If the flag is already set, another
     * connect is pending and the call only logs.
     */
    @Override
    public final void startFetching() {
        super.startFetching();
        synchronized (this) {
            if (locationClient == null) {
                locationClient = new LocationClient(context, new GooglePlayServicesClient.ConnectionCallbacks() {
                    @Override
                    public final void onConnected(Bundle bundle) {
                        startLocationUpdates();
                    }

                    @Override
                    public final void onDisconnected() {
                        stopLocationUpdates();
                    }
                }, new GooglePlayServicesClient.OnConnectionFailedListener() {
                    @Override
                    public final void onConnectionFailed(ConnectionResult connectionResult) {
                        stopLocationUpdates();
                        Log.error("ElderexGeofenceManager", "Failed to connect to Location Manager %s", connectionResult);

                    }
                });
                // A newly built client starts with no request outstanding.
                registrationInProgress = false;
            }
        }
        // Without Play services the client stays built but unconnected, and a short toast tells
        // the user.
        if (!playServicesAvailable()) {
            // GooglePlayServices are not available. Nothing to do.
            Toast.makeText(context, "uGeofence service is not available.", Toast.LENGTH_SHORT).show();
            Log.warn("ElderexGeofenceManager", "uGeofence service is not available -- Could not connect to GooglePlayServices.");
            return;
        }

        // The test and the set happen in one synchronized block, so two concurrent calls cannot
        // both pass and connect twice.
        boolean alreadyRegistrationInProgress = false;
        synchronized (this) {
            if (registrationInProgress) {
                /*
                 * A request is already in progress. The code needs to just wait.
                 */
                alreadyRegistrationInProgress = true;
            } else {
                registrationInProgress = true;
            }
        }
        if (alreadyRegistrationInProgress) {
            Log.info("ElderexGeofenceManager", "Connection to Location Client already in progress.");
            return;
        }
        // Forgets ids from any earlier session before connecting.
        registeredIds.clear();
        locationClient.connect();
        reloadAreas();

        sdk.putPreferenceInt("com.elderex.sdk.PERFERENCE_LAST_SCAN_TYPE", 2);
        Toast.makeText(context, "uGeofence service activated.", Toast.LENGTH_SHORT).show();
        Log.info("ElderexGeofenceManager", "uGeofence service activated -- Connection to Location Client started.");
    }


    /**
     * unregisterAllRegions has to run before disconnect because it only works on a connected
     * client; the base class stop runs in every case.
     */
    @Override
    public final  void stopFetching() {
        if (locationClient != null && locationClient.isConnected()) {
            unregisterAllRegions();
            locationClient.disconnect();
            stopLocationUpdates();
            Toast.makeText(context, "uGeofence service shut down.", Toast.LENGTH_SHORT).show();
            Log.info("ElderexGeofenceManager", "uGeofence service shut down.");
        }
        super.stopFetching();
    }

    /**
     * Removes every stored geofence id plus the outer fence id "0", and the removal callback
     * reportGeofenceError releases registrationInProgress. If a request is already in progress, or
     * the client is not connected, nothing is removed.
     */
    private void unregisterAllRegions() {
        if (!playServicesAvailable()) {
            Log.warn("ElderexGeofenceManager", "(unregisterAllRegions google service is not available)");
        } else if (locationClient != null && locationClient.isConnected()) {
            synchronized (this) {
                if (registrationInProgress) {
                    Log.warn("ElderexGeofenceManager", "(unregisterAllRegions request in progress)");
                    return;
                }
                registrationInProgress = true;
            }
            List<ElderexGeofence> geofencesToRemove = dbHelper.getAllGeofences();
            List<String> ids = new ArrayList<String>();
            for (ElderexGeofence geofence : geofencesToRemove) {
                ids.add(geofence.id());
            }
            // The outer fence is built in reloadAreas rather than taken from the stored list, so
            // its id is added explicitly.
            ids.add("0");
            removeGeofencesById(ids);
            registeredIds.clear();
        } else {
            Log.error("ElderexGeofenceManager", "(unregisterAllRegions location client is not connected.)");
        }
    }

    /**
     * Map geofence error codes to string messages.
     */
    private static String statusMessage(int status) {
        // Unknown codes fall back to a formatted message, so the result is never null.
        switch (status) {
            case LocationStatusCodes.SUCCESS:
                return "The operation was successful.";
            case LocationStatusCodes.ERROR:
                return "An unspecified error occurred; no more specific information is available.";
            case LocationStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return "Geofence service is not available now.";
            case LocationStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return "The application has registered more than 100 geofences.";
            case LocationStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "The application has provided more than 5 different PendingIntents to the addGeofences(List, PendingIntent, OnAddGeofencesResultListener) call.";
            default:
                return String.format("Unknown geofence status code %d", status);
        }
    }

    /**
     * Empty lists are skipped. The result arrives in the by-request-ids callback, which goes
     * through reportGeofenceError and so clears registrationInProgress. The pending-intent
     * callback has an empty body.
     */
    private void removeGeofencesById(List<String> ids) {
        if (ids.isEmpty()) return;
        locationClient.removeGeofences(ids, new LocationClient.OnRemoveGeofencesResultListener() {
            @Override
            public final void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds) {
                reportGeofenceError("removing geofences", statusCode);
            }

            @Override
            public final void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent) {
            }
        });
    }

    /**
     * Shared result handler for add and remove calls: on any non-success code it forgets
     * registeredIds and logs the message with a stack dump. The in-progress flag is cleared in
     * every case so later registrations can proceed. The context parameter is a text label and
     * shadows the Android context field.
     */
    public final void reportGeofenceError(String context, int statusCode) {
        if (statusCode != LocationStatusCodes.SUCCESS) {
            registeredIds.clear();
            Log.error("ElderexGeofenceManager", "While %s: %s", context, statusMessage(statusCode));
            Thread.dumpStack();
        }
        registrationInProgress = false;
    }

    /**
     * Handles the PendingIntent fired by Play services: error intents and transition types other
     * than enter or exit are logged and dropped. Request ids of the triggering fences are mapped
     * back to stored geofences.
     */
    public final void processGeofenceTransition(Intent intent) {
        Log.info("ElderexGeofenceManager", "(processGeofenceTransition (intent %s))", intent);
        if (LocationClient.hasError(intent)) {
            int errorCode = LocationClient.getErrorCode(intent);
            Log.error("ElderexGeofenceManager", "Location Services error: %s ", statusMessage(errorCode));
            return;
        }
        int transitionType = LocationClient.getGeofenceTransition(intent);
        if (transitionType != Geofence.GEOFENCE_TRANSITION_ENTER &&
                transitionType != Geofence.GEOFENCE_TRANSITION_EXIT) {
            Log.error("ElderexGeofenceManager", "Geofence transition error: got unexpected transition type %d", transitionType);
            return;
        }

        List<Geofence> triggeringGeofences = LocationClient.getTriggeringGeofences(intent);
        List<String> triggering = new ArrayList<String>(triggeringGeofences.size());
        for (Geofence triggeringGeofence : triggeringGeofences) {
            triggering.add(triggeringGeofence.getRequestId());
        }
        // Enter is passed as 1 and exit as 2, which dispatchTransition's switch compares against
        // the library's enter and exit constants.
        dispatchTransition((transitionType == Geofence.GEOFENCE_TRANSITION_ENTER ? 1 : 2),
                dbHelper.getGeofencesById(triggering));

        // Leaving the outer fence, for example after moving more than 100000 m from where
        // reloadAreas centred it, asks the fetcher to refresh.
        if (transitionType == Geofence.GEOFENCE_TRANSITION_EXIT && triggering.contains("0") && fetcher != null) {
            fetcher.refresh();
        }

    }

    /**
     * Updates the position first, then for each geofence changes its active state and schedules
     * one event per rule. Each event carries a notification built from the rule action's payload
     * and URL templates. Any other transition value leaves active state unchanged but still
     * schedules the rules.
     */
    private void dispatchTransition(int transitionType, List<ElderexGeofence> geofences) {
        updatePosition(lastKnownLocation());
        for (ElderexGeofence geofence : geofences) {
            switch (transitionType) {
                case Geofence.GEOFENCE_TRANSITION_ENTER:
                    addActiveArea(geofence);
                    break;
                case Geofence.GEOFENCE_TRANSITION_EXIT:
                    removeActiveArea(geofence);
                    break;
            }
            for (ElderexRule rule : geofence.rules()) {
                ElderexRule.Action action = rule.action();
                JSONObject payload = action.getPayload();
                String pageUrl = action.webPageUrlTemplate();
                String passbookUrl = action.passbookUrlTemplate();
                ElderexNotification notification = new ElderexNotification(payload, pageUrl, passbookUrl);
                ElderexGeofenceEvent event = new ElderexGeofenceEvent(transitionType, geofence, notification);
                geofence.scheduleRule(rule, event);
            }
        }
    }

    private FetchRequest fetchRequest;

    /**
     * Built once on first use and cached; the GeofenceResponseHandler it wraps saves fetched
     * geofences to the database.
     */
    @Override
    protected final FetchRequest fetchParams() {
        if (fetchRequest != null) {
            return fetchRequest;
        }
        fetchRequest = new FetchRequest(this, new RegionRequestFactory(context, this, new GeofenceResponseHandler(context)), "Geofence");
        return fetchRequest;
    }

    @Override
    public final boolean shouldMonitor(boolean nullBundle) {

        // True when there is no bundle, the stored set has expired, no query center is known, or
        // the device is not closer than half the radius to the center. Example: with radius 100000
        // m and validUntil in the future, a device 60000 m from the center gets true and one 40000
        // m away gets false.
        if ((nullBundle || (new Date().after(validUntil) || queryCenter == null || !(queryCenter.distanceTo(currentPosition()) < (radiusMeters / 2))))) {
            // last update is too old or we're getting too close to the edge
           return true;
        }
        return false;
    }

    /**
     * Requires Play services, a connected client and no request in progress. It then removes the
     * old outer fence, records the stored ids, and registers each convertible geofence plus a new
     * outer fence. Finally it loads expiry, radius and query center from the metadata saved under
     * this manager's prefix.
     */
    @Override
    public final void reloadAreas() {
        if (!playServicesAvailable()) {
            Log.warn("ElderexGeofenceManager", "(registerRegions google service is not available)");
            return;
        }

        if (locationClient == null || !locationClient.isConnected()) {
            Log.error("ElderexGeofenceManager", "(registerRegions location client is not connected.)");
            return;
        }

        synchronized (this) {
            if (registrationInProgress) {
                // Stop multiple register operations from occurring at once (!).
                Log.warn("ElderexGeofenceManager", "(registerRegions request in progress)");
                return;
            }
            registrationInProgress = true;
        }

        List<ElderexGeofence> geofencesToRegister = dbHelper.getAllGeofences();

        // remove the outer geofence before registering again
        List<String> ids = new ArrayList<String>();
        ids.add("0");
        removeGeofencesById(ids);
        registeredIds.clear();

        // One extra slot is reserved for the outer fence.
        List<Geofence> addingRequests = new ArrayList<Geofence>(geofencesToRegister.size() + 1);
        // Ids are recorded for every stored geofence, including those whose toGeofence returns
        // null and are left out of the request.
        for (ElderexGeofence region : geofencesToRegister) {
            registeredIds.add(region.id());
        }

        for (ElderexGeofence region : geofencesToRegister) {
            Geofence converted = region.toGeofence();
            if (converted!=null)
            {
                addingRequests.add(converted);
            }


        }
        Location location = currentPosition();
        // outer geofence around the current position, reported on exit
        Geofence.Builder builder = new Geofence.Builder();
        builder.setRequestId("0");
        // A 100000 m circle around the current position; it is exit-only, so it fires once the
        // device leaves that circle.
        builder.setCircularRegion(location.getLatitude(), location.getLongitude(), 100000.0F);
        builder.setExpirationDuration(location.getTime());  // it's already in milliseconds
        builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT);
        addingRequests.add(builder.build());

        if (!addingRequests.isEmpty()) {
            // FLAG_UPDATE_CURRENT reuses one service PendingIntent for every call, and the add
            // result passes through reportGeofenceError.
            locationClient.addGeofences(addingRequests, PendingIntent.getService(context, 0, (new Intent(context, ElderexService.class)).setAction("com.elderex.sdk.service.ElderexService.action.GEOFENCE_TRANSITION"), PendingIntent.FLAG_UPDATE_CURRENT), new LocationClient.OnAddGeofencesResultListener() {
                @Override
                public final void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds) {
                    reportGeofenceError("adding geofences", statusCode);
                }
            });
        }
        // The metadata written by GeofenceResponseHandler drives the next shouldMonitor check.
        Metadata metadata = dbHelper.getMetadata(preferencePrefix());
        validUntil = metadata.getValidUntil();
        radiusMeters = metadata.getRadius();
        queryCenter = new Location("fused");
        queryCenter.setLatitude(metadata.getLatitude());
        queryCenter.setLongitude(metadata.getLongitude());
    }


    /**
     * Turns a fetched JSON response into ElderexGeofence objects and a Metadata record, then saves
     * both in one saveGeofences call. Parse, database access and save errors are each logged and
     * rethrown.
     */
    static final class GeofenceResponseHandler implements JsonRequestCallback {
        private ResponseParser<GeofencesResponse> parser = new GsonGeofencesResponseParser();
        private Context context;

        public GeofenceResponseHandler(Context context) {
            this.context = context;
        }

        @Override
        public final void onResponse(JSONObject response)  throws Exception
        {
            Log.info("ElderexGeofenceManager", "Elderex geofence response received");
            GeofencesResponse geofencesResponse = null;
            ArrayList<ElderexGeofence> converted;
            Metadata metadata;
            try {
                geofencesResponse = parser.parse(response.toString());
                // Reaches the manager through the shared SDK instance to read its prefix and, when
                // needed, its current position.
                ElderexSDK sdk = ElderexSDK.requireSharedInstance();
                ElderexGeofenceManager manager = sdk.getGeofenceManager();
                metadata = new Metadata(manager.preferencePrefix());
                // A missing expiry is replaced by a fixed far-future date, so time alone does not
                // trigger a refetch.
                if (geofencesResponse.valid_until == null)
                {
                    metadata.setValidUntil(new Date(3000,1,1,12,0,0));
                } else {
                    metadata.setValidUntil(geofencesResponse.valid_until);
                }
                // If either coordinate is missing, both come from the manager's current position,
                // read once so that latitude and longitude belong to the same fix.
                if (geofencesResponse.query_params.lat == null || geofencesResponse.query_params.lng == null) {
                    Location location = manager.currentPosition(); //only call once
                    metadata.setLatitude(location.getLatitude());
                    metadata.setLongitude(location.getLongitude());
                } else {
                    metadata.setLatitude(geofencesResponse.query_params.lat);
                    metadata.setLongitude(geofencesResponse.query_params.lng);
                }
                // The server radius is multiplied by 1000 to match the meters used in
                // shouldMonitor, so 50 becomes 50000; a missing radius defaults to 100000.
                if (geofencesResponse.query_params.radius == null) {
                    metadata.setRadius(100000.0);
                } else {
                    metadata.setRadius(geofencesResponse.query_params.radius * 1000);
                }
                // A null geofence list yields an empty list, which is still saved together with
                // the metadata.
                converted = new ArrayList<ElderexGeofence>(
                        geofencesResponse.u_geofences == null ? 0 : geofencesResponse.u_geofences.size());
                if (geofencesResponse.u_geofences != null) {
                    for (com.elderex.sdk.dto.Geofence dto : geofencesResponse.u_geofences) {
                        converted.add(new ElderexGeofence(dto));
                    }
                }
            } catch (JsonParseException ex) {
                Log.error("ElderexGeofenceManager",
                        "Error when parsing geofences, we don't save any geofence (response %s) (exception %s)",geofencesResponse, ex );
                throw ex;
            }
            DbHelper databaseHelper;
            try {
                databaseHelper = OpenHelperManager.getHelper(context, DbHelper.class);
            } catch (Exception ex) {
                Log.error("ElderexGeofenceManager", "Error cannot get access to the database to save the received geofences. (exception %s)", ex);
                throw ex;
            }
            // The helper is released in finally whether or not the save succeeds.
            try {
                databaseHelper.saveGeofences(converted, metadata);
            } catch (Exception ex) {
                Log.error("ElderexGeofenceManager", "Got error while saving geofences (exception %s)", ex);
                throw ex;
            } finally {
                OpenHelperManager.releaseHelper();
            }

        }

        /**
         * Request failures are only logged, so this handler saves nothing.
         */
        @Override
        public final void onError(Exception e, String url)
        {
            Log.error("ElderexGeofenceManager", "Got error while requesting geofences (url %s) (exception %s)", url, e);
        }
    }

}
