package unnamed;

import android.content.Context;
import android.content.Intent;

import com.elderex.sdk.ElderexBeaconManager;

import java.util.ArrayList;

/**
 * Hands the scan service's state and sightings to the beacon manager.
 */
public class BeaconScanCallback {

    private final ElderexBeaconManager mManager;

    public BeaconScanCallback(ElderexBeaconManager manager) {
        mManager = manager;
    }

    /** Scanning runs: the manager may register its regions. */
    void onScanStarted() {
        mManager.markScanReady();
    }

    /** A batch of sightings of registered regions. */
    void onBeaconsScanned(ArrayList<BeaconSighting> sightings) {
        mManager.onBeaconsScanned(sightings);
    }

    /**
     * Logs the exception and broadcasts it as "com.elderex.sdk.error" with an "errorMsg" extra.
     */
    public static void reportException(Exception e, Context context) {
        Log.error("BeaconScanCallback", "Caught exception %s", e);
        Log.error("BeaconScanCallback", Log.stackTrace(e));
        Intent errorIntent = new Intent("com.elderex.sdk.error");
        errorIntent.putExtra("errorMsg", String.format("%s: %s", "BeaconScanCallback", e));
        context.sendBroadcast(errorIntent);
    }
}
