/*
 * Wraps the device's Bluetooth LE adapter. registerScanCallback starts one scan whose single and
 * batched results are decoded into iBeacon sightings, filtered against the registered regions, and
 * passed on only when some match. Regions can be added or removed at any time while results arrive
 * on Bluetooth threads. isAvailable is the check to make before registering, because
 * registerScanCallback uses the adapter and its scanner directly.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The beacon scan service over the device's Bluetooth LE adapter: it scans, reads iBeacon
 * advertisements and reports only the beacons of the registered regions.
 */
public class BeaconServiceClient {

    private final Context mContext;
    private final BluetoothAdapter mAdapter;
    /**
     * Copy-on-write lets matchesRegisteredRegion iterate a snapshot while regions change
     * concurrently; duplicates are kept, and remove drops the first equal entry.
     */
    private final List<MonitoredRegion> mRegions = new CopyOnWriteArrayList<MonitoredRegion>();
    /**
     * Only one scan is tracked here; registering again replaces this reference, so unregister
     * stops the latest scan.
     */
    private ScanCallback mScanCallback;

    private BeaconServiceClient(Context context, BluetoothAdapter adapter) {
        mContext = context;
        mAdapter = adapter;
    }

    public static BeaconServiceClient create(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // With no Bluetooth service the adapter is null and isAvailable reports false.
        return new BeaconServiceClient(context, manager == null ? null : manager.getAdapter());
    }

    /**
     * @return true when the device has an enabled Bluetooth LE adapter
     */
    public boolean isAvailable() {
        return mAdapter != null && mAdapter.isEnabled() && mAdapter.getBluetoothLeScanner() != null;
    }

    /** Starts an LE scan whose sightings go to the callback. */
    public void registerScanCallback(final BeaconScanCallback callback) {
        // Assumes an adapter with Bluetooth on, since the scanner is null when Bluetooth is off.
        BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
        mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                report(callback, Collections.singletonList(result));
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                report(callback, results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                BeaconScanCallback.reportException(new Exception("Bluetooth LE scan failed: " + errorCode), mContext);
            }
        };
        try {
            scanner.startScan(mScanCallback);
            // Reached only when startScan did not throw, so the manager registers regions only
            // once scanning runs.
            callback.onScanStarted();
        } catch (SecurityException e) {
            // A denied Bluetooth permission is broadcast as an error instead of propagating, and
            // onScanStarted is then skipped.
            BeaconScanCallback.reportException(e, mContext);
        }
    }

    /** Stops the LE scan. */
    public void unregisterScanCallback(BeaconScanCallback callback) {
        BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
        // With Bluetooth off the scanner is null, so stopScan is skipped, but the reference is
        // still cleared.
        if (mScanCallback != null && scanner != null) {
            scanner.stopScan(mScanCallback);
        }
        mScanCallback = null;
    }

    public void registerRegion(MonitoredRegion region) throws RemoteException {
        mRegions.add(region);
    }

    public void unregisterRegion(MonitoredRegion region) throws RemoteException {
        mRegions.remove(region);
    }

    private void report(BeaconScanCallback callback, List<ScanResult> results) {
        ArrayList<BeaconSighting> sightings = new ArrayList<BeaconSighting>();
        for (ScanResult result : results) {
            BeaconSighting sighting = BeaconSighting.fromScanResult(result);
            // Advertisements that are not iBeacons decode to null and are dropped with the
            // unmatched ones.
            if (sighting != null && matchesRegisteredRegion(sighting)) {
                sightings.add(sighting);
            }
        }
        // A batch of five advertisements with no match produces no callback at all.
        if (!sightings.isEmpty()) {
            callback.onBeaconsScanned(sightings);
        }
    }

    private boolean matchesRegisteredRegion(BeaconSighting sighting) {
        // One covering region is enough; a region with a null major covers every major and minor
        // of its UUID.
        for (MonitoredRegion region : mRegions) {
            if (region.matches(sighting)) {
                return true;
            }
        }
        return false;
    }
}
