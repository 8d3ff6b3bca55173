package com.elderex.sdk;

import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.location.Location;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.elderex.sdk.counter.EventCounter;
import com.elderex.sdk.counter.EventCounterPersistor;
import com.elderex.sdk.counter.EventGroupCounter;
import com.elderex.sdk.counter.EventGroupCounterPersistor;
import com.elderex.sdk.dto.Area;
import com.elderex.sdk.dto.RuleAction;
import com.elderex.sdk.log.CollectLogData;
import com.elderex.sdk.log.LogItem;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import unnamed.NotificationRequest;
import unnamed.ServerNotifier;
import unnamed.RegionKind;
import unnamed.TransitionType;
import unnamed.LogCategory;
import unnamed.Log;
import unnamed.UdidProvider;
import unnamed.JsonRequestCallback;

/**
 * Abstract area that holds rules and rules handling logic.
 */
public abstract class ElderexArea implements Serializable {

    @DatabaseField(canBeNull = false, columnName = "id", id = true)
    @SerializedName("id")
    protected String mId;

    @DatabaseField(canBeNull = false, columnName = "name")
    @SerializedName("name")
    protected String mName = "";

    @DatabaseField(columnName = "address")
    @SerializedName("address")
    protected String mAddress = "";

    @DatabaseField(columnName = "groupId")
    @SerializedName("group_id")
    protected String mGroupId;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "timezone")
    @SerializedName("timezone")
    protected ElderexTimezone mTimezone;

    @DatabaseField(dataType = DataType.DATE, columnName = "startDatetime")
    @SerializedName("start")
    protected Date mStartDatetime;


    @DatabaseField(dataType = DataType.DATE, columnName = "endDatetime")
    @SerializedName("end")
    protected Date mEndDatetime;

    @DatabaseField(dataType = DataType.DATE, columnName = "lastUpdatedDatetime")
    @SerializedName("updated_at")
    protected Date mLastUpdatedDatetime = new Date();

    /**
     * Not persisted; see getSchedule.
     */
    @SerializedName("opening_hours")
    protected ElderexOpenInterval mSchedule;


    /**
     * Eager: rules are loaded together with the area.
     */
    @ForeignCollectionField(eager = true)
    @SerializedName("rules_actions")
    protected Collection<ElderexRule> mRules;

    /**
     * @return The id identifying this area.
     */
    public String id() { return mId.toString(); }

    /**
     * @return A human readable name for this area.
     */
    public String name() { return mName; }

    /**
     * @return A human readable address for this area.
     */
    public String address() { return mAddress; }

    /**
     * @return Area group id that this area belongs to
     */
    public String groupId() { return mGroupId; }

    /**
     * Return area's timezone
     * @return The timezone of this area
     */
    public TimeZone timezone() { return new SimpleTimeZone(mTimezone.offsetSeconds() * 1000, mTimezone.timezoneId()); }

    /**
     * Returns start datetime of this area.
     * @return A Date object describing start datetime
     */
    public Date startDatetime() { return mStartDatetime; }

    /**
     * Returns end datetime of this area.
     * @return A Date object describing end datetime
     */
    public Date endDatetime() { return mEndDatetime; }

    /**
     * Returns last updated datetime of this area.
     * @return A Date object describing last updated datetime
     */
    public Date lastUpdatedDatetime() { return mLastUpdatedDatetime; }

    /**
     * A class representing a scheduled operation period of a particular area
     * @return ElderexOpenInterval
     */
    public final ElderexOpenInterval getSchedule(){
        // mSchedule has no DatabaseField, so an area loaded from the database starts without one.
        // It is built on first use from area type followed by id, e.g. type "B" and id "42" give
        // "B42".
        synchronized (this){
            if (mSchedule == null){
                mSchedule = new ElderexOpenInterval(getAreaType()+id());
            }
        }
        return mSchedule;
    }

    /**
     * Every area may have multiple rules to handle.
     * @return A list of rules for this area.
     */
    public List<ElderexRule> rules() {
        // Returns a copy, so callers cannot change the area's rules; mRules must not be null.
        return new ArrayList<ElderexRule>(mRules);
    }

    /**
     * Returns true if this area belongs to certain area group
     * @return true if group specified, false otherwise
     */
    public boolean hasGroupId(){
        // An empty group id counts as no group.
        return mGroupId != null && !TextUtils.isEmpty(mGroupId);
    }

    public final ElderexTimezone getTimezone(){
        return mTimezone;
    }

    protected ElderexArea() {
    }

    public ElderexArea(Area area) {
        mId = area.id;
        mGroupId = area.group_id;
        mName = area.name;
        mAddress = area.address;
        mStartDatetime = area.start;
        mEndDatetime = area.end;
        mTimezone = new ElderexTimezone(area.timezone);
        mSchedule = new ElderexOpenInterval(area.schedule);
        // Overwrites the creation-time default with the server's update time.
        mLastUpdatedDatetime = area.updated_at;
        // area.rules_actions must not be null.
        mRules = new ArrayList<ElderexRule>(area.rules_actions.size());
        for(RuleAction action : area.rules_actions) {
            mRules.add(new ElderexRule(action));
        }
    }

    private transient Timer latchTimer;
    private transient TimerTask latchTask;

    public final void scheduleRule(final ElderexRule ruleCopy, final ElderexEvent eventCopy) {
        boolean applyNow = false;
        // Only one latch task is kept per area: each call cancels any pending one, so when events
        // arrive within the latch time only the latest rule and event pair is applied once the
        // delay runs out.
        synchronized(this) {
            // If there's a latch task present, cancel it
            if (latchTask != null) {
                latchTask.cancel();
                latchTask = null;
                // Purge drops the cancelled task from the timer queue so repeated rescheduling
                // does not pile up dead entries.
                latchTimer.purge();
            }

            int latchTime = ruleCopy.antecedant().latchTime();
            if (latchTime == 0) {
                applyNow = true;
            } else {
                latchTask = new TimerTask() {
                    @Override
                    public final void run() {
                        // Runs on the timer thread, not on the thread that scheduled it.
                        applyRule(ruleCopy, eventCopy);
                    }
                };

                // Initialise timer if it's not already available
                if (latchTimer == null) {
                    // Created once and reused for every later latch of this area.
                    latchTimer = new Timer("ElderexArea Latch Timer");
                }

                // Latch time is in seconds, so 30 gives a delay of 30000 ms; a negative value
                // makes Timer.schedule throw.
                latchTimer.schedule(latchTask, 1000L * latchTime);
            }
        }

        // applyRule runs outside the lock, on the caller's thread, so a slow rule does not hold up
        // other callers of scheduleRule or getSchedule.
        if (applyNow) {
            this.applyRule(ruleCopy, eventCopy);
        }
    }

    /*
     * Returns the stored count of events of the given kind for this area
     */
    private int countEvent(int eventKind){
        // Any failure yields 0, which the count checks in applyRule treat as no events recorded.
        int cnt = 0;
        EventCounter counter = new EventCounter();
        counter.setAreaId(id());
        counter.setAreaType(getAreaType());
        counter.setEventKind(eventKind);
        try {
            cnt = EventCounterPersistor.getInstance(getAreaManager().context()).count(counter);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cnt;
    }

    /**
     * Returns the stored count of events of the given kind for this area's group
     */
    private int countGroupEvent(int eventKind){
        // Same fallback to 0 as countEvent.
        int cnt = 0;
        EventGroupCounter counter = new EventGroupCounter();
        counter.setAreaId(id());
        counter.setAreaType(getAreaType());
        counter.setEventKind(eventKind);
        counter.setGroupId(groupId());
        try {
            cnt = EventGroupCounterPersistor.getInstance(getAreaManager().context()).count(counter);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cnt;
    }

    protected final String getUdid() throws Exception {
        // Initialised lazily with the area manager's context on first use.
        if (!UdidProvider.isInitialized()) {
            UdidProvider.initialize(getAreaManager().context());
        }
        return UdidProvider.getUdid();
    }

    private String expandTemplate(final String urlTemplate, final ElderexEvent event) throws Exception {
        // A null template yields null, so an absent web page or passbook URL stays null on the
        // notification.
        if (urlTemplate == null) {
            return null;
        }

        // The id comes from the event's area, not from this instance.
        String url = urlTemplate
                .replaceAll("\\{namespace\\}", getAreaManager().activeNamespace())
                .replaceAll("\\{udid\\}", getUdid())
                .replaceAll("\\{id\\}", event.area().id());

        // Handle '{lat}' and '{lng}' values
        Location currentPosition = getAreaManager().currentPosition();
        // Without a current position, {lat} and {lng} stay in the URL literally. For example,
        // "{namespace}/{id}" with namespace "ns" and area id "7" expands to "ns/7".
        if (currentPosition != null) {
            url = url
                    .replaceAll("\\{lat\\}", String.valueOf(currentPosition.getLatitude()))
                    .replaceAll("\\{lng\\}", String.valueOf(currentPosition.getLongitude()));
        }

        return url;
    }

    protected static AreaResponse buildResponse(final ElderexRule rule) {
        final ElderexRule.Action action = rule.action();
        AreaResponse response = new AreaResponse(action.getPayload());
        response.webPageUrl = action.webPageUrlTemplate();
        response.passbookUrl = action.passbookUrlTemplate();
        return response;
    }

    /**
     * Outcome of a rule check: alert text, payload and URLs to open.
     */
    public static final class AreaResponse {
        boolean noAlert = true;
        String alertBody;
        String webPageUrl;
        String passbookUrl;
        JSONObject response;

        public AreaResponse() {
        }

        public AreaResponse(final JSONObject response) {
            this.response = response;
            // noAlert is true when "alertBody" is missing or JSON null.
            this.noAlert = this.response.isNull("alertBody");
            this.alertBody = this.response.optString("alertBody", null);
        }

        public AreaResponse(final String payload) {
            this(ElderexRule.Action.parsePayload(payload));
        }
    }

    public static final class ServerResponseHandler implements JsonRequestCallback {
        private ElderexArea area;
        AreaResponse response;
        private ElderexRule rule;

        public ServerResponseHandler(final ElderexArea area, final ElderexRule rule) {
            this.area = area;
            this.rule = rule;
        }

        @Override
        public final void onResponse(JSONObject res) throws Exception {
            Log.debug("ElderexArea", "notify server response: %s", res);
            // If the decision is null, no alert is sent.
            final String decision = res.optString("decision");
            if (decision == null) {
                response = new AreaResponse();
            } else if (decision.equalsIgnoreCase("enable")) {
                response = ElderexArea.buildResponse(rule);
            } else if (decision.equalsIgnoreCase("notify")) {
                final String payload = res.optString("notify_user");

                response = new AreaResponse(payload);
                // A missing key yields an empty string from optString, not null.
                response.webPageUrl = res.optString("open_url");
                response.passbookUrl = res.optString("open_pbk");
            } else {
                response = new AreaResponse();
            }
        }

        @Override
        public final void onError(Exception e, final String urlString) {
            // If there's an error posting to the server or an exception
            // occurs, fall back to a response without alert
            response = new AreaResponse();
            e.printStackTrace();
            Log.error("ElderexArea",
                    String.format(
                            "Caught exception %s while notifying server for area %s at url %s",
                            e,
                            area,
                            urlString)
            );
            Log.error("ElderexArea", Log.stackTrace(e));

            // Errors are also broadcast with action "com.elderex.sdk.error" and an "errorMsg" extra.
            // Broadcast failures are swallowed so the callback never throws.
            try{
                final String errorMsg = String.format("%s: %s", "ElderexArea", e);
                final Context context = area.getAreaManager().context();
                Intent errorIntent = new Intent();
                errorIntent.setAction("com.elderex.sdk.error");
                errorIntent.putExtra("errorMsg", errorMsg);
                context.sendBroadcast(errorIntent);
            } catch (Exception ex) {
                // do nothing
            }
        }
    }

    /**
     * Region type as a String, used for counters and logs
     * @return the area type code
     */
    public abstract String getAreaType();

    /**
     * Getter for the area manager
     * @return elderex area manager
     * @throws Exception if can't obtain an area manager
     */
    public abstract ElderexAreaManager getAreaManager() throws Exception;

    /**
     * Applies a rule for this area: counts the event, checks the rule's conditions
     * and delivers the resulting notification.
     * @param rule The rule to be fired
     * @param event The event being processed by this rule.
     */
    public final void applyRule(final ElderexRule rule, final ElderexEvent event){
        /* Check whether event matches the rule antecedant's requirement */
        try{
            // Every failure in this method is logged at the end and never rethrown, so the caller
            // gets no signal that the rule was not applied.
            int eventKind = event.eventKind();
            // A rule only applies to events of its own kind.
            if (rule.antecedant().triggerMask() != eventKind) {
                return;
            }

        /* Count events by kind */
            EventCounter counter = new EventCounter();
            counter.setAreaId(id());
            counter.setAreaType(getAreaType());
            counter.setEventKind(eventKind);
            // Recording and logging share one try: a failure is only printed and evaluation
            // continues, so the rule may then be judged against an unchanged count.
            try {
                EventCounterPersistor.getInstance(getAreaManager().context()).record(counter);

            /* Add log */
                // Area type "B", in any case, is logged as a beacon; anything else as a geofence.
                RegionKind regionKind = getAreaType().equalsIgnoreCase("B") ? RegionKind.beacon : RegionKind.geofence;
                TransitionType transitionType = TransitionType.on_entry;
                // Event kind 2 is logged as an exit; every other kind as an entry.
                if(eventKind == 2)
                    transitionType = TransitionType.on_exit;
                LogCategory category = LogCategory.trigger;
                String udid = getUdid();
                CollectLogData.add(new LogItem(category, transitionType, regionKind, mId.toString(), udid));
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        /* Count group events if any */
            if (hasGroupId()){
                EventGroupCounter groupCounter = new EventGroupCounter();
                groupCounter.setAreaId(id());
                groupCounter.setAreaType(getAreaType());
                groupCounter.setEventKind(eventKind);
                groupCounter.setGroupId(groupId());
                try {
                    EventGroupCounterPersistor.getInstance(getAreaManager().context()).record(groupCounter);
                } catch (SQLException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            /* Check notification limit, validity period and opening hours */
            Date nowDate = new Date();
            ElderexSDK sdk = ElderexSDK.requireSharedInstance();
            ElderexAreaManager manager = getAreaManager();
            // Rejects when the daily limit is already reached, when now is not strictly after
            // start or not strictly before end, or outside opening hours. A null start or end date
            // throws, and the outer catch ends the rule without notifying.
            if (sdk.globalDailyNumberOfNotifications() >= sdk.maximumDailyNumberOfNotificationsAllowed()
                || !startDatetime().before(nowDate) || !nowDate.before(endDatetime())
                || !getSchedule().isWithinOpenHours(nowDate)
                // Check event and group-event count
                || (!rule.antecedant().hasNoMinimumEventCount() && rule.antecedant().minimumEventCount() > countEvent(eventKind))
                || (!rule.antecedant().hasNoMaximumEventCount() && countEvent(eventKind) > rule.antecedant().maximumEventCount())
                || (hasGroupId() && !rule.antecedant().hasNoMinimumGroupEventCount() && rule.antecedant().minimumGroupEventCount() > countGroupEvent(eventKind))
                || (hasGroupId() && !rule.antecedant().hasNoMaximumGroupEventCount() && countGroupEvent(eventKind) > rule.antecedant().maximumGroupEventCount())) {

                return;
            }

            /* Check whether child instance matches event */
            if(!matchesEvent(rule, event))
                return;

            /*
             * Check in with the server to make sure we can send the notification
             */
            AreaResponse areaResponse;
            if (rule.action().hasServerNotificationUrlTemplate()) {

                // callback.response is read right after send, so send must have run the callback
                // before returning; otherwise the response is null and the outer catch ends the
                // rule.
                if (manager.automaticServerNotificationSendingIsEnabled()) {
                    final String urlString = expandTemplate(
                        rule.action().serverNotificationUrlTemplate(), event);
                    final ServerNotifier notifier = new ServerNotifier(getAreaManager().context());
                    final ServerResponseHandler callback =
                        new ElderexArea.ServerResponseHandler(this, rule);

                    notifier.send(new NotificationRequest(urlString, callback));
                    areaResponse = callback.response;
                } else {
                    final URL serverNotificationUrl =
                        new URL(expandTemplate(rule.action().serverNotificationUrlTemplate(), event));

                    boolean serverResponse = getAreaManager().notifyServer(serverNotificationUrl);
                    if (!serverResponse) {
                        areaResponse = new AreaResponse();
                    } else {
                        areaResponse = buildResponse(rule);
                    }
                }

                // Only the server path can veto here; both paths still need a non-empty alert body
                // below.
                if (areaResponse.noAlert) {
                    return;
                }
            } else {
                areaResponse = buildResponse(rule);
            }

            if (areaResponse.alertBody == null
                || TextUtils.isEmpty(areaResponse.alertBody)) {

                return;
            }

            // Fill the notification from the response
            ElderexNotification notification = event.notification();
            notification.setShortText(areaResponse.alertBody);
            // URL templates are expanded only now, with the same placeholders as the server URL.
            notification.setWebPageUrl(expandTemplate(areaResponse.webPageUrl, event));
            notification.setPassbookUrl(expandTemplate(areaResponse.passbookUrl, event));

            // Called before the global counter is incremented and before delivery.
            manager.onRuleFired(event);

            // Update global counters
            sdk.incrementGlobalDailyNotifications();

            // Check if the maximum number of global notifications per day has been reached...
            if (sdk.globalDailyNumberOfNotifications() > sdk.maximumDailyNumberOfNotificationsAllowed()) {
                return;
            }

            /*
             * Notify the user automatically if enabled, otherwise hand the event
             * to the manager for delivery.
             */
            if (manager.automaticUserNotificationSendingIsEnabled()) {
                // Either the manager notifies the user itself, or the event is handed over for the
                // app to deliver.
                manager.notifyUserForEvent(event);
            } else {
                manager.deliverUserNotification(event);
            }

        }catch (Exception e){
            Log.error("ElderexArea", "Caught exception %s while applying rule %s for area %s", e, rule, this);
            Log.error("ElderexArea", Log.stackTrace(e));
        }
    }

    /**
     * Hook for subclasses to reject an event after all generic checks have passed; by default
     * every event matches.
     */
    protected boolean matchesEvent(ElderexRule rule, ElderexEvent event){
            return true;
    }

}
