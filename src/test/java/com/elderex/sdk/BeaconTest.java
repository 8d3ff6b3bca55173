/*
 * Drives the beacon manager against the stub server's stored regions. Each test turns Bluetooth
 * on, starts scanning and feeds hand-built scan results to every callback on the shadow LE
 * scanner. It then checks region activation, delegate calls, fired rules and server requests, and
 * it moves the fake clock forward to make sightings stale. startScanning must run before sight,
 * region and registered, since it sets the beacons field they read.
 */
package com.elderex.sdk;

import static com.elderex.sdk.SdkHost.app;
import static com.elderex.sdk.SdkHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Beacon monitoring: iBeacon scan results handed to the scanner's callback. */
@RunWith(RobolectricTestRunner.class)
public class BeaconTest {

    /**
     * Both uuids are written as 32 hex digits with no dashes, the form sight parses. KONTAKT, with
     * dashes and in upper case, is the filter used in the registration test, so its regions are
     * the ones kept there.
     */
    private static final String KONTAKT = "f7826da64fa24e988024bc5b71e0893e";
    private static final String OTHER_BRAND = "e2c56db5dffb48d2b060d0f5a71096e0";
    /**
     * Collects the manager's delegate callbacks; tests read them through calls(prefix) and the
     * fired list, and set serverAnswer to false where a server notification must not lead to a
     * fired rule.
     */
    private final SdkHost.RecordingDelegate delegate = new SdkHost.RecordingDelegate();
    private ElderexBeaconManager beacons;

    @Before
    public void setUp() throws Exception {
        SdkHost.server();
        SdkHost.noScheduledFetch();
        // The last test expects these coordinates in its request URLs, kept from this fix.
        SdkHost.locate(48.888117, 2.341806);
    }

    /**
     * uuidFilter narrows the stored regions to one proximity uuid, and null keeps all three.
     * regions is how many must reach the beacon service before this returns; they arrive
     * asynchronously, so the count is polled rather than read once.
     */
    private void startScanning(String uuidFilter, final int regions) throws Exception {
        // Turned on first: with Bluetooth left alone, as in withBluetoothOffNoScanStarts, the
        // manager shows a toast and isScanReady stays false.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ElderexSDK sdk = SdkHost.newSdk();
        // demo is the namespace under which the stub server's fetch and notify URLs are matched
        // below.
        sdk.setNamespace("demo");
        beacons = sdk.getBeaconManager();
        beacons.setAreaDelegate(delegate);
        beacons.setProximityUUID(uuidFilter);
        beacons.start(app());
        // Under Robolectric a started service does not run by itself, so the queued intent is
        // delivered before awaiting the regions.
        SdkHost.deliverNextServiceIntent();
        await(() -> registered().size() == regions);
    }

    /**
     * Reads the beacon service's private mRegions list by reflection; its toString is what the
     * registration test matches region descriptions against.
     */
    private List<?> registered() throws Exception {
        return (List<?>) SdkHost.get(beacons.getBeaconService(), "mRegions");
    }

    /** Hands the scanner an iBeacon advertisement. */
    private static void sight(String uuid, int major, int minor, int rssi) {
        // A 27-byte record: the uuid fills bytes 6 to 21, major and minor fill bytes 22 to 25, and
        // the other bytes are fixed.
        byte[] record = new byte[27];
        record[0] = 26;
        record[1] = (byte) 0xff;
        record[2] = 0x4c;
        record[4] = 0x02;
        record[5] = 0x15;
        for (int i = 0; i < 16; i++) {
            // Two hex digits per byte, so the uuid must be exactly 32 digits with no dashes, or
            // substring throws; e.g. "f7" parses to 247 and is stored as the signed byte -9.
            record[6 + i] = (byte) Integer.parseInt(uuid.substring(2 * i, 2 * i + 2), 16);
        }
        // High byte first: major 1 gives bytes 0 and 1, and minor 42 gives 0 and 42. Values above
        // 65535 lose their upper bits in the casts.
        record[22] = (byte) (major >> 8);
        record[23] = (byte) major;
        record[24] = (byte) (minor >> 8);
        record[25] = (byte) minor;
        record[26] = (byte) -59;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The rssi passed here is what the tests vary: -59 and -50 give proximities 2 and 1 in the
        // asserts, and -90 is too far for b2's rule.
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record), rssi, 0L);
        // The asserts right after sight rely on each callback acting on the result at once,
        // without waiting.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettingsCallbackType.ALL_MATCHES, result);
        }
    }

    private interface ScanSettingsCallbackType {
        int ALL_MATCHES = 1;
    }

    /**
     * Fails with the missing id as the message when no region has it.
     */
    private ElderexBeaconRegion region(String id) {
        for (ElderexBeaconRegion region : beacons.beaconRegions()) {
            if (region.id().equals(id)) {
                return region;
            }
        }
        throw new AssertionError(id);
    }

    @Test
    public void withBluetoothOffNoScanStarts() throws Exception {
        // Bluetooth is never enabled here, unlike in startScanning.
        ElderexBeaconManager manager = SdkHost.newSdk().getBeaconManager();
        manager.startFetching();
        assertEquals("uBeacon service is not available.", ShadowToast.getTextOfLatestToast());
        assertFalse(manager.isScanReady());
    }

    @Test
    public void theStoredRegionsOfTheChosenUuidAreRegisteredOnceScanning() throws Exception {
        // The filter is KONTAKT's uuid in dashed upper case, yet b1 is registered with the
        // lower-case form. b3, under another uuid, is left out, so 2 of the 3 stored regions pass.
        startScanning("F7826DA6-4FA2-4E98-8024-BC5B71E0893E", 2);
        assertTrue(beacons.isScanReady());
        // Waits past the await in startScanning to check that no third region turns up late.
        Thread.sleep(200);
        assertEquals(2, registered().size());
        assertTrue(registered().toString().contains("(region b1 (uuid f7826da6-4fa2-4e98-8024-bc5b71e0893e) (major 1) (minor null))"));
        assertFalse(registered().toString().contains("b3"));
    }

    @Test
    public void aSightedBeaconActivatesItsRegionOnceAndFiresItsRules() throws Exception {
        startScanning(null, 3);
        sight(KONTAKT, 1, 42, -59);
        // A repeat sighting of the same beacon must not enter b1 again or fire its rule twice, as
        // the single "entered b1" and one fired event show.
        sight(KONTAKT, 1, 42, -59);
        // Major 9 and an unknown uuid match no stored region, so they add no calls.
        sight(KONTAKT, 9, 9, -59);
        sight("00000000000000000000000000000001", 1, 42, -59);

        assertTrue(beacons.areaIsActive(region("b1")));
        assertEquals(Arrays.asList("entered b1"), delegate.calls("entered"));
        assertEquals(1, delegate.fired.size());
        ElderexBeaconRegionEvent event = (ElderexBeaconRegionEvent) delegate.fired.get(0);
        assertEquals(1, event.eventKind());
        assertEquals(Integer.valueOf(42), event.beacon().minor());
        assertEquals(2, event.beacon().proximity());
        assertEquals("Hello at the door", event.notification().shortText());

        // With automatic sending off, b3's server notification goes to the delegate's
        // notifyServer. The false answer keeps its rule from firing, so fired stays at 1.
        beacons.setEnableAutomaticServerNotificationSending(false);
        delegate.serverAnswer = false;
        sight(OTHER_BRAND, 3, 1, -59);
        assertEquals(1, delegate.calls("notifyServer").size());
        assertEquals(1, delegate.fired.size());
    }

    @Test
    public void aStaleBeaconExitsItsRegionUnlessAnotherStillMatches() throws Exception {
        startScanning(null, 3);
        sight(KONTAKT, 1, 1, -59);
        // Sightings are 3 s apart, so after this advance minor 1 is 6 s old and minor 2 only 3 s.
        // The cache drops to one beacon, and since minor 2 still matches b1 the region stays
        // active with no exit.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        sight(KONTAKT, 1, 2, -59);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        await(() -> ((java.util.Map<?, ?>) SdkHost.get(beacons, "beaconCache")).size() == 1);
        assertTrue(beacons.areaIsActive(region("b1")));
        assertTrue(delegate.calls("exited").isEmpty());

        // Another 5 s makes minor 2 8 s old too, so with no beacon left for b1 it exits once.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        await(() -> !beacons.areaIsActive(region("b1")));
        assertEquals(Arrays.asList("exited b1"), delegate.calls("exited"));
    }

    @Test
    public void aMaximumProximityRuleFiresForANearEnoughBeaconOnly() throws Exception {
        startScanning(null, 3);
        // The weak signal still activates b2, but the beacon is too far for its rule, so nothing
        // fires.
        sight(KONTAKT, 2, 7, -90);
        assertTrue(beacons.areaIsActive(region("b2")));
        assertTrue(delegate.fired.isEmpty());

        // 6 s without sightings lets b2 exit, so the near sighting after it is a fresh entry that
        // can fire the rule.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        await(() -> !beacons.areaIsActive(region("b2")));
        sight(KONTAKT, 2, 7, -50);
        assertEquals(1, delegate.fired.size());
        assertEquals(1, ((ElderexBeaconRegionEvent) delegate.fired.get(0)).beacon().proximity());
    }

    @Test
    public void withNoFixSightingsKeepTheLastPositionForFetchesAndServerNotifications() throws Exception {
        startScanning(null, 3);
        // Clearing every provider's last known location leaves no fix, so the position used below
        // can only be the one kept from setUp.
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : locations.getAllProviders()) {
            shadowOf(locations).setLastKnownLocation(provider, null);
        }
        int before = SdkHost.server().requests().size();
        sight(OTHER_BRAND, 3, 1, -59);
        assertEquals(48.888117, beacons.currentPosition().getLatitude(), 1e-9);
        assertEquals(1, SdkHost.requests(before, "/notify/demo/b3?lat=48.888117&lng=2.341806").size());

        // A manual refresh must also put the kept coordinates and this device's udid in the fetch
        // URL.
        beacons.fetcher.refresh();
        await(() -> SdkHost.requests(before, "/u_beacons.json?namespace=demo&udid=" + ElderexSDK.getUdid(app()) + "&lat=48.888117&lng=2.341806").size() == 1);
    }
}
