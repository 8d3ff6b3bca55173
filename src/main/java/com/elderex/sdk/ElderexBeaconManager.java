package com.elderex.sdk;

import android.content.Context;
import android.location.Location;
import android.os.RemoteException;
import android.text.format.Time;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.elderex.sdk.area.Metadata;
import com.elderex.sdk.dao.DbHelper;
import com.elderex.sdk.dto.BeaconRegion;
import com.elderex.sdk.dto.BeaconsResponse;
import com.elderex.sdk.log.CollectLogData;
import com.elderex.sdk.log.LogItem;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import unnamed.BeaconRegionStore;
import unnamed.BeaconScanCallback;
import unnamed.BeaconServiceClient;
import unnamed.BeaconSighting;
import unnamed.FetchRequest;
import unnamed.JsonParseException;
import unnamed.JsonRequestCallback;
import unnamed.JsonResponseParser;
import unnamed.Log;
import unnamed.LogCategory;
import unnamed.MonitoredRegion;
import unnamed.ProximityUuid;
import unnamed.RegionKind;
import unnamed.RegionRequestFactory;
import unnamed.ResponseParser;
import unnamed.ServerEventType;
import unnamed.TransitionType;

/**
 * Beacon specific implementation of the generic ElderexAreaManager base class
 */
public class ElderexBeaconManager extends ElderexAreaManager {

    @Override
    protected final String displayName() { return "uBeacon"; }
    @Override
    public final String preferencePrefix() { return "B"; }
    @Override
    public final String apiPath() { return "/u_beacons.json?"; }
    @Override
    protected final String startAction() { return "com.elderex.sdk.service.ElderexService.action.START_MONITORING_BEACONS"; }
    @Override
    protected final String stopAction() { return "com.elderex.sdk.service.ElderexService.action.STOP_MONITORING_BEACONS"; }

    /**
     * Stops the wipeout thread loop when it is set to true
     */
    public boolean stopWipeOut = false;

    /**
     * Proximity UUID filter: when set, only beacon regions with this proximity UUID
     * are registered with the scan service; when null, all regions are registered.
     */
    private String proximityUuidFilter;
    /**
     * A null argument clears the filter. The new value applies at the next registerRegions.
     */
    public void setProximityUUID(String fullUuid) {
        if (fullUuid == null) {
            proximityUuidFilter = null;
        } else {
            proximityUuidFilter = new ProximityUuid(fullUuid).toString();
        }
    }
    public String proximityUUID() {
        return proximityUuidFilter;
    }

    /**
     * Returns a (possibly empty) list of uBeacon regions
     */
    public List<ElderexBeaconRegion> beaconRegions() {
        return dbHelper.getAllBeaconRegions();
    }

    @Override
    public List<ElderexArea> areas() {
        return new ArrayList<ElderexArea>(beaconRegions());
    }

    @Override
    public boolean areaIsMonitored(ElderexArea area) {
        // Areas are matched by id, regardless of their type.
        String areaId = area.id();
        List<ElderexBeaconRegion> monitored = beaconRegions();
        Iterator<ElderexBeaconRegion> itr = monitored.iterator();
        while (itr.hasNext()) {
            if (areaId.equals(itr.next().id())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean areaIsActive(ElderexArea area) {
        // Only beacon regions can be active in this manager.
        if (!(area instanceof ElderexBeaconRegion)) { return false; }
        return super.areaIsActive(area);
    }

    @Override
    protected final void addActiveArea(ElderexArea someArea) {
        // Non-beacon areas are ignored.
        if (!(someArea instanceof ElderexBeaconRegion)) { return; }
        super.addActiveArea(someArea);
        ElderexBeaconRegion region = (ElderexBeaconRegion)someArea;

        // The area is already active before the callback runs. Exceptions here are logged, not
        // thrown, so scan processing continues with the remaining beacons.
        try {
            onAreaEntered(region);
            CollectLogData.add(new LogItem(LogCategory.action, TransitionType.on_entry, RegionKind.beacon, region.id(), region.getUdid()));
        } catch (Exception e) {
            Log.error("ElderexBeaconManager", String.format("Caught exception %s in %s.areaEntered(%s)", e, null, region));
            Log.error("ElderexBeaconManager", Log.stackTrace(e));
        }
    }

    @Override
    protected final void removeActiveArea(ElderexArea someArea) {
        // Non-beacon areas are ignored.
        if (!(someArea instanceof ElderexBeaconRegion)) { return; }
        super.removeActiveArea(someArea);
        ElderexBeaconRegion region = (ElderexBeaconRegion)someArea;

        try {
            super.onAreaExited(region);
            CollectLogData.add(new LogItem(LogCategory.action, TransitionType.on_exit, RegionKind.beacon, region.id(), ElderexSDK.getUdid(context)));
        } catch (Exception e) {
            Log.error("ElderexBeaconManager", String.format("Caught exception %s in %s.areaExited(%s)", e, null, region));
            Log.error("ElderexBeaconManager", Log.stackTrace(e));
        }
    }

    @Override
    public final void positionChanged(Location location) {
        try {
            super.positionChanged(location);
        } catch (Exception e) {
            Log.error("ElderexBeaconManager", String.format("Caught exception %s in %s.positionChanged(%s)", e, null, location));
            Log.error("ElderexBeaconManager", Log.stackTrace(e));
        }
    }

    @Override
    public final boolean notifyServer(URL notificationUrl) {
        // Any exception makes this return false. The log record is made before the server is
        // notified.
        try {
            CollectLogData.add(new LogItem(LogCategory.action, ServerEventType.notify_server, ElderexSDK.getUdid(context)));
            return super.notifyServer(notificationUrl);
        } catch (Exception e) {
            Log.error("ElderexBeaconManager", String.format("Caught exception %s in %s.notifyServer(%s)", e, null, notificationUrl));
            Log.error("ElderexBeaconManager", Log.stackTrace(e));
            return false;
        }
    }


    /*******************************************************************************************
     * BEACON SIGHTINGS
     *******************************************************************************************/

    /**
     * Construct a new ElderexBeaconManager instance
     */
    public ElderexBeaconManager(Context context, ElderexSDK sdk) {
        super(context, sdk);

        // The cache exists from construction, so sightings before startFetching still have a map.
        resetBeaconCache();
    }

    /**
     * Beacon regions currently registered with the beacon scan service.
     */
    private HashSet<MonitoredRegion> registeredRegions = new HashSet<MonitoredRegion>();

    /**
     * Cache of beacons seen since service start (or since the last
     * reset of the cache).
     */
    private Map<String, CachedBeacon> beaconCache;

    /**
     * One entry exists per proximity UUID/major/minor key. regionIds only grows while the entry
     * stays cached.
     */
    public final class CachedBeacon {
        /**
         * A beacon in the cache
         */
        public ElderexBeacon beacon;

        /**
         * Time at which the beacon was last seen
         */
        public Time lastSeen;

        /**
         * Ids of beacon regions that are associated with the beacon
         */
        public Set<String> regionIds;

        public CachedBeacon(ElderexBeacon beacon, Time lastSeen) {
            this.beacon = beacon;
            this.lastSeen = lastSeen;
            this.regionIds = new HashSet<String>();
        }
    }

    /**
     * Resets the beacon cache (typically on service start, or after a service restart)
     */
    private void resetBeaconCache() {
        beaconCache = new HashMap<String, ElderexBeaconManager.CachedBeacon>();
    }

    /**
     * Builds a key for beacon cache indexing from the given
     * beacon stats.
     * @param proximityUuid beacon's proximity uuid
     * @param major beacon's major
     * @param minor beacon's minor
     * @return the built key
     */
    private static String buildBeaconKey(String proximityUuid, Integer major, Integer minor) {
        // Null major or minor becomes an empty segment, so the key keeps its position. For
        // example, major 12 and minor null end in "/12/", while major null and minor 12 end in
        // "//12".
        return String.format("%s/%s/%s",
                proximityUuid,
                (major == null ? "" : major),
                (minor == null ? "" : minor));
    }

    /**
     * Save a beacon discovery or update in the cache
     * @param beaconFromScan newly discovered scan beacon
     * @param now scan timestamp
     * @return data of the beacon seen and cached
     */
    private CachedBeacon recordSighting(BeaconSighting beaconFromScan, Time now) {
        String key = buildBeaconKey(beaconFromScan.proximityUuid(),
                beaconFromScan.major(), beaconFromScan.minor());
        CachedBeacon result = null;

        // The wipe-out thread reads and removes entries while scans add and update them, so every
        // access to the map goes through this lock.
        synchronized (beaconCache) {
            result = beaconCache.get(key);
            /* proximity values 1..3 are kept, anything else maps to 0 */
            int proximity;
            switch (beaconFromScan.proximityType()) {
                case ElderexRule.Antecedant.PROXIMITY_IMMEDIATE:
                    proximity = ElderexRule.Antecedant.PROXIMITY_IMMEDIATE;
                    break;
                case ElderexRule.Antecedant.PROXIMITY_NEAR:
                    proximity = ElderexRule.Antecedant.PROXIMITY_NEAR;
                    break;
                case ElderexRule.Antecedant.PROXIMITY_FAR:
                    proximity = ElderexRule.Antecedant.PROXIMITY_FAR;
                    break;
                default:
                    proximity = ElderexRule.Antecedant.PROXIMITY_ANY;
                    break;
            }
            /*
             * can be fully initialized with scan data only if
             * no entry exists
             */
            if (result == null) {
                ElderexBeacon beacon = new ElderexBeacon(
                        beaconFromScan.proximityUuid(),
                        beaconFromScan.major(),
                        beaconFromScan.minor(),
                        beaconFromScan.distance(),
                        proximity);
                result = new CachedBeacon(beacon, now);
                beaconCache.put(key, result);
            }
            /*
             * already cached, update with scan data
             */
            else {
                // An existing entry keeps its ElderexBeacon instance and updates it in place.
                ElderexBeacon beacon = result.beacon;
                beacon.setDistance(beaconFromScan.distance());
                beacon.setProximity(proximity);
                // Refreshing lastSeen is what keeps this entry out of wipeOutStaleBeacons.
                result.lastSeen = now;
            }

        }

        return result;
    }

    /**
     * Tells whether a beacon region matches a beacon that is currently
     * in the beacon cache
     * @param region the query beacon region
     * @return true if the region's beacon was detected, false otherwise
     */
    private boolean isRegionSighted(ElderexBeaconRegion region) {
        synchronized (beaconCache) {
            Iterator<CachedBeacon> itr = beaconCache.values().iterator();
            while (itr.hasNext()) {
                CachedBeacon trace = itr.next();
                if (region.matchesBeacon(trace.beacon)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns a list of any uBeacon region that the given beacon
     * corresponds to.
     * @param beacon the queried beacon
     * @return a possibly empty list of uBeacon regions that `beacon`
     * corresponds to
     */
    private List<ElderexBeaconRegion> regionsForBeacon(ElderexBeacon beacon) {
        return dbHelper.getBeaconRegionsMatching(
                beacon.proximityUUID(),
                beacon.major(), beacon.minor());
    }
    /**
     * Fires an event for the intersection between the queried beacon
     * and the uBeacon region for all registered rules
     * @param eventType event type (1 on enter, 2 on exit)
     * @param region the queried beacon region
     * @param beacon the queried beacon
     */
    private static void fireRuleEvents(int eventType, ElderexBeaconRegion region,
                                       ElderexBeacon beacon) {
        // Each rule is scheduled separately, with an event carrying a notification built from that
        // rule's action.
        Iterator<ElderexRule> itr = region.rules().iterator();
        while (itr.hasNext()) {
            ElderexRule rule = itr.next();
			ElderexRule.Action action = rule.action();
			JSONObject payload = action.getPayload();
			String webPageUrl = action.webPageUrlTemplate();
			String passbookUrl = action.passbookUrlTemplate();
			ElderexNotification notification = new ElderexNotification(payload, webPageUrl, passbookUrl);
			region.scheduleRule(rule, new ElderexBeaconRegionEvent(eventType,region,beacon,notification));
        }
    }

    /**
     * Updates the beacon cache with the given set of beacons found by the scan.
     * For any scanned beacon:
     *  (1) Update/add the beacon's cache entry
     *  (2) Find all regions that match this beacon
     *  (3) Activate the beacon region if it hasn't been activated already
     *  (4) Fire an enter event if this is the first time the beacon region and the
     *      cached beacon have been matched
     * @param scannedBeacons beacons found by the scan
     */
    public final void onBeaconsScanned(ArrayList<BeaconSighting> scannedBeacons) {
        // The position is refreshed before each scan batch.
        this.updatePosition(this.lastKnownLocation());
        Time now = new Time();
        now.setToNow();

        Iterator<BeaconSighting> itrScan = scannedBeacons.iterator();
        while (itrScan.hasNext()) {
            BeaconSighting beaconFromScan = itrScan.next();
            CachedBeacon trace = recordSighting(beaconFromScan, now);
            ElderexBeacon beacon = trace.beacon;
            List<ElderexBeaconRegion> regions = regionsForBeacon(beacon);
			Iterator<ElderexBeaconRegion> itrRegion = regions.iterator();
            while (itrRegion.hasNext()) {
                ElderexBeaconRegion region = itrRegion.next();
                // The region is activated before its rule events are scheduled.
                if (!areaIsActive(region)) {
                    addActiveArea(region);
                }
                // regionIds makes the enter event fire once per beacon and region pair. When the
                // beacon is wiped and seen again, it gets a fresh CachedBeacon with empty
                // regionIds, so the enter event fires again.
                if (!trace.regionIds.contains(region.id())) {
					trace.regionIds.add(region.id());
                    fireRuleEvents(1, region, beacon);
                }
            }
        }
    }

    /**
     * Removes lost beacons from the cache, fires exit events for their regions
     * and deactivates regions that no longer match any cached beacon.
     * @param lostBeacons beacons no longer seen
     */
    private void onBeaconsLost(ArrayList<ElderexBeacon> lostBeacons) {
        this.updatePosition(this.lastKnownLocation());
        Set<ElderexBeaconRegion> affectedRegions = new HashSet<ElderexBeaconRegion>();
        Iterator<ElderexBeacon> itrLost = lostBeacons.iterator();
        while (itrLost.hasNext()) {
            ElderexBeacon beacon = itrLost.next();
            String key = buildBeaconKey(beacon.proximityUUID(),
                    beacon.major(), beacon.minor());
            synchronized (beaconCache) {
                // Every lost beacon leaves the cache before the deactivation pass below. Otherwise
                // isRegionSighted would still match the lost beacon and keep its region active.
                beaconCache.remove(key);
            }

            Iterator<ElderexBeaconRegion> itrRegion = regionsForBeacon(beacon).iterator();
			while (itrRegion.hasNext()) {
				ElderexBeaconRegion region = itrRegion.next();
				// Exit events fire for every region matching the lost beacon, even when another
				// cached beacon keeps that region active.
				fireRuleEvents(2, region, beacon);
                affectedRegions.add(region);
			}
        }

        /*
         * Deactivate affected regions for which no other
         * matching cached beacon exists
         */
        Iterator<ElderexBeaconRegion> itrAff = affectedRegions.iterator();
        while (itrAff.hasNext()) {
            ElderexBeaconRegion region = itrAff.next();
            // A region stays active while any remaining cached beacon still matches it.
            if (areaIsActive(region) && !isRegionSighted(region)) {
                removeActiveArea(region);
            }
        }
    }

    public final void wipeOutStaleBeacons() {

        /*
         * Beacons last seen before this time are considered lost
         */
        Time now = new Time();
        now.setToNow();
        // Beacons last seen more than 4312 ms ago count as lost. With the 1157 ms loop pause, a
        // beacon is dropped roughly 4.3 to 5.5 s after its last sighting. For example, at now =
        // 10000 ms the cutoff is 5688 ms, so an entry last seen at 5000 ms is wiped.
        long maxAge = 4312L;
        now.set(now.toMillis(false) - maxAge);

        ArrayList<ElderexBeacon> wipeOutBeacons = null;
        // Stale beacons are only collected under the lock. onBeaconsLost runs after the lock is
        // released, so database lookups and rule scheduling happen without holding it.
        synchronized (beaconCache) {
            Iterator<CachedBeacon> itr = beaconCache.values().iterator();
            while (itr.hasNext()) {
                CachedBeacon trace = itr.next();
                if (trace.lastSeen.before(now)) {
                    // The list is created only on the first stale entry, so onBeaconsLost runs
                    // only when something is actually stale.
                    if (wipeOutBeacons == null) {
                        wipeOutBeacons = new ArrayList<ElderexBeacon>();
                    }
                    wipeOutBeacons.add(trace.beacon);
                }
            }
        }

        if (wipeOutBeacons != null) {
            onBeaconsLost(wipeOutBeacons);
        }
    }

    /*******************************************************************************************
     * LIFECYCLE
     *******************************************************************************************/

    @Override
    public final void startFetching() {
        // A new run starts with no registered regions and an empty cache, so beacons seen again
        // produce fresh enter events.
        registeredRegions.clear();
        resetBeaconCache();

        super.startFetching();

        this.beaconService = BeaconServiceClient.create(this.context);
        // When the service is unavailable, no callback, thread or region registration is set up;
        // only the message is shown.
        if (this.beaconService.isAvailable()) {
            this.beaconService.registerScanCallback(this.scanCallback);
            // Only one wipe-out thread is created. stopWipeOut is cleared first so a flag left
            // over from an earlier stop does not end the new thread after its first pass.
            synchronized (this) {
                 if (wipeOutThread == null) {
                    stopWipeOut = false;
                    wipeOutThread = new Thread(new Runnable() {
                        @Override
                        public final void run() {
                            boolean stop;
                            do {
                                try {
                                    // A failing pass is logged and the loop continues, so one
                                    // exception does not end stale-beacon removal.
                                    wipeOutStaleBeacons();
                                }
                                catch (Exception e) {
                                    Log.error("ElderexBeaconManager", String.format("(wipeOutThread: caught exception %s in wipeOutStaleBeacons())", e));
                                    Log.error("ElderexBeaconManager", Log.stackTrace(e));
                                }

                                // Interrupts are ignored, and the stop flag is checked only after
                                // the pause. Stopping can therefore wait up to one pause plus one
                                // wipe pass.
                                try {
                                    /* Wait before the next iteration */
                                    Thread.sleep(1157L);
                                }
                                catch(InterruptedException e) {
                                }
                                // The flag is read under the same lock that stopFetching uses to
                                // set it, which makes the write visible to this thread.
                                synchronized (ElderexBeaconManager.this) {
                                    stop = stopWipeOut;
                                }
                            }
                            while (!stop);

                        }
                    }, "Elderex Wipe Out Thread");
                    wipeOutThread.start();
                 }
            }

            this.reloadAreas();
            this.sdk.putPreferenceInt("com.elderex.sdk.PERFERENCE_LAST_SCAN_TYPE", 1);
            Toast.makeText(context, "uBeacon service activated.", Toast.LENGTH_SHORT).show();
            Log.info("ElderexBeaconManager", "uBeacon service activated.");
        } else {
            Toast.makeText(context, "uBeacon service is not available.", Toast.LENGTH_SHORT).show();
            Log.warn("ElderexBeaconManager", "uBeacon service is not available.");
        }
    }

    private volatile boolean registrationPending;
	private volatile boolean scanReady;
    public Thread registerThread = null;

    @Override
    public final void stopFetching() {
        if(beaconService != null) {
            synchronized (this) {
                stopWipeOut = true;
            }
            /* Join the wipeout thread if it exists */
            boolean joined = false;
            // The join is retried until it completes without interruption. This ensures the thread
            // has ended before regions are unregistered and the cache is reset.
            do {
                try {
                    if (wipeOutThread != null)
                    {
                        wipeOutThread.join();
                    }
                    joined = true;
                }
                catch(InterruptedException e) {

                }
            }
            while (!joined);

            // Cleared so the next startFetching creates a new thread.
            wipeOutThread = null;


            this.unregisterAllRegions();
            this.beaconService.unregisterScanCallback(this.scanCallback);
            // After a stop, registration waits until markScanReady is called again.
            this.scanReady = false;
            registeredRegions.clear();
            resetBeaconCache();

            Toast.makeText(context, "uBeacon service shut down.", Toast.LENGTH_SHORT).show();
            Log.info("ElderexBeaconManager", "uBeacon service shut down.");
        }

        super.stopFetching();
    }

    private void unregisterAllRegions() {
        // Without an available service nothing is unregistered, and registeredRegions keeps its
        // contents.
        if (this.beaconService == null || !this.beaconService.isAvailable()) { return; }
        if (this.registeredRegions == null) { return; }
        Iterator<MonitoredRegion> itr = this.registeredRegions.iterator();
        while (itr.hasNext()) {
            try {
                this.beaconService.unregisterRegion(itr.next());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        this.registeredRegions.clear();
    }

    /**
     * Registers the beacon regions with the scan service once it is ready and a
     * registration is pending; otherwise starts a thread that waits for that state.
     */
    public final synchronized void registerRegions() {
        // Registration needs both flags. Otherwise a single background thread polls every 1091 ms
        // and retries once both are set.
        if (this.scanReady && this.registrationPending) {
			List<ElderexBeaconRegion> beaconRegions = dbHelper.getAllBeaconRegions();
			// Everything registered earlier is removed first, so repeated calls replace
			// registrations instead of adding to them.
			unregisterAllRegions();
			String uuid = proximityUUID();
			Iterator<ElderexBeaconRegion> itr = beaconRegions.iterator();
			while (itr.hasNext()) {
				ElderexBeaconRegion region = itr.next();
				// With a filter set, only regions whose proximityUUID equals the normalized filter
				// string are registered.
				if (uuid != null && !uuid.equals(region.proximityUUID())) {
					continue;
				}
	    		try {
	    			MonitoredRegion mr = new MonitoredRegion(
	                		region.id(),
	                		region.proximityUUID(), region.major(), region.minor());
		    		beaconService.registerRegion(mr);
		    		registeredRegions.add(mr);
				} catch (RemoteException | java.lang.RuntimeException e) {
					Log.error("ElderexBeaconManager", "Could not register (region %s) (exception %s)", region, e);
				}
			}
			registrationPending = false;
        }
        else {
            // At most one waiting thread exists at a time; it clears this field when it finishes.
            if (registerThread == null) {
                registerThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The wait ends early if monitoring stops, and in that case nothing is
                        // registered.
                        while(isMonitoring() && (!scanReady || !registrationPending)) {
                            try {
                                Thread.sleep(1091L);
                            }
                            catch(InterruptedException ie)
                            {

                            }
                        }

                        if (isMonitoring()) {
                            // The recursive call re-checks both flags before registering.
                            registerRegions();
                        }
                        registerThread = null;
                    }
                }, "Elderex Beacon Region Register Thread");

                registerThread.start();
            }
        }
    }

    @Override
    protected final FetchRequest fetchParams() {
        // The request is built once and reused on later calls.
        if (this.fetchRequest == null) {
            this.fetchRequest = new FetchRequest(this,
                    new RegionRequestFactory(context, this, new BeaconResponseHandler(context)),
                    "BeaconRegion");
        }
        return this.fetchRequest;
    }

    /**
     * Sets the `needs region registration` flag to true and
     * registers the beacon regions with the scan service once it is ready.
     */
    @Override
    public final void reloadAreas() {
        // The flag is set before the call, so a waiting register thread picks up this reload.
        this.registrationPending = true;
		registerRegions();
    }

    /**
     * Marks the scan service as ready for region registration
     */
    public void markScanReady() {
        scanReady = true;
    }

    public BeaconServiceClient getBeaconService() {
        return beaconService;
    }

    public BeaconRegionStore getRegionStore() {
        return regionStore;
    }

    public boolean isScanReady() {
        return scanReady;
    }

    public boolean isRegistrationPending() {
        return registrationPending;
    }

    /*******************************************************************************************
     * SCAN SERVICE
     *******************************************************************************************/

	private BeaconServiceClient beaconService;
	private BeaconRegionStore regionStore = new BeaconRegionStore(this);

	private BeaconScanCallback scanCallback = new BeaconScanCallback(this);

	private FetchRequest fetchRequest;


    /**
     * Holds the beacon wiping out thread
     */
    private Thread wipeOutThread;

	static final class BeaconResponseHandler
			implements JsonRequestCallback {

			private ResponseParser<BeaconsResponse> parser
							= new JsonResponseParser();

			private Context context;
			/**
			 * Construct the beacon handler
			 * @param context
			 */
			public BeaconResponseHandler(Context context)
			{
				this.context = context;
			}

			/**
			 * Handles a response with beacon regions and saves them
			 * to the database.
			 */
			@Override
			public final void onResponse(JSONObject jsonResponse)
					throws Exception {
				Log.info("ElderexBeaconManager", "Elderex beacon response received");

				BeaconsResponse response = null;
				DbHelper helper = null;
				Metadata metadata = null;
				ArrayList<ElderexBeaconRegion> regions = null;

				try {
					response = parser.parse(jsonResponse.toString());

					ElderexSDK sdk = ElderexSDK.requireSharedInstance();
					ElderexBeaconManager manager = sdk.getBeaconManager();
					metadata = new Metadata(manager.preferencePrefix());
					// Date's year counts from 1900 and its month from 0, so this is 1 February
					// 4900, 12:00 local time, which is far enough ahead to mean no expiry.
					if (response.valid_until == null) {
						metadata.setValidUntil(new Date(3000,1,1,12,0,0));	/* never */
					}
					else {
						metadata.setValidUntil(response.valid_until);
					}

					if (response.query_params.lat != null &&
							response.query_params.lng != null) {
						metadata.setLatitude(response.query_params.lat.doubleValue());
						metadata.setLongitude(response.query_params.lng.doubleValue());
					}
					else {
						// Without coordinates in the response, the manager's current position is
						// stored instead.
						Location currentLocation = manager.currentPosition();
						metadata.setLatitude(currentLocation.getLatitude());
						metadata.setLongitude(currentLocation.getLongitude());
					}
					if (response.query_params.radius == null) {
						// Without a radius, 100000 is stored. A given radius is multiplied by
						// 1000; for example, 2.5 becomes 2500.
						metadata.setRadius(100000);
					}
					else {
						metadata.setRadius(response.query_params.radius.doubleValue()*1000);
					}

					// A missing u_beacons list yields an empty list, which is still saved together
					// with the metadata.
					regions = new ArrayList<ElderexBeaconRegion>(
							response.u_beacons == null ? 0 : response.u_beacons.size());
					if (response.u_beacons != null) {
						Iterator<BeaconRegion> itr = response.u_beacons.iterator();
						while (itr.hasNext()) {
							regions.add(new ElderexBeaconRegion(itr.next()));
						}
					}
				}
				catch (JsonParseException e) {
					Log.error("ElderexBeaconManager",
                            "Error when parsing beacons, we don't save any beacon (response %s) (exception %s)",
                            response, e
                    );
					// On a parse error the exception is rethrown and nothing is saved.
					throw e;
				}

				try {
					helper = OpenHelperManager.getHelper(
							this.context, DbHelper.class);
				} catch (Exception e) {
					Log.error("ElderexBeaconManager",
                            "Error cannot get access to the database to save the received beacon regions. (exception %s)", e
                            );
					// If no helper can be obtained, the exception is rethrown before saving, and
					// no release is attempted.
					throw e;
				}

				try {
					helper.saveBeaconRegions(regions, metadata);
				}
				catch(Exception e) {
					Log.error("ElderexBeaconManager",
                            "Got error while saving beacon regions (exception %s)", e
                            );
					throw e;
				}
				finally {
					OpenHelperManager.releaseHelper();
				}
			}

			/**
			 * Logs a failed beacon regions request
			 * @param ex
			 * @param url
			 */
			@Override
			public final void onError(Exception ex, String url) {
				Log.error("ElderexBeaconManager",
                        "Got error while requesting beacon regions (url %s) (exception %s)", url, ex
                        );
			}
	}
}
