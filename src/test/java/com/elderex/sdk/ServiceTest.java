/*
 * Tests that ElderexService carries out what the SDK asks for: starting and stopping fetching,
 * opening a web page or the wallet app, resuming monitoring after boot, and binding and unbinding.
 * Robolectric only records the intents the SDK starts services with, so each test hands them to
 * the service itself through deliverNextServiceIntent and then checks the effect. setUp points the
 * SDK at the stub server and pushes the next scheduled fetch far ahead so that only the fetches a
 * test asks for run. It also installs the Play services package, grants the location permission
 * and gives LocationManager a GPS fix before the SDK is created.
 */
package com.elderex.sdk;

import static com.elderex.sdk.SdkHost.app;
import static com.elderex.sdk.SdkHost.deliverNextServiceIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.elderex.sdk.service.ElderexService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** ElderexService carries out the SDK's actions; the test plays the Android host. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    /**
     * Prefix shared by the service's actions, e.g. ACTION + "START_MONITORING_GEOFENCES".
     */
    private static final String ACTION = "com.elderex.sdk.service.ElderexService.action.";
    private ElderexSDK sdk;

    @Before
    public void setUp() throws Exception {
        SdkHost.server();
        SdkHost.noScheduledFetch();
        // With the package installed, the stub GooglePlayServicesUtil reports SUCCESS instead of
        // SERVICE_MISSING.
        SdkHost.installPlayServices();
        SdkHost.locate(48.888117, 2.341806);
        sdk = SdkHost.newSdk();
    }

    @Test
    public void startAndStopReachTheServiceThatRunsTheFetching() throws Exception {
        // For each manager, start sends exactly one intent with its start action, and the fetcher
        // thread runs only once that intent is delivered. A second start while running sends
        // nothing. Stop sends the stop action, which sets stopRequested on the fetcher and ends
        // monitoring.
        for (ElderexAreaManager manager : new ElderexAreaManager[] { sdk.getBeaconManager(), sdk.getGeofenceManager() }) {
            assertNull(manager.start(app()));
            assertEquals(manager.startAction(), deliverNextServiceIntent().getAction());
            assertTrue(manager.fetcher.thread.isAlive());
            assertNull(manager.start(app()));
            assertNull(shadowOf(app()).peekNextStartedService());

            manager.stop(app());
            assertEquals(manager.stopAction(), deliverNextServiceIntent().getAction());
            assertTrue(manager.fetcher.stopRequested);
            assertFalse(manager.isMonitoring());
        }
    }

    /**
     * Builds an intent for one of the service's actions carrying the URL extra the service reads.
     */
    private static Intent action(String name, String url) {
        return new Intent(app(), ElderexService.class).setAction(ACTION + name)
                .putExtra("com.elderex.sdk.service.ElderexService.extra.URL", url);
    }

    @Test
    public void theServiceOpensWebPagesAndTheWallet() throws Exception {
        Robolectric.buildService(ElderexService.class, action("DISPLAY_WEB_PAGE", "https://shop.example/a")).create().startCommand(0, 1);
        Intent page = shadowOf(app()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, page).setup().get();
        // The web view is expected to be the first child of the activity's content view.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://shop.example/a", shadowOf(webView).getLastLoadedUrl());

        // Without the wallet package, no activity starts and only a warning is logged under
        // elderex.ElderexSDK.
        Robolectric.buildService(ElderexService.class, action("OPEN_SAMSUNG_WALLET", "https://wallet.example/p")).create().startCommand(0, 1);
        assertNull(shadowOf(app()).getNextStartedActivity());
        boolean warned = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("elderex.ElderexSDK")) {
            warned |= item.msg.equals("openSamsungWallet is not available.");
        }
        assertTrue(warned);

        PackageInfo wallet = new PackageInfo();
        wallet.packageName = "com.sec.android.wallet";
        shadowOf(app().getPackageManager()).installPackage(wallet);
        Robolectric.buildService(ElderexService.class, action("OPEN_SAMSUNG_WALLET", "https://wallet.example/p")).create().startCommand(0, 1);
        Intent opened = shadowOf(app()).getNextStartedActivity();
        // Once the package is installed, the URL is opened with ACTION_VIEW aimed at that package.
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("com.sec.android.wallet", opened.getPackage());
        assertEquals("https://wallet.example/p", opened.getDataString());
    }

    @Test
    public void bootResumesTheMonitoringThatRanLast() throws Exception {
        // With no monitoring started before, the boot intent starts no further service and leaves
        // both managers idle.
        ElderexSDK.startFromBoot(app());
        deliverNextServiceIntent();
        assertNull(shadowOf(app()).getNextStartedService());
        assertFalse(sdk.getBeaconManager().isMonitoring() || sdk.getGeofenceManager().isMonitoring());

        // Only the geofence manager was started, so boot resumes geofences alone and sends
        // START_MONITORING_GEOFENCES, while beacons stay off.
        sdk.getGeofenceManager().startFetching();
        ElderexSDK.startFromBoot(app());
        deliverNextServiceIntent();
        assertTrue(sdk.getGeofenceManager().isMonitoring());
        assertEquals(ACTION + "START_MONITORING_GEOFENCES", shadowOf(app()).getNextStartedService().getAction());
        assertFalse(sdk.getBeaconManager().isMonitoring());
    }

    @Test
    public void releaseUnbindsTheServiceOnceAndANewUseBindsItAgain() {
        assertEquals(1, shadowOf(app()).getBoundServiceConnections().size());
        // Releasing twice must unbind just once, and the SDK still returns its service afterwards.
        sdk.release(app());
        sdk.release(app());
        assertEquals(1, shadowOf(app()).getUnboundServiceConnections().size());
        assertNotNull(sdk.getService());

        assertSame(sdk, ElderexSDK.getSharedInstance(app()));
        // Getting the shared instance again returns the same SDK, and the test expects one bound
        // connection again.
        assertEquals(1, shadowOf(app()).getBoundServiceConnections().size());
    }
}
