/*
 * Checks how the managers fetch areas from the stub server: the first fetch and its period, a
 * namespace change, refetching on distance or expiry, stopping the fetch thread, and error or
 * non-JSON answers. Each test counts requests from a baseline taken in setUp, so earlier requests
 * don't count. Fetching runs on its own thread, so most checks poll with await instead of
 * asserting at once.
 */
package com.elderex.sdk;

import static com.elderex.sdk.SdkHost.await;
import static com.elderex.sdk.SdkHost.preferences;
import static com.elderex.sdk.SdkHost.requests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.util.Collections;

import server.StubServer;

/** Fetching the areas from the (stub) server. */
@RunWith(RobolectricTestRunner.class)
public class FetchTest {

    private StubServer server;
    private int before;

    @Before
    public void setUp() throws Exception {
        server = SdkHost.server();
        // requests(before, ...) looks only at requests made after this count.
        before = server.requests().size();
    }

    /**
     * Sorted, so the asserts don't depend on the order in which a manager keeps its areas.
     */
    private static String ids(ElderexAreaManager manager) {
        java.util.List<String> ids = new java.util.ArrayList<String>();
        for (ElderexArea area : manager.areas()) {
            ids.add(area.id());
        }
        Collections.sort(ids);
        return ids.toString();
    }

    @Test
    public void startFetchingFetchesSavesReloadsAndFollowsThePeriod() throws Exception {
        // A 1 s period, stored before the SDK is built, bounds the next-fetch check at the end to
        // one second.
        preferences().edit().putInt("fetchPeriodSeconds", 1).commit();
        final ElderexSDK sdk = SdkHost.newSdk();
        sdk.setNamespace("demo");
        final ElderexBeaconManager beacons = sdk.getBeaconManager();
        beacons.startFetching();
        sdk.getGeofenceManager().startFetching();

        // Waits for both fetches: beacons until a registration is pending, and geofences until
        // both g areas are loaded.
        await(() -> beacons.isRegistrationPending() && sdk.getGeofenceManager().areas().size() == 2);
        assertEquals("[b1, b2, b3]", ids(beacons));
        assertEquals("[g1, g2]", ids(sdk.getGeofenceManager()));
        String udid = ElderexSDK.getUdid(SdkHost.app());
        assertTrue(requests(before, "GET /u_beacons.json?namespace=demo&udid=" + udid + "&lat=48.888117&lng=2.341806").size() > 0);

        // Two more beacon fetches after the first ones show the period repeating. The next fetch
        // time must then be within one period of now, allowing 500 ms for a time that has just
        // passed.
        final int fetched = requests(before, "/u_beacons.json").size();
        await(() -> requests(before, "/u_beacons.json").size() >= fetched + 2);
        long next = sdk.getNextFetchTime().toMillis(false) - System.currentTimeMillis();
        assertTrue("next fetch within the period: " + next, next > -500 && next <= 1000);
    }

    @Test
    public void aNewNamespaceClearsTheAreasAndFetchesItsOwn() throws Exception {
        // With no scheduled fetch, the single request counted at the end is expected to come from
        // the namespace change.
        SdkHost.noScheduledFetch();
        final ElderexSDK sdk = SdkHost.newSdk();
        sdk.setNamespace("demo");
        sdk.getGeofenceManager().startFetching();
        await(() -> sdk.getGeofenceManager().areas().size() == 2);

        // The change is stored under Gnamespace, drops the demo areas and loads the other
        // namespace's, which holds only o1.
        sdk.setNamespace("other");
        assertEquals("other", sdk.namespace());
        assertEquals("other", preferences().getString("Gnamespace", null));
        await(() -> ids(sdk.getGeofenceManager()).equals("[o1]"));
        assertEquals(1, requests(before, "/u_geofences.json?namespace=other").size());
    }

    @Test
    public void aFarPositionOrExpiredDataFetchesAgainAndANearOneDoesNot() throws Exception {
        SdkHost.noScheduledFetch();
        // Play services are installed, since without them the geofence manager does not start, as
        // GeofenceTest shows.
        SdkHost.installPlayServices();
        SdkHost.locate(48.888117, 2.341806);
        final ElderexSDK sdk = SdkHost.newSdk();
        sdk.setNamespace("demo");
        final ElderexGeofenceManager geofences = sdk.getGeofenceManager();
        geofences.startFetching();
        // Waits for the first fetch to settle, when shouldMonitor(false) turns false for this
        // position.
        await(() -> !geofences.shouldMonitor(false));
        // Lets any late request land before the baseline count.
        Thread.sleep(500);
        int fetched = requests(before, "/u_geofences.json").size();

        // About 8 km from the first fix (0.062° of latitude, 0.058° of longitude): the position
        // updates, but no fetch follows.
        SdkHost.locate(48.95, 2.40);
        SdkHost.idle();
        assertEquals(48.95, geofences.currentPosition().getLatitude(), 1e-9);
        assertFalse(geofences.shouldMonitor(false));
        Thread.sleep(300);
        assertEquals(fetched, requests(before, "/u_geofences.json").size());

        // About 68 km north of the first fix, far enough for a fetch around the new position with
        // these coordinates.
        SdkHost.locate(49.5, 2.34);
        await(() -> requests(before, "/u_geofences.json?namespace=demo&udid=").size() > fetched
                && requests(before, "&lat=49.5&lng=2.34").size() > 0);
        await(() -> !geofences.shouldMonitor(false));

        // A saved answer for the same position but with valid_until long past makes the data
        // expired, so after the reload the manager wants to fetch again without moving.
        new ElderexGeofenceManager.GeofenceResponseHandler(SdkHost.app()).onResponse(new org.json.JSONObject(
                "{\"valid_until\":\"2001-01-01T00:00:00Z\",\"query_params\":{\"lat\":49.5,\"lng\":2.34,\"radius\":100}}"));
        geofences.reloadAreas();
        assertTrue(geofences.shouldMonitor(false));
    }

    @Test
    public void stopFetchingEndsTheFetchThread() throws Exception {
        // startFetching starts the fetcher's thread; after stopFetching, done is set and the
        // thread field cleared, which await polls for.
        ElderexSDK sdk = SdkHost.newSdk();
        final ElderexBeaconManager beacons = sdk.getBeaconManager();
        beacons.startFetching();
        assertTrue(beacons.fetcher.thread.isAlive());
        beacons.stopFetching();
        await(() -> beacons.fetcher.done && beacons.fetcher.thread == null);
    }

    @Test
    public void anErrorOrNonJsonAnswerReachesOnErrorAndChangesNothing() throws Exception {
        // Port 0 picks a free port. No answer is JSON, and beacon paths get status 500 while the
        // rest get 200, so both a failed status and a bad body reach the error handlers.
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        broken.createContext("/", exchange -> {
            byte[] body = "<html>no JSON</html>".getBytes();
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().contains("beacons") ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        broken.start();
        try {
            // Set before newSdk so that SDK's requests go to this server.
            preferences().edit().putString("elderexApiAuthority", "http://127.0.0.1:" + broken.getAddress().getPort()).commit();
            final ElderexSDK next = SdkHost.newSdk();
            // Areas saved beforehand; the asserts below show the failed fetches left one geofence
            // and five beacon regions as they were.
            SdkSetupTest.save(SdkSetupTest.GEOFENCES, SdkSetupTest.BEACONS);
            next.getGeofenceManager().startFetching();
            next.getBeaconManager().startFetching();
            await(() -> errorLogged("ElderexGeofenceManager", "Got error while requesting geofences")
                    && errorLogged("ElderexBeaconManager", "Got error while requesting beacon regions"));
            assertEquals("[g1]", ids(next.getGeofenceManager()));
            assertEquals(5, next.getBeaconManager().areas().size());
        } finally {
            // In finally, so a failing assert does not leave the port bound.
            broken.stop(0);
        }
    }

    /**
     * Searches Robolectric's captured log for the tag for any message that contains the text.
     */
    private static boolean errorLogged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
