package com.elderex.sdk;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.elderex.sdk.dao.DbHelper;
import com.elderex.sdk.service.ElderexService;

import java.net.URL;
import java.util.HashSet;
import java.util.List;

import unnamed.AreaFetcher;
import unnamed.FetchRequest;
import unnamed.FetchTask;
import unnamed.Log;

/**
 * Common base class for the SDK's area managers.
 */
abstract public class ElderexAreaManager {
    static final String TAG_ELDEREX_AREA_MANAGER = "ElderexAreaManager";

    protected boolean monitoring = false;

    private Location lastPosition;

    private HashSet<String> activeAreaIds;

    private ElderexAreaDelegate delegate;
    private String namespace = "";
    private String activeNamespace = "";
    private boolean automaticUserNotificationSending = true;
    private boolean automaticServerNotificationSending = true;
    private boolean traceMessageLogging = false;
    public Context context;
    public ElderexSDK sdk;

    protected AreaFetcher.Fetcher fetcher;

    protected DbHelper dbHelper;

    /** Construct a ElderexAreaManager for the given context. */
    public ElderexAreaManager(Context context, ElderexSDK elderexSDK) {
        activeAreaIds = new HashSet<String>();
        this.context = context;
        this.sdk = elderexSDK;
        // preferencePrefix() is abstract and runs here, before subclass fields are initialised, so
        // an override must not depend on subclass instance state.
        String prefKey = preferencePrefix() + "namespace";
        this.namespace = elderexSDK.getPreferenceString(prefKey, this.namespace);
        automaticUserNotificationSending = readPreference("automaticUserNotificationSendingIsEnabled", automaticUserNotificationSending);
        automaticServerNotificationSending = readPreference("automaticServerNotificationSendingIsEnabled", automaticServerNotificationSending);
        traceMessageLogging = readPreference("traceMessageLoggingIsEnabled", traceMessageLogging);
        // Takes a reference-counted helper from OpenHelperManager; finalize() releases it, so each
        // getHelper here needs exactly one releaseHelper.
        dbHelper = OpenHelperManager.getHelper(this.context, DbHelper.class);

        // Fixed starting position, so currentPosition() never returns null before the first
        // updatePosition() call.
        this.lastPosition = new Location("fused");
        this.lastPosition.setLatitude(48.888117);
        this.lastPosition.setLongitude(2.341806);
    }

    /** Release database connection. */
    @Override
    public void finalize() {
        // The fetcher is created lazily, so it may not exist yet.
        if (fetcher != null)
            fetcher.stop();
        OpenHelperManager.releaseHelper();
    }

    private AreaFetcher.Fetcher fetcher() {
        // fetchParams() is read once, when the fetcher is created; later changes to it do not
        // reach an existing fetcher.
        if (fetcher == null)
            fetcher = new AreaFetcher.Fetcher(this.context, this.sdk.getLogPoster(), this.fetchParams());
        return this.fetcher;
    }

    /** Get the request parameters used by the fetcher. */
    abstract protected FetchRequest fetchParams();

    /** Get the API path to use for this type of resource. */
    abstract public String apiPath();

    /**
     * Get the server url for this type of resource.
     * This resolves relative to the SDK's API authority.
     *
     * To change the path on the server, override apiPath.
     */
    final public String serverUrl() {
        String serverUrl = this.sdk.getApiAuthority();

        // If I didn't detect an enforced protocol, default to https
        if (!serverUrl.regionMatches(0, "http://", 0, 7) &&
                !serverUrl.regionMatches(0, "https://", 0, 8))
            serverUrl = "https://" + serverUrl;

        return serverUrl + apiPath();
    }

    /** SDK-specific prefix for preference keys. */
    abstract public String preferencePrefix();

    /** SDK-specific human readable name. */
    abstract protected String displayName();

    /** Namespace that was active when monitoring started. */
    final public String activeNamespace() {
        return activeNamespace;
    }

    /**
     * Set the SDK namespace. By default, this string is empty.
     * A string of null sets it to empty. Changing it clears the
     * stored data and refreshes the fetcher.
     */
    final public void setNamespace(String namespace) {
        // Null is treated as the empty namespace.
        if (namespace == null)
            namespace = "";

        // True when the namespace is unchanged; only a changed namespace clears stored data and
        // refreshes.
        boolean unchanged = this.namespace.equals(namespace);
        this.namespace = namespace;
        // The preference is written even when the value is unchanged.
        this.sdk.putPreferenceString(preferencePrefix() + "namespace", this.namespace);

        if (!unchanged) {
            // Takes a separate helper reference, released in finally, so the reference count stays
            // balanced even if deleteAll or refresh throws.
            DbHelper helper = OpenHelperManager.getHelper(context, DbHelper.class);
            try {
                // The data is cleared first, then the new namespace is saved, then the fetch is
                // refreshed, so the refresh runs against the new namespace. refresh() also creates
                // the fetcher if needed.
                helper.deleteAll();
                helper.saveNamespace(preferencePrefix(), this.namespace);
                fetcher().refresh();
            } finally {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /** Get SDK-specific preference value. */
    private boolean readPreference(String key, boolean default_) {
        return this.sdk.getPreferenceBoolean(preferencePrefix() + key, default_);
    }

    /** Set SDK-specific preference value. */
    private void writePreference(String key, boolean value_) {
        this.sdk.putPreferenceBoolean(preferencePrefix() + key, value_);
    }

    /**
     * Control whether user notifications are automatically sent.
     * The setting is stored in the preferences.
     */
    public void setEnableAutomaticUserNotificationSending(boolean enable) {
        this.automaticUserNotificationSending = enable;
        writePreference("automaticUserNotificationSendingIsEnabled", enable);
    }

    /** Query whether user notifications are automatically sent. */
    public boolean automaticUserNotificationSendingIsEnabled() {
        return this.automaticUserNotificationSending;
    }

    /**
     * Control whether server notifications are automatically sent.
     * The setting is stored in the preferences.
     */
    public void setEnableAutomaticServerNotificationSending(boolean enable) {
        this.automaticServerNotificationSending = enable;
        writePreference("automaticServerNotificationSendingIsEnabled", enable);
    }

    /** Query whether server notifications are automatically sent. */
    public boolean automaticServerNotificationSendingIsEnabled() {
        return this.automaticServerNotificationSending;
    }

    /** Enable writing trace messages of the log messages the SDK generates. */
    public void setEnableTraceMessageLogging(boolean enable) {
        this.traceMessageLogging = enable;
        writePreference("traceMessageLoggingIsEnabled", enable);
    }

    /** Query whether trace message logging is enabled. */
    public boolean traceMessageLoggingIsEnabled() {
        return this.traceMessageLogging;
    }

    /** Set an object to receive callbacks about areas entered and exited. */
    public void setAreaDelegate(ElderexAreaDelegate del) {
        this.delegate = del;
    }

    /** Get the ElderexAreaDelegate. */
    public ElderexAreaDelegate areaDelegate() {
        return this.delegate;
    }

    /**
     * Start monitoring the areas associated with current namespace. Reports callbacks
     * back to the ElderexAreaManager's delegate.
     */
    public Error start(Context context) {
        // A second start while monitoring does nothing. This method always returns null.
        if (isMonitoring())
            return null;

        // Ask ElderexService to start monitoring the active namespace
        activeNamespace = namespace;
        Intent intent = new Intent(context, ElderexService.class);
        intent.setAction(startAction());
        intent.putExtra("namespace", activeNamespace);
        context.startService(intent);

        Log.info(TAG_ELDEREX_AREA_MANAGER, String.format("%s monitoring started", displayName()));

        monitoring = true;
        return null;
    }

    /** Get the action to send for starting and stopping this module. */
    abstract protected String startAction();
    abstract protected String stopAction();

    /**
     * Stop monitoring areas and beacons.
     */
    public void stop(Context context) {
        if (isMonitoring()) {
            Intent intent = new Intent(context, ElderexService.class);
            intent.setAction(stopAction());
            context.startService(intent);

            Log.info(TAG_ELDEREX_AREA_MANAGER, String.format("%s monitoring stopped", displayName()));
        }
        // Cleared even when not monitoring, so stop is always safe to repeat.
        monitoring = false;
    }

    /** Test whether the ElderexAreaManager is currently monitoring areas. */
    public boolean isMonitoring() {
        return monitoring;
    }

    /** Start continuously fetching current areas. */
    public void startFetching() {
        AreaFetcher.Fetcher areaFetcher = fetcher();
        // Locks on the fetcher so that two concurrent calls cannot both see a null thread and
        // start two fetch threads.
        synchronized (areaFetcher) {
            // Already running
            if (areaFetcher.thread != null)
                return;
            areaFetcher.stopRequested = false;
            areaFetcher.done = false;
            areaFetcher.thread = new Thread(new FetchTask(areaFetcher), "Elderex Fetcher Thread");
            areaFetcher.thread.start();
        }
        // Scheduled outside the lock, and only on the call that started the thread.
        areaFetcher.scheduler.schedule(areaFetcher);
    }

    /** Stop continuously fetching areas. */
    public void stopFetching() {
        fetcher().stop();
    }

    /**
     * Request the areas from the server.
     */
    abstract public void reloadAreas();

    /** A snapshot of current position. */
    public Location currentPosition() {
        return this.lastPosition;
    }

    /** Get the areas currently synced to this device. */
    abstract public List<ElderexArea> areas();

    /** Check whether you are monitoring this area. */
    abstract public boolean areaIsMonitored(ElderexArea area);

    /** Check whether the current position is inside of this area. */
    public boolean areaIsActive(ElderexArea area) {
        // Area ids are kept in a set, so adding an area twice keeps one entry, and a single remove
        // clears it.
        return activeAreaIds.contains(area.id());
    }

    /** Indicates whether the area/beacon should be monitored. By default this is the given value. */
    public boolean shouldMonitor(boolean matchesNamespace) {
        return matchesNamespace;
    }

    /** Add an area to the set of areas the current position intersects. */
    protected void addActiveArea(ElderexArea area) {
        activeAreaIds.add(area.id());
    }

    /** Remove an area from the set of areas the current position intersects. */
    protected void removeActiveArea(ElderexArea area) {
        activeAreaIds.remove(area.id());
    }

    /**
     * Show the event's notification: open it directly if the app is in the
     * foreground, else post an Android system notification.
     */
    public void notifyUserForEvent(ElderexEvent event) {
        // Only post a system notification if the app is not in the foreground
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // May be null, which is treated as the app not being in the foreground.
        List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
        boolean isAppRunning = false;
        if (procInfos != null)
        {
            final String packageName = context.getPackageName();
            for (final ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
                // Only a foreground process whose name equals the package name counts, so a
                // foreground secondary process of the app does not count.
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && processInfo.processName.equals(packageName)) {
                    isAppRunning = true;
                    break;
                }
            }
        }

        if (isAppRunning) {
            ElderexNotification notification = event.notification();
            if (notification != null) {
                // A web page URL takes priority over a passbook URL. With neither, nothing is
                // shown in the foreground.
                if(!TextUtils.isEmpty(notification.getWebPageUrl())) {
                    ElderexSDK.getSharedInstance(context).displayWebPage(notification.getWebPageUrl());
                }
                else if(!TextUtils.isEmpty(notification.getPassbookUrl())) {
                    ElderexSDK.getSharedInstance(context).openSamsungWallet(notification.getPassbookUrl());
                }
            }
        } else {
            ElderexNotification notification = event.notification();
            if (notification != null) {
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                        .setContentText(notification.shortText())
                        .setWhen(System.currentTimeMillis())
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setAutoCancel(true)
                        .setSmallIcon(notification.getIconResId())
                        .setContentTitle(notification.title());

                if(!TextUtils.isEmpty(notification.getWebPageUrl())) {
                    // ElderexService handles this action when the user taps the notification
                    Intent intent = new Intent(context, ElderexService.class);
                    intent.setAction("com.elderex.sdk.service.ElderexService.action.DISPLAY_WEB_PAGE");
                    intent.putExtra("com.elderex.sdk.service.ElderexService.extra.URL", notification.getWebPageUrl());
                    // Request code 0 with FLAG_UPDATE_CURRENT means a later notification with the
                    // same action replaces the URL extra of the earlier pending intent.
                    PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder.setContentIntent(pendingIntent);
                }
                else if(!TextUtils.isEmpty(notification.getPassbookUrl())) {
                    // ElderexService handles this action when the user taps the notification
                    Intent intent = new Intent(context, ElderexService.class);
                    intent.setAction("com.elderex.sdk.service.ElderexService.action.OPEN_SAMSUNG_WALLET");
                    intent.putExtra("com.elderex.sdk.service.ElderexService.extra.URL", notification.getPassbookUrl());
                    PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder.setContentIntent(pendingIntent);
                }

                // If neither URL is set, there is no content intent, and tapping only dismisses
                // the notification through setAutoCancel.
                mBuilder.setOnlyAlertOnce(true);
                Notification n = mBuilder.build();
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Notification id 0 is always used, so each new notification replaces the previous
                // one.
                notificationManager.notify(0, n);

                // turn the screen on
                PowerManager.WakeLock screenOn = null;
                PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
                boolean isScreenOn = powerManager.isScreenOn();
                if (!isScreenOn) {
                    screenOn = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP, "NotificationWakeLock");
                    // The timed acquire releases the wake lock by itself after 5000 ms, so no
                    // release call is needed.
                    screenOn.acquire(5000);
                }
            }
        }
    }

    //region BEGIN Delegate Shims

    /** Call the delegate's positionChanged and catch exceptions. */
    public void positionChanged(Location currentPosition) {
        // The delegate is read once into a local, so a concurrent setAreaDelegate cannot swap it
        // mid-call. The same holds for each shim below.
        final ElderexAreaDelegate del = this.areaDelegate();
        try {
            if (del != null)
                del.positionChanged(currentPosition);
        } catch (Exception ex) {
            Log.error(TAG_ELDEREX_AREA_MANAGER,
                String.format("Caught exception %s in %s.positionChanged(%s)", ex, del, currentPosition));
            Log.error(TAG_ELDEREX_AREA_MANAGER, Log.stackTrace(ex));
        }
    }

    /** Call the delegate's notifyServer and catch exceptions. True without a delegate, false on an exception. */
    public boolean notifyServer(URL url) {
        final ElderexAreaDelegate del = this.areaDelegate();
        try {
            if (del != null)
                return del.notifyServer(url);
        } catch (Exception ex) {
            Log.error(TAG_ELDEREX_AREA_MANAGER,
                String.format("Caught exception %s in %s.notifyServer(%s)", ex, del, url));
            Log.error(TAG_ELDEREX_AREA_MANAGER, Log.stackTrace(ex));
            return false;
        }
        // With no delegate, the notification counts as handled.
        return true;
    }

    /** Call the delegate's areaEntered and catch exceptions. */
    public final void onAreaEntered(ElderexArea area) {
        final ElderexAreaDelegate del = this.areaDelegate();
        try {
            if (del != null)
                del.areaEntered(area);
        } catch (Exception ex) {
            Log.error(TAG_ELDEREX_AREA_MANAGER,
                String.format("Caught exception %s in %s.areaEntered(%s)", ex, del, area));
            Log.error(TAG_ELDEREX_AREA_MANAGER, Log.stackTrace(ex));
        }
    }

    /** Call the delegate's areaExited and catch exceptions. */
    public final void onAreaExited(ElderexArea area) {
        final ElderexAreaDelegate del = this.areaDelegate();
        try {
            if (del != null)
                del.areaExited(area);
        } catch (Exception ex) {
            Log.error(TAG_ELDEREX_AREA_MANAGER,
                String.format("Caught exception %s in %s.areaExited(%s)", ex, del, area));
            Log.error(TAG_ELDEREX_AREA_MANAGER, Log.stackTrace(ex));
        }
    }

    /** Call the delegate's ruleFiredForEvent and catch exceptions. */
    public final void onRuleFired(ElderexEvent event) {
        final ElderexAreaDelegate del = this.areaDelegate();
        try {
            if (del != null)
                del.ruleFiredForEvent(event);
        } catch (Exception ex) {
            Log.error(TAG_ELDEREX_AREA_MANAGER,
                String.format("Caught exception %s in %s.ruleFiredForEvent(%s)", ex, del, event));
            Log.error(TAG_ELDEREX_AREA_MANAGER, Log.stackTrace(ex));
        }
    }

    /** Call the delegate's notifyUserForEvent and catch exceptions. */
    public final void deliverUserNotification(ElderexEvent event) {
        final ElderexAreaDelegate del = this.areaDelegate();
        try {
            if (del != null)
                del.notifyUserForEvent(event);
        } catch (Exception ex) {
            Log.error(TAG_ELDEREX_AREA_MANAGER,
                   String.format("Caught exception %s in %s.notifyUserForEvent(%s)", ex, del, event));
            Log.error(TAG_ELDEREX_AREA_MANAGER, Log.stackTrace(ex));
        }
    }
    //endregion

     /** Return the last known location of the best enabled provider, or of GPS if there is none. */
    public Location lastKnownLocation() {
        LocationManager locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);

        Criteria criteria = new Criteria();
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        // The true flag restricts the choice to enabled providers; null means none matched.
        String locatorName = locationManager.getBestProvider(criteria, true);

        if (locatorName == null) {
            locatorName = LocationManager.GPS_PROVIDER;
        }
        // May return null when the provider has no cached fix.
        return locationManager.getLastKnownLocation(locatorName);
    }

    protected void updatePosition(Location loc) {
        // Without a new fix (no cached location) the last position stays.
        if (loc == null)
            return;
        // Stored before the delegate is called, so currentPosition() already returns the new
        // location inside the callback.
        lastPosition = loc;
        positionChanged(loc);
    }

    /** @return Context this ElderexAreaManager was initialized with. */
    final public Context context() {
        return context;
    }
}
