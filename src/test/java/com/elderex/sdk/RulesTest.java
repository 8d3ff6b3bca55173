/*
 * Checks how a stored area's rules decide whether to fire, and how the user is notified. Areas are
 * stored through GeofenceResponseHandler from JSON built by area(), each with one on_entry rule.
 * enter() then calls scheduleRule with an event of the given kind, so no transition is needed.
 * setUp puts the app in the background, so alerts become notifications; foreground(true) opens a
 * web page instead. The last test checks opening hours with breaks directly.
 */
package com.elderex.sdk;

import static com.elderex.sdk.SdkHost.app;
import static com.elderex.sdk.SdkHost.preferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.elderex.sdk.dto.Interval;
import com.elderex.sdk.dto.Schedule;
import com.elderex.sdk.dto.Week;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** Applying an area's rules and notifying the user, through scheduleRule on stored areas. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private static final String ACTION = "com.elderex.sdk.service.ElderexService.action.";
    private final SdkHost.RecordingDelegate delegate = new SdkHost.RecordingDelegate();
    private ElderexSDK sdk;
    private ElderexGeofenceManager geofences;
    private String server;

    @Before
    public void setUp() throws Exception {
        // Base URL for notify_server templates that must reach the stub server.
        server = "http://127.0.0.1:" + SdkHost.server().port();
        SdkHost.noScheduledFetch();
        SdkHost.installPlayServices();
        sdk = SdkHost.newSdk();
        sdk.setNamespace("demo");
        geofences = sdk.getGeofenceManager();
        geofences.setAreaDelegate(delegate);
        geofences.start(app());
        foreground(false);
    }

    /** Stores geofences whose one on_entry rule takes the given rule and action fields. */
    private void store(String... areas) throws Exception {
        // Feeds the handler a JSON answer holding the given areas, as a fetch would.
        new ElderexGeofenceManager.GeofenceResponseHandler(app()).onResponse(new JSONObject(
                "{\"query_params\":{},\"u_geofences\":[" + String.join(",", areas) + "]}"));
    }

    private static String area(String id, String group, String start, String end, String rule, String action) {
        // group goes in unquoted, so callers pass null or an already quoted string such as
        // "\"grp\"". rule and action are appended inside their objects, so each must be empty or
        // start with a comma. notify_user is JSON text inside a string, with alert body "Hello "
        // plus the id.
        return "{\"id\":\"" + id + "\",\"name\":\"" + id + "\",\"timezone\":\"UTC\",\"group_id\":" + group
                + ",\"start\":\"" + start + "\",\"end\":\"" + end + "\",\"lat\":48.88,\"lng\":2.34,\"radius\":100,"
                + "\"rules_actions\":[{\"id\":\"r" + id + "\",\"rule\":{\"trigger\":\"on_entry\"" + rule + "},"
                + "\"action\":{\"notify_user\":\"{\\\"alertBody\\\":\\\"Hello " + id + "\\\"}\"" + action + "}}]}";
    }

    private static String area(String id, String rule, String action) {
        // A validity period around the present, and no group.
        return area(id, null, "2020-01-01T00:00:00Z", "2099-01-01T00:00:00Z", rule, action);
    }

    /** Schedules the area's rule for an event, as the managers do. */
    private ElderexNotification enter(String id, int kind) {
        for (ElderexGeofence geofence : geofences.geofences()) {
            if (geofence.id().equals(id)) {
                // Only the first rule, which is the one area() builds.
                ElderexRule rule = geofence.rules().get(0);
                ElderexNotification notification = new ElderexNotification(rule.action().getPayload(),
                        rule.action().webPageUrlTemplate(), rule.action().passbookUrlTemplate());
                // scheduleRule makes the checks and fires; the test sees the outcome through the
                // delegate and the returned notification.
                geofence.scheduleRule(rule, new ElderexGeofenceEvent(kind, geofence, notification));
                return notification;
            }
        }
        throw new AssertionError(id);
    }

    private void foreground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app().getPackageName();
        // The only listed process is this app, so its importance alone decides whether it counts
        // as foreground.
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void anAlertRuleFiresAndNotifiesTheUser() throws Exception {
        // {id} and {namespace} are filled into g1's URL, and {udid} into g2's.
        store(area("g1", "", ",\"open_url\":\"https://shop.example/{id}?ns={namespace}\""),
                area("g2", "", ",\"open_pbk\":\"https://wallet.example/{udid}\""));
        enter("g1", 1);
        assertEquals(Arrays.asList("fired g1 1 Hello g1"), delegate.calls("fired"));
        assertEquals(1, sdk.globalDailyNumberOfNotifications());
        Notification notification = notifications().get(0);
        assertEquals("Hello g1", shadowOf(notification).getContentText());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Tapping goes to the service's web page action, with the filled URL as its extra.
        assertEquals(ACTION + "DISPLAY_WEB_PAGE", tap.getAction());
        assertEquals("https://shop.example/g1?ns=demo", tap.getStringExtra("com.elderex.sdk.service.ElderexService.extra.URL"));

        enter("g2", 1);
        tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        // An open_pbk action gives the wallet action, with the udid filled in.
        assertEquals(ACTION + "OPEN_SAMSUNG_WALLET", tap.getAction());
        assertEquals("https://wallet.example/" + ElderexSDK.getUdid(app()), tap.getStringExtra("com.elderex.sdk.service.ElderexService.extra.URL"));

        foreground(true);
        // In the foreground the page opens at once in WebActivity, with the same filled URL.
        enter("g1", 1);
        Intent page = shadowOf(app()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://shop.example/g1?ns=demo", page.getStringExtra("webpage"));

        // With automatic user notifications off, the delegate's notifyUser takes the call. It is
        // still counted: g1, g2, the foreground g1 and this one make four.
        geofences.setEnableAutomaticUserNotificationSending(false);
        enter("g1", 1);
        assertEquals(Arrays.asList("notifyUser g1"), delegate.calls("notifyUser"));
        assertEquals(4, sdk.globalDailyNumberOfNotifications());
    }

    @Test
    public void aServerNotificationRuleAsksTheServerFirst() throws Exception {
        // {lat} and {lng} are filled from the manager's current position, 48.888117 and 2.341806
        // in the expected request.
        String template = ",\"notify_server\":\"" + server + "/notify/{namespace}/{id}?udid={udid}&lat={lat}&lng={lng}\"";
        // g9 points at port 1, where nothing answers, to cause a ConnectException.
        store(area("g1", "", template), area("g2", "", template), area("g3", "", template),
                area("g9", "", ",\"notify_server\":\"http://127.0.0.1:1/notify/{id}\""));
        int before = SdkHost.server().requests().size();
        enter("g1", 1);
        assertEquals(Arrays.asList("fired g1 1 Hello g1"), delegate.calls("fired"));
        assertEquals("GET /notify/demo/g1?udid=" + ElderexSDK.getUdid(app()) + "&lat=48.888117&lng=2.341806",
                SdkHost.requests(before, "/notify/").get(0));

        // The stub server's answer for g2 replaces both the fired message and the notification's
        // web page URL.
        ElderexNotification notification = enter("g2", 1);
        assertEquals("fired g2 1 Station offer from the server", delegate.calls("fired").get(1));
        assertEquals("https://shop.example/station", notification.getWebPageUrl());

        // g3's answer and g9's error both stop the rule, so fired stays at 2; g9's error is
        // broadcast with its errorMsg.
        enter("g3", 1);
        enter("g9", 1);
        assertEquals(2, delegate.calls("fired").size());
        assertTrue(shadowOf(app()).getBroadcastIntents().get(0).getStringExtra("errorMsg").contains("ConnectException"));

        // With automatic sending off, the delegate decides: false drops the first entry, and true
        // lets the second fire. Neither sends a request, so only the three from g1, g2 and g3 are
        // counted.
        geofences.setEnableAutomaticServerNotificationSending(false);
        delegate.serverAnswer = false;
        enter("g1", 1);
        delegate.serverAnswer = true;
        enter("g1", 1);
        assertEquals(2, delegate.calls("notifyServer " + server + "/notify/demo/g1").size());
        assertEquals(3, delegate.calls("fired").size());
        assertEquals(SdkHost.requests(before, "/notify/").toString(), 3, SdkHost.requests(before, "/notify/").size());
    }

    @Test
    public void theKindTheDailyMaximumAndTheValidityPeriodStopARule() throws Exception {
        // Each area fails one condition: kind 2 against an on_entry rule, a period starting in
        // 2098, one that ended in 2021, and a rule with no trigger.
        store(area("g1", "", ""), area("early", null, "2098-01-01T00:00:00Z", "2099-01-01T00:00:00Z", "", ""),
                area("late", null, "2020-01-01T00:00:00Z", "2021-01-01T00:00:00Z", "", ""),
                area("untriggered", "", "").replace("\"trigger\":\"on_entry\"", "\"latch_time\":\"0\""));
        enter("g1", 2);
        enter("early", 1);
        enter("late", 1);
        enter("untriggered", 1);
        assertTrue(delegate.calls("fired").isEmpty());
        // None of these refusals is logged under ElderexArea.
        assertTrue(ShadowLog.getLogsForTag("ElderexArea").isEmpty());

        // With a daily cap of one, the first g1 fires and the second is refused.
        sdk.setMaximumDailyNumberOfNotificationsAllowed(1);
        enter("g1", 1);
        enter("g1", 1);
        assertEquals(1, delegate.calls("fired").size());

        // A past day stored for the count makes it read 0, so g1 fires again and the count
        // restarts at 1.
        preferences().edit().putString("globalDailyNotificationsDay", "2001-01-01").commit();
        assertEquals(0, sdk.globalDailyNumberOfNotifications());
        enter("g1", 1);
        assertEquals(2, delegate.calls("fired").size());
        assertEquals(1, sdk.globalDailyNumberOfNotifications());
    }

    @Test
    public void eventAndGroupCountsBoundARule() throws Exception {
        // min_events 2 fires only on min's second entry, and max_events 1 only on max's first. a
        // and b share group grp with min and max of 2, so only the second group entry, b, fires,
        // and a's third is over the maximum.
        store(area("min", ",\"min_events\":\"2\"", ""), area("max", ",\"max_events\":\"1\"", ""),
                area("a", "\"grp\"", "2020-01-01T00:00:00Z", "2099-01-01T00:00:00Z", ",\"min_group_events\":\"2\",\"max_group_events\":\"2\"", ""),
                area("b", "\"grp\"", "2020-01-01T00:00:00Z", "2099-01-01T00:00:00Z", ",\"min_group_events\":\"2\",\"max_group_events\":\"2\"", ""));
        for (String id : new String[] { "min", "min", "max", "max", "a", "b", "a" }) {
            enter(id, 1);
        }
        assertEquals(Arrays.asList("fired min 1 Hello min", "fired max 1 Hello max", "fired b 1 Hello b"), delegate.calls("fired"));
    }

    @Test
    public void aLaterEventReplacesALatchedOne() throws Exception {
        // With latch_time 1 the exit is held, and the entry replaces it, so nothing fires right
        // away and only the entry fires later.
        store(area("g1", ",\"latch_time\":\"1\"", ""));
        enter("g1", 2);
        enter("g1", 1);
        assertTrue(delegate.calls("fired").isEmpty());
        // The geofence must serialize and deserialize with its rule's message while an event is
        // held.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(geofences.geofences().get(0));
        ElderexGeofence copy = (ElderexGeofence) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("Hello g1", copy.rules().get(0).action().message());
        // The held entry fires; the extra wait shows it fires only once.
        SdkHost.await(() -> delegate.calls("fired").size() == 1);
        Thread.sleep(1200);
        assertEquals(Arrays.asList("fired g1 1 Hello g1"), delegate.calls("fired"));
    }

    private static Calendar monday(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // 14 December 2026 is a Monday. Seconds are set to 0, but milliseconds keep the current
        // value.
        calendar.set(2026, Calendar.DECEMBER, 14, hour, minute, 0);
        return calendar;
    }

    @Test
    public void openingHoursAndBreaksBoundTheDay() {
        // Times are seconds from midnight: 9 h is 32400 and 18 h is 64800.
        Interval open = new Interval();
        open.open = 9 * 3600;
        open.close = 18 * 3600;
        Interval lunch = new Interval();
        lunch.open = 12 * 3600;
        lunch.close = 14 * 3600;
        Schedule schedule = new Schedule();
        schedule.week = new Week();
        schedule.week.mon = open;
        schedule.breaks = new Week();
        schedule.breaks.mon = lunch;
        ElderexOpenInterval hours = new ElderexOpenInterval(schedule);

        assertTrue(hours.isWithinOpenHours(monday(10, 0).getTime()));
        // 13:00 falls in the 12:00 to 14:00 break, so it is closed.
        assertFalse(hours.isWithinOpenHours(monday(13, 0).getTime()));
        // One minute before 9:00 and one after 18:00 are both closed.
        assertFalse(hours.isWithinOpenHours(monday(8, 59).getTime()));
        assertFalse(hours.isWithinOpenHours(monday(18, 1).getTime()));
        Calendar tuesday = monday(10, 0);
        tuesday.add(Calendar.DAY_OF_MONTH, 1);
        // Tuesday has no interval, so it is closed all day.
        assertFalse(hours.isWithinOpenHours(tuesday.getTime()));
        // With no schedule at all, any time counts as open.
        assertTrue(new ElderexOpenInterval((Schedule) null).isWithinOpenHours(tuesday.getTime()));
    }
}
