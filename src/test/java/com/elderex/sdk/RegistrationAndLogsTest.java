/*
 * Checks user registration and log posting against the stub server. Registration needs an active
 * network, happens once per namespace and is remembered under that namespace. The first test
 * counts find_or_create_by_udid requests to show that later SDK starts send none. The log test
 * first fails a post to a closed port to keep one backed-up item. It then checks that the next
 * fetch cycle posts that item with the new ones in one request and empties the backup.
 */
package com.elderex.sdk;

import static com.elderex.sdk.SdkHost.app;
import static com.elderex.sdk.SdkHost.await;
import static com.elderex.sdk.SdkHost.preferences;
import static com.elderex.sdk.SdkHost.requests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.StubServer;
import unnamed.UserRegistration;

/** Registering the device's user, and posting the SDK's logs. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationAndLogsTest {

    private StubServer server;
    private int before;

    @Before
    public void setUp() throws Exception {
        server = SdkHost.server();
        before = server.requests().size();
        // isRegistered reads its flag under this stored namespace.
        preferences().edit().putString("namespace", "demo").commit();
    }

    @Test
    public void theUserIsRegisteredOnceAndOnlyWithANetwork() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the SDK built next must not register.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SdkHost.newSdk();
        Thread.sleep(300);
        assertTrue(requests(before, "find_or_create_by_udid").isEmpty());
        assertFalse(UserRegistration.getInstance().isRegistered(app()));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        SdkHost.newSdk();
        final String udid = ElderexSDK.getUdid(app());
        await(() -> UserRegistration.getInstance().isRegistered(app()));
        assertTrue(server.users().containsKey(udid + "/demo"));

        ElderexSDK sdk = SdkHost.newSdk();
        Thread.sleep(300);
        // demo is already registered, so a third SDK sends nothing and the count stays at 1.
        assertEquals(1, requests(before, "find_or_create_by_udid").size());

        // other has no flag yet, so it registers; going back to demo sends nothing, leaving 2
        // requests.
        sdk.setNamespace("other");
        await(() -> UserRegistration.getInstance().isRegistered(app()));
        assertTrue(server.users().containsKey(udid + "/other"));
        sdk.setNamespace("demo");
        Thread.sleep(300);
        assertEquals(2, requests(before, "find_or_create_by_udid").size());
    }

    @Test
    public void logItemsSayWhatHappenedGoToTheNamespaceWithTheFetchCycleAndAreKeptWhenThePostFails() throws Exception {
        int deadPort;
        // Binds a free port and closes it at once, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        String authority = preferences().getString("elderexApiAuthority", null);
        preferences().edit().putString("namespace", "logs").putString("elderexApiAuthority", "http://127.0.0.1:" + deadPort).commit();
        ElderexSDK offline = SdkHost.newSdk();
        // The notify call logs a notify_server action, and the fetch cycle's post of it fails, so
        // it becomes the one backup item awaited below.
        offline.getGeofenceManager().notifyServer(new URL("http://127.0.0.1:" + deadPort + "/notify"));
        offline.getGeofenceManager().startFetching();
        final ElderexGeofenceManager offlineManager = offline.getGeofenceManager();
        await(() -> offlineManager.dbHelper.getLogBackupDao().countOf() == 1);

        // Restored before the next SDK, whose posts then reach the stub server under relogs.
        preferences().edit().putString("elderexApiAuthority", authority).commit();
        final ElderexSDK sdk = SdkHost.newSdk();
        sdk.setNamespace("relogs");
        SdkSetupTest.save(SdkSetupTest.GEOFENCES, SdkSetupTest.BEACONS);
        // The g1 entry (with its rule's trigger) and b1's activation add three items, which the
        // beacon fetch cycle posts with the backup.
        SdkHost.transition(1, "g1");
        ElderexBeaconRegion b1 = sdk.getBeaconManager().beaconRegions().get(0);
        sdk.getBeaconManager().addActiveArea(b1);
        sdk.getBeaconManager().startFetching();
        await(() -> server.logs("relogs").size() >= 4);

        List<String> logs = new ArrayList<String>();
        for (JsonElement item : server.logs("relogs")) {
            JsonObject log = item.getAsJsonObject();
            // Fields go through Gson's toString, so strings keep their quotes and a missing field
            // prints as null.
            logs.add(log.get("category") + " " + log.get("event") + " " + log.get("region_kind") + " " + log.get("region_id") + " " + log.get("udid"));
        }
        String udid = "\"" + ElderexSDK.getUdid(app()) + "\"";
        assertEquals(Arrays.asList("\"action\" \"notify_server\" null null " + udid,
                "\"action\" \"on_entry\" \"geofence\" \"g1\" " + udid,
                "\"trigger\" \"on_entry\" \"geofence\" \"g1\" " + udid,
                "\"action\" \"on_entry\" \"beacon\" \"" + b1.id() + "\" " + udid), logs);
        // The backup is emptied once posted, and all four items went in a single POST.
        await(() -> sdk.getGeofenceManager().dbHelper.getLogBackupDao().countOf() == 0);
        assertEquals(1, requests(before, "POST /u_applications/relogs/log").size());
    }
}
