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

import com.google.gson.JsonArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.net.URL;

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
        preferences().edit().putString("namespace", "demo").commit();
    }

    @Test
    public void theUserIsRegisteredOnceAndOnlyWithANetwork() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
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

        SdkHost.newSdk();
        Thread.sleep(300);
        assertEquals(1, requests(before, "find_or_create_by_udid").size());
    }

    @Test
    public void logItemsArePostedWithTheFetchCycleAndKeptWhenThePostFails() throws Exception {
        int deadPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        String authority = preferences().getString("elderexApiAuthority", null);
        preferences().edit().putString("namespace", "logs").putString("elderexApiAuthority", "http://127.0.0.1:" + deadPort).commit();
        ElderexSDK offline = SdkHost.newSdk();
        offline.getGeofenceManager().notifyServer(new URL("http://127.0.0.1:" + deadPort + "/notify"));
        offline.getGeofenceManager().startFetching();
        final ElderexGeofenceManager offlineManager = offline.getGeofenceManager();
        await(() -> offlineManager.dbHelper.getLogBackupDao().countOf() == 1);

        preferences().edit().putString("elderexApiAuthority", authority).commit();
        final ElderexSDK sdk = SdkHost.newSdk();
        SdkSetupTest.save(SdkSetupTest.GEOFENCES, SdkSetupTest.BEACONS);
        sdk.getGeofenceManager().addActiveArea(sdk.getGeofenceManager().geofences().get(0));
        sdk.getBeaconManager().startFetching();
        await(() -> server.logs("logs").size() >= 2);

        JsonArray logs = server.logs("logs");
        assertEquals("notify_server", logs.get(0).getAsJsonObject().get("event").getAsString());
        assertEquals("on_entry", logs.get(1).getAsJsonObject().get("event").getAsString());
        assertEquals("g1", logs.get(1).getAsJsonObject().get("region_id").getAsString());
        assertEquals(ElderexSDK.getUdid(app()), logs.get(1).getAsJsonObject().get("udid").getAsString());
        await(() -> sdk.getGeofenceManager().dbHelper.getLogBackupDao().countOf() == 0);
        assertEquals(1, requests(before, "POST /u_applications/logs/log").size());
    }
}
