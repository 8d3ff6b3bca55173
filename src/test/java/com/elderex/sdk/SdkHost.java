package com.elderex.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.elderex.sdk.counter.EventCounterPersistor;
import com.elderex.sdk.counter.EventGroupCounterPersistor;
import com.elderex.sdk.log.CollectLogData;
import com.elderex.sdk.service.ElderexService;
import com.google.android.gms.location.LocationClient;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import server.StubServer;
import unnamed.UdidProvider;

/**
 * Does the Android host's part for the tests: a clean process state, the bound service, the
 * stub server, and the SDK created as an app creates it.
 */
public final class SdkHost {

    public static final String PREFERENCES = "com.elderex.sdk.PREFERENCE_ELDEREX";

    private static StubServer sServer;

    /** Earlier SDKs, kept so that no finalize() of theirs releases the current database helper. */
    private static final List<ElderexSDK> sRetired = new ArrayList<ElderexSDK>();

    private SdkHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences preferences() {
        return app().getSharedPreferences(PREFERENCES, 0);
    }

    /** The stub server on a free loopback port, serving stubs/server/data.json, and the SDK pointed at it. */
    public static StubServer server() throws Exception {
        if (sServer == null) {
            sServer = StubServer.start(0, "stubs/server/data.json");
        }
        preferences().edit().putString("elderexApiAuthority", "http://127.0.0.1:" + sServer.port()).commit();
        return sServer;
    }

    /** Puts the next scheduled fetch far ahead, so that only the fetches a job asks for run. */
    public static void noScheduledFetch() {
        preferences().edit().putString("nextFetchTime", "2030-01-01T00:00:00.000Z").commit();
    }

    /** The requests the stub server served since the given count, that contain the text. */
    public static List<String> requests(int since, String text) {
        List<String> found = new ArrayList<String>();
        List<String> all = sServer.requests();
        for (String request : all.subList(since, all.size())) {
            if (request.contains(text)) {
                found.add(request);
            }
        }
        return found;
    }

    /** Ends what an earlier SDK of this process left running and forgets the process-wide state. */
    public static void reset() throws Exception {
        Field instance = ElderexSDK.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ElderexSDK old = (ElderexSDK) instance.get(null);
        if (old != null) {
            sRetired.add(old);
            for (ElderexAreaManager manager : new ElderexAreaManager[] { old.getBeaconManager(), old.getGeofenceManager() }) {
                Thread thread = manager.fetcher == null ? null : manager.fetcher.thread;
                if (thread != null) {
                    manager.fetcher.stop();
                    thread.join(10000);
                }
            }
            old.getBeaconManager().stopWipeOut = true;
        }
        setStatic(ElderexSDK.class, "instance", null);
        setStatic(EventCounterPersistor.class, "sInstance", null);
        setStatic(EventGroupCounterPersistor.class, "sInstance", null);
        setStatic(UdidProvider.class, "sUdid", null);
        OpenHelperManager.setHelper(null);
        CollectLogData.take();
    }

    /** A new SDK as an app creates it, with ElderexService bound. */
    public static ElderexSDK newSdk() throws Exception {
        reset();
        ElderexService service = Robolectric.buildService(ElderexService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), ElderexService.class), service.onBind(null));
        ElderexSDK sdk = ElderexSDK.getSharedInstance(app());
        idle();
        // Robolectric records the binding's intent among the started services.
        shadowOf(app()).clearStartedServices();
        return sdk;
    }

    /** Hands the next intent the SDK started a service with to ElderexService, as Android does. */
    public static Intent deliverNextServiceIntent() {
        Intent intent = shadowOf(app()).getNextStartedService();
        if (intent != null) {
            Robolectric.buildService(ElderexService.class, intent).create().startCommand(0, 1);
        }
        return intent;
    }

    /** Installs the Google Play services package and grants the location permission. */
    public static void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        shadowOf(app().getPackageManager()).installPackage(info);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Feeds a GPS fix to Android's LocationManager. */
    public static Location locate(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        return location;
    }

    /** Delivers a geofence transition to ElderexService as Google Play services does. */
    public static void transition(int transition, String... geofenceIds) {
        Intent intent = new Intent(app(), ElderexService.class)
                .setAction("com.elderex.sdk.service.ElderexService.action.GEOFENCE_TRANSITION")
                .putExtra(LocationClient.EXTRA_TRANSITION, transition)
                .putExtra(LocationClient.EXTRA_GEOFENCE_LIST, geofenceIds);
        Robolectric.buildService(ElderexService.class, intent).create().startCommand(0, 1);
    }

    /** An app's delegate that writes down each callback. */
    public static class RecordingDelegate implements ElderexAreaDelegate {
        public final List<String> calls = new java.util.concurrent.CopyOnWriteArrayList<String>();
        public final List<ElderexEvent> fired = new java.util.concurrent.CopyOnWriteArrayList<ElderexEvent>();
        public boolean serverAnswer = true;

        public void positionChanged(Location location) {
            calls.add("position " + location.getLatitude() + "," + location.getLongitude());
        }

        public boolean notifyServer(java.net.URL url) {
            calls.add("notifyServer " + url);
            return serverAnswer;
        }

        public void areaEntered(ElderexArea area) {
            calls.add("entered " + area.id());
        }

        public void areaExited(ElderexArea area) {
            calls.add("exited " + area.id());
        }

        public void ruleFiredForEvent(ElderexEvent event) {
            fired.add(event);
            calls.add("fired " + event.area().id() + " " + event.eventKind() + " " + event.notification().shortText());
        }

        public void notifyUserForEvent(ElderexEvent event) {
            calls.add("notifyUser " + event.area().id());
        }

        /** @return the calls that start with the prefix */
        public List<String> calls(String prefix) {
            List<String> found = new ArrayList<String>();
            for (String call : calls) {
                if (call.startsWith(prefix)) {
                    found.add(call);
                }
            }
            return found;
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to ten seconds, idling the main looper, until the condition holds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            idle();
            Thread.sleep(20);
        }
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static Object get(Object target, String name) throws Exception {
        Class<?> type = target.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }
}
