/*
 * Runs the SDK end to end inside a Robolectric test. A stub server supplies the area data,
 * Robolectric's shadows stand in for Android and Google Play services, and each delegate callback
 * prints one line. The test first sets up the host: the Play services package, the location
 * permission, a GPS fix, and a bindable ElderexService. It then writes the stub server's address
 * into the SDK preferences and starts geofence monitoring. Service intents the SDK starts are
 * handed to ElderexService by hand, and the main looper is idled for a while before an enter
 * transition for g1 is delivered. Finally it prints area state, the daily count, any opened page
 * and any notifications, then stops monitoring and releases the SDK.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.elderex.sdk.ElderexArea;
import com.elderex.sdk.ElderexAreaDelegate;
import com.elderex.sdk.ElderexEvent;
import com.elderex.sdk.ElderexGeofenceManager;
import com.elderex.sdk.ElderexSDK;
import com.elderex.sdk.service.ElderexService;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;

import server.StubServer;

/**
 * An app using the SDK: it creates the SDK, points it at the stub server, sets a namespace and a
 * delegate that prints each callback, starts geofence monitoring, and gets one geofence entry.
 * Robolectric is the Android host; the lines marked "host" do what Android and Google Play
 * services do on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    static void print(String line) {
        System.out.println("ExampleApp: " + line);
    }

    /** The app's delegate: prints each callback. */
    static class PrintingDelegate implements ElderexAreaDelegate {
        public void positionChanged(Location location) {
            print("position changed to " + location.getLatitude() + ", " + location.getLongitude());
        }

        public boolean notifyServer(URL url) {
            print("notify server " + url);
            return true;
        }

        public void areaEntered(ElderexArea area) {
            print("entered " + area.id() + " (" + area.name() + ")");
        }

        public void areaExited(ElderexArea area) {
            print("exited " + area.id() + " (" + area.name() + ")");
        }

        public void ruleFiredForEvent(ElderexEvent event) {
            print("rule fired for " + event.area().id() + ": \"" + event.notification().shortText() + "\"");
        }

        public void notifyUserForEvent(ElderexEvent event) {
            print("notify the user of " + event.area().id());
        }
    }

    /** Host: Android hands each intent the SDK started a service with to ElderexService. */
    static void deliverServiceIntents(Application app) {
        // Each call to getNextStartedService removes one intent from the queue, and the loop ends
        // when the queue returns null.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Only intents with an action get a fresh service instance that is created and
            // started; intents without one are dropped from the queue.
            if (intent.getAction() != null) {
                Robolectric.buildService(ElderexService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    static void runLooperFor(long millis) throws InterruptedException {
        // Idles the main looper, then sleeps 50 ms, until the wall-clock time is up; 1500 ms gives
        // about 30 idle passes.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void run() throws Exception {
        // server.port() reports the port in use, and that port goes into the API authority written
        // below.
        StubServer server = StubServer.start(0, "stubs/server/data.json");
        Application app = RuntimeEnvironment.getApplication();

        // Host: Google Play services is installed, the app may locate, the GPS has a fix near
        // Montmartre, and ElderexService can be bound.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8867);
        fix.setLongitude(2.3431);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ElderexService service = Robolectric.buildService(ElderexService.class).create().get();
        // Every bindService call for ElderexService's component gets this one instance's binder.
        // That instance is separate from the ones deliverServiceIntents and the transition step
        // build.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ElderexService.class), service.onBind(null));

        // The app.
        app.getSharedPreferences("com.elderex.sdk.PREFERENCE_ELDEREX", Context.MODE_PRIVATE).edit()
                .putString("elderexApiAuthority", "http://127.0.0.1:" + server.port()).commit();
        ElderexSDK sdk = ElderexSDK.getSharedInstance(app);
        sdk.setNamespace("demo");
        ElderexGeofenceManager geofences = sdk.getGeofenceManager();
        geofences.setAreaDelegate(new PrintingDelegate());
        // A null Error means monitoring started; otherwise its message is printed.
        Error error = geofences.start(app);
        print("start: " + (error == null ? "monitoring" : error.getMessage()));

        // The intents that start() queued are delivered before the looper runs. The areas listed
        // next are only those stored by then.
        deliverServiceIntents(app);
        runLooperFor(1500);
        for (ElderexArea area : geofences.areas()) {
            print("stored area " + area.id() + " (" + area.name() + ")");
        }

        // Host: Google Play services reports that the device entered the geofence g1.
        Intent transition = new Intent(app, ElderexService.class)
                .setAction("com.elderex.sdk.service.ElderexService.action.GEOFENCE_TRANSITION")
                .putExtra(LocationClient.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra(LocationClient.EXTRA_GEOFENCE_LIST, new String[] { "g1" });
        // The transition is delivered straight to a new service instance, the way Play services
        // would fire it, not through the started-service queue.
        Robolectric.buildService(ElderexService.class, transition).create().startCommand(0, 2);

        for (ElderexArea area : geofences.areas()) {
            print("area " + area.id() + (geofences.areaIsActive(area) ? " is active" : " is not active"));
        }
        print("notifications today: " + sdk.globalDailyNumberOfNotifications());
        // Null when no activity was started; otherwise the page URL is read from the "webpage"
        // extra, which WebActivity loads.
        Intent page = shadowOf(app).getNextStartedActivity();
        if (page != null) {
            print("web page opened: " + page.getStringExtra("webpage"));
        }
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            print("system notification: \"" + shadowOf(notification).getContentText() + "\"");
        }

        geofences.stop(app);
        // Intents queued by stop() are delivered before the SDK is released.
        deliverServiceIntents(app);
        sdk.release(app);
        print("stopped: monitoring " + geofences.isMonitoring());
        server.stop();
    }
}
