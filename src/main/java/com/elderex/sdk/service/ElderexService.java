/*
 * Dispatches each start command by its action, the ACTION prefix plus a suffix, to the shared SDK:
 * starting or stopping the beacon or geofence manager, passing on geofence transitions, opening a
 * URL as a web page or in the wallet, and, after a reboot, restarting whichever manager last ran.
 * Binding returns a LocalBinder, so a client in the same process can reach the service instance
 * directly.
 */
package com.elderex.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.elderex.sdk.ElderexAreaManager;
import com.elderex.sdk.ElderexSDK;

import unnamed.Log;

/**
 * The SDK's service: it carries out the actions that the SDK, its notifications and Google Play
 * services send, and the SDK binds to it.
 */
public class ElderexService extends Service {

    private static final String TAG = "elderex.ElderexService";
    private static final String ACTION = "com.elderex.sdk.service.ElderexService.action.";
    private static final String EXTRA_URL = "com.elderex.sdk.service.ElderexService.extra.URL";

    private final IBinder mBinder = new LocalBinder();

    /**
     * Binder of a client in the same process.
     */
    public class LocalBinder extends Binder {
        /** @return the bound service */
        public ElderexService getService() {
            return ElderexService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action becomes the empty string, which matches no action and ends in
        // the unknown-action warning.
        String action = intent == null || intent.getAction() == null ? "" : intent.getAction();
        Log.debug(TAG, "(onStartCommand (action %s))", action);
        ElderexSDK sdk = ElderexSDK.getSharedInstance(this);
        if (action.equals(ACTION + "START_MONITORING_BEACONS")) {
            sdk.getBeaconManager().startFetching();
        } else if (action.equals(ACTION + "STOP_MONITORING_BEACONS")) {
            sdk.getBeaconManager().stopFetching();
        } else if (action.equals(ACTION + "START_MONITORING_GEOFENCES")) {
            sdk.getGeofenceManager().startFetching();
        } else if (action.equals(ACTION + "STOP_MONITORING_GEOFENCES")) {
            sdk.getGeofenceManager().stopFetching();
        } else if (action.equals(ACTION + "GEOFENCE_TRANSITION")) {
            // The whole intent is handed on because the transition data travels inside it.
            sdk.getGeofenceManager().processGeofenceTransition(intent);
        } else if (action.equals(ACTION + "DISPLAY_WEB_PAGE")) {
            // getStringExtra gives null when the extra is absent, and that null is passed on as it
            // is.
            sdk.displayWebPage(intent.getStringExtra(EXTRA_URL));
        } else if (action.equals(ACTION + "OPEN_SAMSUNG_WALLET")) {
            sdk.openSamsungWallet(intent.getStringExtra(EXTRA_URL));
        } else if (action.equals(ACTION + "AFTER_BOOT")) {
            // The managers store the scan type they last started: 1 beacons, 2 geofences.
            int lastScanType = sdk.getIntPreference("com.elderex.sdk.PERFERENCE_LAST_SCAN_TYPE");
            // A stored 1 restarts the beacon manager and a 2 the geofence manager; any other value
            // selects none, so nothing restarts.
            ElderexAreaManager manager = lastScanType == 1 ? sdk.getBeaconManager()
                    : lastScanType == 2 ? sdk.getGeofenceManager() : null;
            if (manager != null) {
                manager.start(this);
            }
        } else {
            Log.warn(TAG, "Unknown action %s", action);
        }
        // START_STICKY asks the system to recreate the service after it is killed, and that
        // restart can deliver a null intent, which is why the action is read defensively above.
        return START_STICKY;
    }
}
