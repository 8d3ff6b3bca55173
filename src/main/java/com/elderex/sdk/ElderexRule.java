/*
 * Wraps a downloaded rule for storage in ORM tables: an Antecedant holds the trigger conditions
 * and an Action holds what to do when they hold. Both are built from the web-service DTOs by
 * ElderexRule(RuleAction), which copies the rule id and creates one of each. The owning geofence
 * or beacon region is attached afterwards through setGeofence or setBeacon. Numeric conditions are
 * kept as strings and parsed on every read, so malformed values fall back to defaults instead of
 * failing when the row is loaded.
 */
package com.elderex.sdk;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderex.sdk.dto.Rule;
import com.elderex.sdk.dto.RuleAction;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Rule class
 */
@DatabaseTable(tableName = "Rule")
public class ElderexRule implements Serializable {

    @DatabaseTable(tableName = "Antecedant")
    public static class Antecedant implements Serializable {

        @DatabaseField(generatedId = true)
        protected transient long id;

        /** Antecedant trigger */
        @DatabaseField(columnName = "trigger")
        protected String mTrigger;

        /**
         * May be null, for example when the DTO carried no trigger; triggerMask then gives 0.
         */
        public String trigger() {
            return mTrigger;
        }

        /** Antecedant minimum allowed times */
        @DatabaseField(columnName = "minEvents")
        protected String mMinimumEventCount;
        /**
         * Parses on each call. A null, empty or non-numeric string makes Integer.valueOf throw,
         * and the catch keeps the default 0, so "5" gives 5 and "five" gives 0.
         */
        public int minimumEventCount() {
            int value = 0;
            try {
                value = Integer.valueOf(mMinimumEventCount);
            } catch (Exception e) {

            }
            return value;
        }

        /** Antecedant maximum allowed times */
        @DatabaseField(columnName = "maxEvents")
        protected String mMaximumEventCount;
        /**
         * Same parsing as minimumEventCount, but the fallback is -1, which hasNoMaximumEventCount
         * reads as no upper limit. For example, null or "x" gives -1, while "3" gives 3.
         */
        public int maximumEventCount() {
            int value = -1;
            try {
                value = Integer.valueOf(mMaximumEventCount);
            } catch (Exception e) {

            }
            return value;
        }

        /** Antecedant minimum allowed group times */
        @DatabaseField(columnName = "minGroupEvents")
        protected String mMinimumGroupEventCount;
        /**
         * Parses like minimumEventCount, falling back to 0 when the string is missing or
         * malformed.
         */
        public int minimumGroupEventCount() {
            int value = 0;
            try {
                value = Integer.valueOf(mMinimumGroupEventCount);
            } catch (Exception e) {

            }
            return value;
        }

        /** Antecedant maximum allowed group times */
        @DatabaseField(columnName = "maxGroupEvents")
        protected String mMaximumGroupEventCount;
        /**
         * Parses like maximumEventCount; -1, including the fallback for a malformed value, means
         * no group limit.
         */
        public int maximumGroupEventCount() {
            int value = -1;
            try {
                value = Integer.valueOf(mMaximumGroupEventCount);
            } catch (Exception e) {

            }
            return value;
        }

        /** Antecedant latch period */
        @DatabaseField(columnName = "latchTime")
        protected String mLatchTime;
        /**
         * Parsed from text on each call, with 0 when missing or malformed; the unit is whatever
         * the server sent.
         */
        public int latchTime() {
            int value = 0;
            try {
                value = Integer.valueOf(mLatchTime);
            } catch (Exception e) {

            }
            return value;
        }

        /** Antecedant maximum proximity */
        @DatabaseField(columnName = "maximumProximity")
        protected String mMaximumProximity;
        /**
         * Falls back to 0, the same value as PROXIMITY_ANY.
         */
        public int maximumProximity() {
            int value = 0;
            try {
                value = Integer.valueOf(mMaximumProximity);
            } catch (Exception e) {

            }
            return value;
        }

        public boolean hasNoMaximumProximity() {
            // Every case that maximumProximity turns into 0 reads as no limit. A null or empty
            // string, "0", and an unparsable "far" all return true here, while "2" returns false.
            if (mMaximumProximity == null || TextUtils.isEmpty(mMaximumProximity) || maximumProximity() == 0) {
                return true;
            } else {
                return false;
            }
        }

        public boolean hasNoMaximumEventCount() {
            // Only a parsed negative number counts as no maximum; the default "-1" and any
            // malformed value both end up here.
            if (maximumEventCount() < 0) {
                return true;
            } else {
                return false;
            }
        }

        public boolean hasNoMaximumGroupEventCount() {
            if (maximumGroupEventCount() < 0) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Unlike the maximum checks, a malformed value gives 0 here, not a negative number, so it
         * counts as having a minimum of zero rather than no minimum.
         */
        public boolean hasNoMinimumEventCount() {
            if (minimumEventCount() < 0) {
                return true;
            } else {
                return false;
            }
        }

        public boolean hasNoMinimumGroupEventCount() {
            if (minimumGroupEventCount() < 0) {
                return true;
            } else {
                return false;
            }
        }

        /** Default constructor */
        public Antecedant() {
            // These defaults mean at least zero events with no maximum, and likewise for groups;
            // the empty proximity string makes hasNoMaximumProximity true.
            mMinimumEventCount = "0";
            mMaximumEventCount = "-1";
            mMinimumGroupEventCount = "0";
            mMaximumGroupEventCount = "-1";
            mLatchTime = "0";
            mMaximumProximity = "";
        }

        /** Full constructor */
        public Antecedant(Rule rule) {
            // The DTO strings are copied unchecked; a bad value only shows when the parsing
            // getters fall back to their defaults.
            mTrigger = rule.trigger;
            mMinimumEventCount = rule.min_events;
            mMaximumEventCount = rule.max_events;
            mMinimumGroupEventCount = rule.min_group_events;
            mMaximumGroupEventCount = rule.max_group_events;
            mLatchTime = rule.latch_time;
            mMaximumProximity = rule.proximity;
        }

        /**
         * Proximity levels as integers; maximumProximity is compared against these, and 0 (ANY) is
         * treated as unlimited.
         */
        public static final int PROXIMITY_ANY = 0;
        public static final int PROXIMITY_IMMEDIATE = 1;
        public static final int PROXIMITY_NEAR = 2;
        public static final int PROXIMITY_FAR = 3;

        /** Returns trigger code as a bit mask
         *
         * @return trigger code as a bit mask (1 for entry, 2 for exit)
         */
        public final int triggerMask() {
            int result = 0x00;

            // Case-sensitive match: "on_entry" gives 1, "on_exit" gives 2, anything else (null too)
            // gives 0.
            // The two tests cannot both match, so 3 never results.
            if ("on_entry".equals(mTrigger))
                result = 1;

            if ("on_exit".equals(mTrigger))
                result = result | 2;

            return result;
        }

        @Override
        public String toString() {
            return String.format("(%s (generated-id \"%s\") (trigger %s) (min-events %s) (max-events %s) (min-group-events %s) (max-group-events %s) (latch-time %s) (maximum-proximity %s))", getClass().getName(), id,
                    trigger(),
                    minimumEventCount(),
                    maximumEventCount(),
                    minimumGroupEventCount(),
                    maximumGroupEventCount(),
                    latchTime(),
                    maximumProximity());
        }
    }


    /**
     * Action when the antecedant is satisfied
     */
    @DatabaseTable(tableName = "Action")
    public static class Action implements Serializable {

        @DatabaseField(generatedId = true)
        protected transient long id;

        /** Server notify URL */
        @DatabaseField(columnName = "notifServerUrl")
        protected String mServerNotificationUrlTemplate;

        /**
         * TextUtils.isEmpty is true for null as well as for "", so both give false.
         */
        public boolean hasServerNotificationUrlTemplate() {
            if (mServerNotificationUrlTemplate == null | TextUtils.isEmpty(mServerNotificationUrlTemplate))
                return false;
            return true;
        }

        public String serverNotificationUrlTemplate() {
            return mServerNotificationUrlTemplate;
        }

        /** Payload */
        @DatabaseField(columnName = "payloadJSON")
        protected String mPayloadString;

        /**
         * Parsed form of mPayloadString. Because it is transient and the no-argument constructor
         * leaves it null, a row loaded by the ORM or a deserialized object parses it again on the
         * first getPayload call.
         */
        private transient JSONObject payloadObject;

        /**
         * Parses lazily on first use and returns the cached object after that.
         */
        public final JSONObject getPayload() {
            if (payloadObject == null)
                payloadObject = parsePayload(mPayloadString);
            return payloadObject;
        }

        /**
         * The result always carries a "payload" key. For example, "{\"alertBody\":\"Hi\"}" gains
         * "payload":{}, while null, "" or malformed JSON give just {"payload":{}}, the parse error
         * only being printed.
         */
        public static JSONObject parsePayload(String jsonString) {
            JSONObject default_payload = null;
            if (jsonString != null && !jsonString.isEmpty()) {
                try {
                    default_payload = new JSONObject(jsonString);
                    if (!default_payload.has("payload"))
                        default_payload.put("payload", new JSONObject());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (default_payload == null)
            {
                try {
                    default_payload = new JSONObject("{\"payload\":{}}");
                } catch (JSONException e) {
                    // ignore
                }
            }
            return default_payload;
        }

        /** Alert body to be displayed to the user, if any */
        private String alertBody;
        /** Alert body to be displayed to the user, if any */
        public String message() {
            // A null alertBody is not cached, so a payload without one is looked up again on every
            // call.
            if (alertBody != null)
                return alertBody;

            // optString with a null fallback returns null when the key is absent.
            alertBody = getPayload().optString("alertBody", null);
            return alertBody;
        }

        /** Web page URL template */
        @DatabaseField(columnName = "wwwUrl")
        protected String mWebPageUrlTemplate;
        public String webPageUrlTemplate() {
            return mWebPageUrlTemplate;
        }

        /** Passbook URL template */
        @DatabaseField(columnName = "passbookUrl")
        protected String mPassbookUrlTemplate;
        public String passbookUrlTemplate() {
            return mPassbookUrlTemplate;
        }

        /**
         * Used by the ORM; the fields are filled in afterwards, and the payload and message are
         * worked out later on demand.
         */
        public Action() {
        }

        public Action(com.elderex.sdk.dto.Action action) {
            // Maps the DTO fields in order: notify_user becomes the payload, open_url the web
            // page, open_pbk the passbook and notify_server the server URL.
            this(action.notify_user, action.open_url, action.open_pbk, action.notify_server);
        }

        /** Full constructor */
        private Action(String payload, String url, String passbook, String server) {
            mPayloadString = payload;
            // Parsing eagerly here fills both caches, so getPayload and message need no further
            // work on this instance.
            payloadObject = parsePayload(mPayloadString);
            alertBody = payloadObject.optString("alertBody", null);
            mWebPageUrlTemplate = url;
            mPassbookUrlTemplate = passbook;
            mServerNotificationUrlTemplate = server;
        }


        @Override
        public String toString() {
            return String.format("(%s (generated-id \"%s\") (notify-user %s) (server-notification-url-template \"%s\") (web-page-url-template \"%s\") (passbook-url-template \"%s\"))", getClass().getName(), id,
                    mPayloadString,
                    serverNotificationUrlTemplate(),
                    webPageUrlTemplate(),
                    passbookUrlTemplate());
        }
    }

    /** Rule ID */
    @DatabaseField(id = true, columnName = "id")
    protected String mId;

    public String id() {
        return mId;
    }

    /** Rule antecedant */
    @DatabaseField(columnName = "rule", canBeNull = true, foreign = true, foreignAutoRefresh = true)
    protected Antecedant mAntecedant;
    public Antecedant antecedant() {
        return mAntecedant;
    }

    /** Rule action */
    @DatabaseField(columnName = "action", canBeNull = true, foreign = true, foreignAutoRefresh = true)
    protected Action mAction;
    public Action action() {
        return mAction;
    }

    /**
     * Holds the owning region. With ORM foreign fields only the id is stored, and
     * foreignAutoRefresh loads the object again on read.
     */
    @DatabaseField(foreign = true, columnName = "elderexGeofence", foreignAutoRefresh = true)
    protected ElderexGeofence mElderexGeofence;

    @DatabaseField(foreign = true, columnName = "elderexBeacon", foreignAutoRefresh = true)
    protected ElderexBeaconRegion mBeacon;

    public final void setGeofence(ElderexGeofence geofence) {
        mElderexGeofence = geofence;
    }

    public final void setBeacon(ElderexBeaconRegion beacon) {
        mBeacon = beacon;
    }

    /**
     * Empty constructor
     */
    public ElderexRule() {

    }

    /**
     * Full constructor
     *
     * @param action action as defined in web service return type
     */
    public ElderexRule(RuleAction action) {
        // The server id becomes the primary key, so storing a rule with the same id targets the
        // same row.
        mId             = action.id;
        // Each call creates fresh child objects whose generated ids are not yet set.
        mAntecedant     = new Antecedant(action.rule);
        mAction         = new Action(action.action);
    }

    @Override
    public String toString() {
        return String.format("(%s (id \"%s\") (antecedant %s) (action %s))", getClass().getName(), id(), antecedant(), action());
    }
}
