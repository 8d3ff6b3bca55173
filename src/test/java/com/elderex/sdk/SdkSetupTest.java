/*
 * Tests how the SDK is created, how server answers are saved and read back, and which settings
 * outlast a new SDK, all under Robolectric. setUp points the SDK at the stub server and writes the
 * namespace and daily-limit preferences before SdkHost.newSdk(), because the test expects the new
 * SDK to show those values. SdkHost.newSdk() clears the process-wide singletons but keeps the
 * SharedPreferences, which is why settingsSurviveANewSdk can see values written by the earlier
 * SDK. The save helper calls the two response handlers directly, so these tests never fetch from
 * the server.
 */
package com.elderex.sdk;

import static com.elderex.sdk.SdkHost.app;
import static com.elderex.sdk.SdkHost.preferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elderex.sdk.area.Metadata;
import com.elderex.sdk.dao.DbHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import unnamed.JsonParseException;

/** Creating the SDK, saving the server's answers, and the stored settings. */
@RunWith(RobolectricTestRunner.class)
public class SdkSetupTest {

    /**
     * One geofence g1 with one rule r1: trigger on_entry (read back as trigger mask 1), max_events
     * "3" given as a string, and notify_user holding a JSON string whose alertBody "Hi" becomes
     * the action's message. valid_until 2099-01-01T00:00:00Z is read back as 4070908800000 ms, and
     * the query radius 50 is read back as 50000.
     */
    static final String GEOFENCES = "{\"valid_until\":\"2099-01-01T00:00:00Z\","
            + "\"query_params\":{\"lat\":48.9,\"lng\":2.3,\"radius\":50},"
            + "\"u_geofences\":[{\"id\":\"g1\",\"name\":\"Shop\",\"timezone\":\"Europe/Paris\",\"lat\":48.88,\"lng\":2.34,\"radius\":200,"
            + "\"start\":\"2020-01-01T00:00:00Z\",\"opening_hours\":{\"week\":{\"mon\":{\"open\":3600,\"close\":7200}},\"breaks\":{}},"
            + "\"rules_actions\":[{\"id\":\"r1\",\"rule\":{\"trigger\":\"on_entry\",\"max_events\":\"3\",\"latch_time\":\"0\"},"
            + "\"action\":{\"notify_user\":\"{\\\"alertBody\\\":\\\"Hi\\\"}\",\"open_url\":\"https://x/{id}\"}}]}]}";

    /**
     * Five regions that share one proximity UUID. b1 gives it as 32 upper-case hex digits with no
     * dashes and the others in dashed lower case, yet the first region reads back as UUID. b1 has
     * no major, b2 has only major 5, b3 is 5/9, b4 is 5/3 and b5 has only major 4.
     */
    static final String BEACONS = "{\"query_params\":{},\"u_beacons\":["
            + "{\"id\":\"b1\",\"name\":\"Any\",\"timezone\":\"UTC\",\"proximity_uuid\":\"F7826DA64FA24E988024BC5B71E0893E\",\"rules_actions\":[]},"
            + "{\"id\":\"b2\",\"name\":\"Major\",\"timezone\":\"UTC\",\"proximity_uuid\":\"f7826da6-4fa2-4e98-8024-bc5b71e0893e\",\"major\":5,\"rules_actions\":[]},"
            + "{\"id\":\"b3\",\"name\":\"Minor\",\"timezone\":\"UTC\",\"proximity_uuid\":\"f7826da6-4fa2-4e98-8024-bc5b71e0893e\",\"major\":5,\"minor\":9,\"rules_actions\":[]},"
            + "{\"id\":\"b4\",\"name\":\"Other minor\",\"timezone\":\"UTC\",\"proximity_uuid\":\"f7826da6-4fa2-4e98-8024-bc5b71e0893e\",\"major\":5,\"minor\":3,\"rules_actions\":[]},"
            + "{\"id\":\"b5\",\"name\":\"Other major\",\"timezone\":\"UTC\",\"proximity_uuid\":\"f7826da6-4fa2-4e98-8024-bc5b71e0893e\",\"major\":4,\"rules_actions\":[]}]}";

    /**
     * The dashed lower-case form of the beacons' proximity UUID; the matching test also queries
     * with it upper-cased.
     */
    static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

    private ElderexSDK sdk;

    @Before
    public void setUp() throws Exception {
        SdkHost.server();
        // Written before newSdk so that the created SDK picks these up; the first test checks both
        // values.
        preferences().edit().putString("namespace", "demo").putInt("maximumDailyNumberOfNotificationsAllowed", 3).commit();
        sdk = SdkHost.newSdk();
    }

    @Test
    public void creatingTheSdkGivesBothManagersReadsTheSettingsAndBindsTheService() {
        assertNotNull(sdk.getBeaconManager());
        assertNotNull(sdk.getGeofenceManager());
        assertEquals("demo", sdk.namespace());
        assertEquals(3, sdk.maximumDailyNumberOfNotificationsAllowed());
        assertTrue(sdk.getApiAuthority().startsWith("http://127.0.0.1:"));
        assertNotNull(sdk.getService());
        // A second getSharedInstance call must return the SDK already created rather than build a
        // new one.
        assertSame(sdk, ElderexSDK.getSharedInstance(app()));
    }

    /**
     * Geofences are saved first, so if the geofence handler throws, the beacon answer is never
     * handled.
     */
    static void save(String geofences, String beacons) throws Exception {
        new ElderexGeofenceManager.GeofenceResponseHandler(app()).onResponse(new JSONObject(geofences));
        new ElderexBeaconManager.BeaconResponseHandler(app()).onResponse(new JSONObject(beacons));
    }

    @Test
    public void answersAreParsedSavedAndReadBack() throws Exception {
        save(GEOFENCES, BEACONS);
        ElderexGeofenceManager geofences = sdk.getGeofenceManager();
        ElderexGeofence g1 = geofences.geofences().get(0);
        assertEquals("g1", g1.id());
        assertEquals("Europe/Paris", g1.timezone().getID());
        ElderexRule rule = g1.rules().get(0);
        assertEquals("r1", rule.id());
        assertEquals(1, rule.antecedant().triggerMask());
        assertEquals(3, rule.antecedant().maximumEventCount());
        assertEquals("Hi", rule.action().message());
        assertEquals("https://x/{id}", rule.action().webPageUrlTemplate());
        assertEquals(1, geofences.areas().size());
        assertTrue(geofences.areaIsMonitored(g1));

        // Geofence metadata is stored under key "G" and beacon metadata under "B".
        Metadata metadata = geofences.dbHelper.getMetadata("G");
        assertEquals(48.9, metadata.getLatitude(), 1e-9);
        assertEquals(50000, metadata.getRadius(), 1e-9);
        assertEquals(4070908800000L, metadata.getValidUntil().getTime());

        ElderexBeaconManager beacons = sdk.getBeaconManager();
        assertEquals(5, beacons.beaconRegions().size());
        assertEquals(UUID, beacons.beaconRegions().get(0).proximityUUID());
        assertTrue(beacons.areaIsMonitored(beacons.areas().get(0)));
        assertFalse(beacons.areaIsMonitored(g1));
        Metadata beaconMetadata = beacons.dbHelper.getMetadata("B");
        assertEquals(48.888117, beaconMetadata.getLatitude(), 1e-9);
        assertEquals(100000, beaconMetadata.getRadius(), 1e-9);
    }

    /**
     * A region with no major matches any major and minor, one with only a major matches any minor
     * under that major, and one with both needs both. For example, query 5/9 gives b1, b2 and b3
     * but not b4 (minor 3); query 4/9 gives b1 and b5; an unknown UUID gives none. The upper-case
     * query still matching shows the UUID comparison ignores case.
     */
    @Test
    public void beaconRegionsMatchOnUuidThenMajorThenMinor() throws Exception {
        save(GEOFENCES, BEACONS);
        DbHelper db = sdk.getBeaconManager().dbHelper;
        assertEquals("[b1, b2, b3]", ids(db.getBeaconRegionsMatching(UUID.toUpperCase(), 5, 9)));
        assertEquals("[b1, b2]", ids(db.getBeaconRegionsMatching(UUID, 5, 1)));
        assertEquals("[b1, b5]", ids(db.getBeaconRegionsMatching(UUID, 4, 9)));
        assertEquals("[]", ids(db.getBeaconRegionsMatching("00000000-0000-0000-0000-000000000000", 5, 9)));
    }

    /**
     * Sorted so that the expected strings do not depend on the order the database returns rows.
     */
    private static String ids(List<ElderexBeaconRegion> regions) {
        List<String> ids = new ArrayList<String>();
        for (ElderexBeaconRegion region : regions) {
            ids.add(region.id());
        }
        java.util.Collections.sort(ids);
        return ids.toString();
    }

    @Test
    public void aMalformedAnswerSavesNothing() throws Exception {
        try {
            // Putting the string "oops" in front of the first geofence object is enough for the
            // geofence handler to throw JsonParseException.
            save(GEOFENCES.replace("\"u_geofences\":[", "\"u_geofences\":[\"oops\","), BEACONS);
            fail("a malformed answer must be refused");
        } catch (JsonParseException expected) {
        }
        // Nothing from the refused answer is kept: no geofence, and the metadata's valid-until is
        // still 0.
        assertTrue(sdk.getGeofenceManager().geofences().isEmpty());
        assertEquals(0, sdk.getGeofenceManager().dbHelper.getMetadata("G").getValidUntil().getTime());
    }

    /**
     * Flags set on the beacon manager and the SDK's daily limit must come back in an SDK built
     * after a reset. The geofence manager still sends user notifications, so that flag is kept per
     * manager and not shared.
     */
    @Test
    public void settingsSurviveANewSdk() throws Exception {
        ElderexBeaconManager beacons = sdk.getBeaconManager();
        beacons.setEnableAutomaticUserNotificationSending(false);
        beacons.setEnableAutomaticServerNotificationSending(false);
        beacons.setEnableTraceMessageLogging(true);
        sdk.setMaximumDailyNumberOfNotificationsAllowed(7);

        ElderexSDK next = SdkHost.newSdk();
        ElderexBeaconManager restored = next.getBeaconManager();
        assertFalse(restored.automaticUserNotificationSendingIsEnabled());
        assertFalse(restored.automaticServerNotificationSendingIsEnabled());
        assertTrue(restored.traceMessageLoggingIsEnabled());
        assertEquals(7, next.maximumDailyNumberOfNotificationsAllowed());
        assertTrue(next.getGeofenceManager().automaticUserNotificationSendingIsEnabled());
    }
}
