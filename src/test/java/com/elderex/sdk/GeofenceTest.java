/*
 * Runs the geofence manager with Play services installed. startMonitoring starts it, delivers the
 * service intent and waits until g1, g2 and the outer geofence "0" are registered on the location
 * client. Tests inject transitions through SdkHost.transition with a kind and a geofence id. They
 * then check the entry and exit state, delegate calls, the log queue and refetches. Registered
 * geofences are read by reflection from the client's mGeofences map.
 */
package com.elderex.sdk;

import static com.elderex.sdk.SdkHost.app;
import static com.elderex.sdk.SdkHost.await;
import static com.elderex.sdk.SdkHost.requests;
import static com.elderex.sdk.SdkHost.transition;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.elderex.sdk.log.CollectLogData;
import com.google.android.gms.location.LocationClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

/** Geofence monitoring through the Google Play services stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {

    private int before;
    private ElderexSDK sdk;
    private ElderexGeofenceManager geofences;
    private final SdkHost.RecordingDelegate delegate = new SdkHost.RecordingDelegate();

    @Before
    public void setUp() throws Exception {
        before = SdkHost.server().requests().size();
        SdkHost.noScheduledFetch();
        SdkHost.locate(48.888117, 2.341806);
    }

    private void startMonitoring() throws Exception {
        SdkHost.installPlayServices();
        sdk = SdkHost.newSdk();
        sdk.setNamespace("demo");
        geofences = sdk.getGeofenceManager();
        geofences.setAreaDelegate(delegate);
        // start returns null on success, and an Error naming the Play services status otherwise.
        assertEquals(null, geofences.start(app()));
        SdkHost.deliverNextServiceIntent();
        // Besides the two stored geofences, "0" is the outer geofence around the current position,
        // whose exit the tests use to trigger a refetch.
        await(() -> registered().keySet().containsAll(Arrays.asList("g1", "g2", "0")));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> registered() throws Exception {
        // Two reflective reads: the manager's private locationClient, then that client's
        // mGeofences map, keyed by geofence id.
        return (Map<String, Object>) SdkHost.get(SdkHost.get(geofences, "locationClient"), "mGeofences");
    }

    @Test
    public void withoutPlayServicesStartFailsAndMonitoringStaysOff() throws Exception {
        ElderexGeofenceManager manager = SdkHost.newSdk().getGeofenceManager();
        // Without installPlayServices, the message is SERVICE_MISSING and monitoring stays off.
        Error error = manager.start(app());
        assertNotNull(error);
        assertEquals("SERVICE_MISSING", error.getMessage());
        assertFalse(manager.isMonitoring());
    }

    @Test
    public void monitoringFollowsThePositionAndRegistersTheGeofencesUntilStopped() throws Exception {
        startMonitoring();
        assertEquals(3, registered().size());
        // The outer geofence is centred on the setUp position.
        assertTrue(registered().get("0").toString().contains("48.888117,2.341806"));
        LocationClient client = (LocationClient) SdkHost.get(geofences, "locationClient");
        assertTrue(client.isConnected());

        // Once idle has run, the new fix must show in currentPosition and in the delegate's
        // position call.
        SdkHost.locate(48.8867, 2.3431);
        SdkHost.idle();
        assertEquals(48.8867, geofences.currentPosition().getLatitude(), 1e-9);
        assertTrue(delegate.calls.contains("position 48.8867,2.3431"));

        // stop also acts through the service, so its intent must be delivered before the client is
        // empty and disconnected.
        geofences.stop(app());
        SdkHost.deliverNextServiceIntent();
        assertTrue(((Map<?, ?>) SdkHost.get(client, "mGeofences")).isEmpty());
        assertFalse(client.isConnected());
    }

    @Test
    public void aTransitionEntersOrExitsTheGeofenceLogsItAndAppliesItsRules() throws Exception {
        startMonitoring();
        ElderexGeofence g1 = geofences.geofences().get(0);
        // The fetch thread posts (and so takes) the queued log items: end it to read the queue.
        Thread fetchThread = geofences.fetcher.thread;
        // join waits until the thread has ended, so no post can take items between this take and
        // the one below.
        geofences.fetcher.stop();
        fetchThread.join();
        CollectLogData.take();

        // In these tests kind 1 enters and kind 2 exits.
        transition(1, "g1");
        assertTrue(geofences.areaIsActive(g1));
        assertEquals(Arrays.asList("entered g1"), delegate.calls("entered"));
        assertEquals(Arrays.asList("fired g1 1 Welcome to the Montmartre shop"), delegate.calls("fired"));
        assertEquals("the entry and its rule's trigger", 2, CollectLogData.take().size());

        transition(2, "g1");
        assertFalse(geofences.areaIsActive(g1));
        assertEquals(Arrays.asList("exited g1"), delegate.calls("exited"));
        assertEquals("fired g1 2 See you soon", delegate.calls("fired").get(1));

        int calls = delegate.calls.size();
        // An intent with an error code, and then kind 4, must both be ignored: neither adds
        // delegate calls or enters g1.
        Intent error = new Intent(app(), com.elderex.sdk.service.ElderexService.class)
                .setAction("com.elderex.sdk.service.ElderexService.action.GEOFENCE_TRANSITION")
                .putExtra(LocationClient.EXTRA_ERROR_CODE, 1000)
                .putExtra(LocationClient.EXTRA_TRANSITION, 1)
                .putExtra(LocationClient.EXTRA_GEOFENCE_LIST, new String[] { "g1" });
        // Creates the service and starts it once on this intent.
        org.robolectric.Robolectric.buildService(com.elderex.sdk.service.ElderexService.class, error).create().startCommand(0, 1);
        transition(4, "g1");
        assertEquals(calls, delegate.calls.size());
        assertFalse(geofences.areaIsActive(g1));
    }

    @Test
    public void leavingTheOuterGeofenceFetchesTheAreasAroundTheNewPosition() throws Exception {
        startMonitoring();
        // Moving to 48.86, 2.30 and exiting "0" fetches at the new position, where 2.30 shows as
        // 2.3 in the URL. "0" is then registered again around it, written as 48.860000,2.300000.
        SdkHost.locate(48.86, 2.30);
        SdkHost.idle();
        transition(2, "0");
        await(() -> requests(before, "/u_geofences.json?namespace=demo&udid=" + ElderexSDK.getUdid(app()) + "&lat=48.86&lng=2.3").size() == 1);
        await(() -> registered().get("0").toString().contains("48.860000,2.300000"));
    }

    @Test
    public void aTransitionDeliveredToANewProcessBeforeStartIsDispatched() throws Exception {
        startMonitoring();
        // A second SDK that never had start called, as in a fresh process; the transition must
        // still reach its delegate from the stored areas.
        ElderexGeofenceManager restarted = SdkHost.newSdk().getGeofenceManager();
        SdkHost.RecordingDelegate app = new SdkHost.RecordingDelegate();
        restarted.setAreaDelegate(app);

        transition(1, "g1");
        assertTrue(restarted.areaIsActive(restarted.geofences().get(0)));
        assertEquals(Arrays.asList("entered g1"), app.calls("entered"));
        assertEquals(Arrays.asList("fired g1 1 Welcome to the Montmartre shop"), app.calls("fired"));
        // Nothing is asserted after this exit, so it only has to complete without throwing.
        transition(2, "0");
    }
}
