/*
 * Process-wide entry point that owns the SDK's persisted settings, its geofence and beacon
 * managers, and a binding to ElderexService. getSharedInstance creates the single instance and
 * binds the service; release unbinds it, and the next getSharedInstance binds it again. Settings
 * such as the API authority, notification limits and the next fetch time are read from
 * SharedPreferences in the constructor and written back by their setters. Setting the namespace
 * passes it on to the managers and the log poster and tries to register the device with the
 * server.
 */
package com.elderex.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.text.format.Time;

import com.elderex.sdk.log.LogPostRequest;
import com.elderex.sdk.service.ElderexService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import unnamed.AreaFetcher;
import unnamed.Log;
import unnamed.SamsungWallet;
import unnamed.UdidProvider;
import unnamed.UserRegistration;

/**
 * Interface with the SDK.
 * 
 */
public class ElderexSDK {

	/**
	 * Assigned inside the constructor, and never cleared.
	 */
	private static ElderexSDK instance;

	private SharedPreferences preferences;
	private ElderexGeofenceManager geofenceManager;
	private ElderexBeaconManager beaconManager;
    private String apiAuthority = "manager.vendor.example";
    private int globalDailyNotifications = 0;
    private int maximumDailyNotifications = 10;
    private Time nextFetchTime;
    /**
     * One hour, that is 60 * 60 = 3600 seconds, unless the "fetchPeriodSeconds" preference
     * overrides it.
     */
    private int fetchPeriodSeconds = 60 * 60;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.debug(TAG, "service connected");
            ElderexService.LocalBinder binder = (ElderexService.LocalBinder) service;
            // bindService connects asynchronously, so service stays null until this callback has
            // run; onServiceDisconnected leaves the last value in place.
            ElderexSDK.this.service = binder.getService();
        }

        public void onServiceDisconnected(ComponentName arg0) {
        }
    };
    /**
     * Stops a second bind before release, and stops an unbind when nothing is bound.
     */
    private boolean bound = false;

    private Context context;
    private AreaFetcher logPoster;

    private static final String TAG = "elderex.ElderexSDK";

    public ElderexService service;

    /**
     * Return the current version of the Android SDK
     * 
     * @return the SDK version
     */
    static public String getVersion() {
        return "1.0.0";
    }

    /**
     * @param context any context, its application context is used
     * @return non-null
     */
    static public ElderexSDK getSharedInstance(Context context) {
        // The service is bound on the first creation, and again after release() unbound it.
        if (instance == null) {
            // The application context lives as long as the process, so the singleton holds no
            // shorter-lived component.
            instance = new ElderexSDK(context.getApplicationContext());
        }
        if (!instance.bound) {
            Context applicationContext = context.getApplicationContext();
            // BIND_AUTO_CREATE starts the service if it is not already running.
            applicationContext.bindService(new Intent(applicationContext, ElderexService.class), instance.serviceConnection, Context.BIND_AUTO_CREATE);
            instance.bound = true;
        }

        return instance;
    }

    static public void startFromBoot(Context context) {
        Intent intent = new Intent(context, ElderexService.class);
        // The AFTER_BOOT action is what the service receives; this path creates no SDK instance.
        intent.setAction("com.elderex.sdk.service.ElderexService.action.AFTER_BOOT");
        context.startService(intent);
        Log.debug(TAG, "ElderexService start action");
    }

    /**
     * Release the SDK.
	 * @param context any context; the application context, which bound the service, unbinds it
     */
    public void release(Context context) {
        // The instance itself is kept, so its settings and managers survive a later
        // getSharedInstance.
        if (bound) {
            context.getApplicationContext().unbindService(serviceConnection);
            bound = false;
        }
    }

    public String namespace() {
        return getPreferenceString("namespace", "");
    }
	
    /**
     * Sets the namespace.
     * @param namespace namespace
     */
    public void setNamespace(String namespace) {
        // The namespace is persisted first, so everything below reads the new value.
        this.putPreferenceString("namespace", namespace);
        if (getBeaconManager() != null)
            getBeaconManager().setNamespace(namespace);
        if (getGeofenceManager() != null)
            getGeofenceManager().setNamespace(namespace);
        // getUltrasoundManager always returns null, so this branch never runs.
        if (getUltrasoundManager() != null)
            getUltrasoundManager().setNamespace(namespace);

        LogPostRequest.getInstance().setNamespace(namespace);
        LogPostRequest.getInstance().setUrl(getLogUrl(namespace));

        try {
            // A failure to register is only logged, and the namespace change still stands.
            this.registerUser(namespace, ElderexSDK.getUdid(context));
        } catch (Exception e) {
            Log.error(TAG, "While registering the user, Caught the exception %s", e);
            e.printStackTrace();
        }
    }

    public ElderexGeofenceManager getGeofenceManager() {
		return geofenceManager;
	}

    public ElderexBeaconManager getBeaconManager() {
		return beaconManager;
	}
	
	public ElderexUltrasoundManager getUltrasoundManager() {
		return null; 
    }

	public void setMaximumDailyNumberOfNotificationsAllowed(int allowed) {
        maximumDailyNotifications = allowed;
        // Kept in the field for reads and in preferences so the constructor can restore it.
        putPreferenceInt("maximumDailyNumberOfNotificationsAllowed", allowed);
	}

	public int maximumDailyNumberOfNotificationsAllowed() {
        return maximumDailyNotifications;
	}

    public int globalDailyNumberOfNotifications() {
		// The count belongs to the day stored beside it; on another day it is 0.
		return today().equals(getPreferenceString("globalDailyNotificationsDay", "")) ? globalDailyNotifications : 0;
	}

    private static String today() {
        // The device time zone decides where one day ends and the next begins.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public final String getApiAuthority() {
        return apiAuthority;
    }

    public final void displayWebPage(String url) {
        Log.debug(TAG, "(displayWebPage (url %s))", url);

        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("webpage", url);
        // Starting an activity from a non-activity context, such as this application context,
        // needs FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public final void openSamsungWallet(String wallet_url) {
        Log.debug(TAG, "(openSamsungWallet (url %s))", wallet_url);
        SamsungWallet samsungWallet = SamsungWallet.getInstance(context);
        if (SamsungWallet.isAvailable(context)) {
            samsungWallet.open(context, wallet_url);
        }
        else {
            Log.warn(TAG, "openSamsungWallet is not available.");
        }
    }

    private ElderexSDK(Context context) {
        Log.init();

        this.context = context;

        preferences = context.getSharedPreferences("com.elderex.sdk.PREFERENCE_ELDEREX", Context.MODE_PRIVATE);

        geofenceManager = new ElderexGeofenceManager(context, this);
        beaconManager = new ElderexBeaconManager(context, this);

        // Each setting keeps its field initializer as the fallback when no preference is stored.
        apiAuthority = getPreferenceString("elderexApiAuthority", apiAuthority);
        globalDailyNotifications = getPreferenceIntWithDefault("globalDailyNumberOfNotifications", globalDailyNotifications);
        maximumDailyNotifications = getPreferenceIntWithDefault("maximumDailyNumberOfNotificationsAllowed", maximumDailyNotifications);

        nextFetchTime = new Time();
        nextFetchTime.setToNow();
        // Formatting now as the fallback value means the parse always receives a valid RFC 3339
        // string.
        nextFetchTime.parse3339(getPreferenceString("nextFetchTime", nextFetchTime.format3339(false)));

        fetchPeriodSeconds = getPreferenceIntWithDefault("fetchPeriodSeconds", fetchPeriodSeconds);

        // Set before the constructor returns, so calls made while it runs already see it.
        ElderexSDK.instance = this;

        // The stored namespace, or "" on a first run, which gives a log URL ending in
        // "/u_applications//log".
        final String namespace = namespace();
        LogPostRequest.getInstance().setNamespace(namespace);
        LogPostRequest.getInstance().setUrl(getLogUrl(namespace));
        LogPostRequest.getInstance().setLogPoster(getLogPoster());
        LogPostRequest.getInstance().setContext(this.context);
        try {
            this.registerUser(namespace, ElderexSDK.getUdid(context));
        } catch (Exception e) {
            // Unlike setNamespace, this only prints the failure.
            e.printStackTrace();
        }
    }

    private String getLogUrl(String namespace) {
        // With namespace "abc", the result is the base URL followed by "/u_applications/abc/log".
        return getBaseUrl() + "/u_applications/" + namespace + "/log";
    }

    public final String getFindOrCreateUserUrl() {
        return getBaseUrl() + "/u_app_users/find_or_create_by_udid";
    }

    // Prefixes the API authority with https:// unless it already has a scheme
    private String getBaseUrl() {
        String prefix = "https://";
        String apiUrl = apiAuthority;
        if (!apiUrl.regionMatches(0, "http://", 0, 7) &&
                !apiUrl.regionMatches(0, "https://", 0, 8)) {
            apiUrl = prefix + apiUrl;
        }
        return apiUrl;
    }

    /**
     * Unlike getSharedInstance, this needs no context and never binds the service.
     */
    public static ElderexSDK requireSharedInstance() throws Exception {
        if (instance == null)
            throw new Exception("ElderexSDK should be initialized with a context first.");
        return instance;
    }

    public final void incrementGlobalDailyNotifications() {
        // Synchronized so the increment and the persisted value stay in step across threads.
        // The first notification of a day starts the count again.
        synchronized(this) {
            // If the stored day is yesterday with a count of 7, the getter returns 0 and the count
            // becomes 1.
            globalDailyNotifications = globalDailyNumberOfNotifications() + 1;
            putPreferenceString("globalDailyNotificationsDay", today());
            putPreferenceInt("globalDailyNumberOfNotifications", globalDailyNotifications);
        }
    }

    public final String getPreferenceString(String name, String default_value) {
        return preferences.getString(name, default_value);
    }

    public final boolean getPreferenceBoolean(String name, boolean default_value) {
        return preferences.getBoolean(name, default_value);
    }

    private int getPreferenceIntWithDefault(String name, int default_value) {
        return preferences.getInt(name, default_value);
    }

    public final int getIntPreference(String key) {
        return getPreferenceIntWithDefault(key, 0);
    }

    public final void putPreferenceString(String name, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(name, value);
        // commit writes synchronously and returns a success flag, which is ignored here.
        editor.commit();
    }

    public final void putPreferenceBoolean(String name, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(name, value);
        editor.commit();
    }

    public final void putPreferenceInt(String name, int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(name, value);
        editor.commit();
    }

    public final Time getNextFetchTime() {
        return nextFetchTime;
    }

    public final void setNextFetchTime(Time nextFetchTime) {
        this.nextFetchTime = nextFetchTime;
        // Stored in RFC 3339 form, which the constructor parses back.
        putPreferenceString("nextFetchTime", nextFetchTime.format3339(false));
    }

    public final int getFetchPeriodSeconds() {
        return fetchPeriodSeconds;
    }

    public final AreaFetcher getLogPoster() {
        if (logPoster == null)
            logPoster = new AreaFetcher(context);
        return logPoster;
    }

    public static String getUdid(Context context) throws Exception {
        // UdidProvider is initialized on the first call only.
        if (!UdidProvider.isInitialized()) {
            UdidProvider.initialize(context);
        }
        return UdidProvider.getUdid();
    }

    public final ElderexService getService() {
        return service;
    }

    private void registerUser(String namespace, String udid) {
        Log.debug(TAG, "(registerUser (namespace %s) (UDID %s))", namespace, udid);

        UserRegistration requestSender = UserRegistration.getInstance();

        String findOrCreateUserUrl = getFindOrCreateUserUrl();
        // Skipped when already registered or when the poster is unavailable; it is tried again
        // only on the next setNamespace call or when a new instance is constructed.
        if (!requestSender.isRegistered(context)) {
            AreaFetcher logPoster = getLogPoster();
            boolean availableForLogging = logPoster.isAvailable();
            if (availableForLogging) {
                requestSender.register(context, findOrCreateUserUrl, udid, namespace);
            }
        }
    }
}
