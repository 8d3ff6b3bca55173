package com.elderex.sdk.log;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.LogCategory;
import unnamed.LogType;
import unnamed.RegionKind;
import unnamed.ServerEventType;
import unnamed.TransitionType;

/**
 * One log record for the server: what happened (category and event), to which region, on which
 * device, and when.
 */
public class LogItem {

    private LogCategory mCategory;
    private String mEvent;
    private RegionKind mRegionKind;
    private String mRegionId;
    private String mUdid;
    private final LogType mLogType = LogType.log;
    private final long mTime = System.currentTimeMillis();

    public LogItem(LogCategory category, ServerEventType event, String udid) {
        mCategory = category;
        mEvent = event.name();
        mUdid = udid;
    }

    public LogItem(LogCategory category, TransitionType event, RegionKind regionKind, String regionId, String udid) {
        mCategory = category;
        mEvent = event.name();
        mRegionKind = regionKind;
        mRegionId = regionId;
        mUdid = udid;
    }

    /**
     * @return the record as the server takes it; unset values are left out
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt("category", mCategory == null ? null : mCategory.name());
        json.putOpt("event", mEvent);
        json.putOpt("region_kind", mRegionKind == null ? null : mRegionKind.name());
        json.putOpt("region_id", mRegionId);
        json.putOpt("udid", mUdid);
        json.put("log_type", mLogType.name());
        json.put("time", mTime);
        return json;
    }
}
