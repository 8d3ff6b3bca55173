package com.elderex.sdk;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.TimeZone;

/**
 * An area's timezone: its id and its offset from UTC, in seconds, when the area was received.
 */
@DatabaseTable(tableName = "Timezone")
public class ElderexTimezone implements Serializable {

    @DatabaseField(generatedId = true)
    protected transient long id;

    @DatabaseField(columnName = "timezoneId")
    protected String mTimezoneId;

    @DatabaseField(columnName = "offsetSeconds")
    protected int mOffsetSeconds;

    /**
     * No-argument constructor for ORMLite.
     */
    public ElderexTimezone() {
    }

    /**
     * @param timezoneId a timezone id such as "Europe/Paris"; an unknown or missing one reads as GMT
     */
    public ElderexTimezone(String timezoneId) {
        TimeZone zone = TimeZone.getTimeZone(String.valueOf(timezoneId));
        mTimezoneId = zone.getID();
        mOffsetSeconds = zone.getOffset(System.currentTimeMillis()) / 1000;
    }

    public String timezoneId() {
        return mTimezoneId;
    }

    public int offsetSeconds() {
        return mOffsetSeconds;
    }
}
