/*
 * One row of the EventCounter table per recorded area event. Only setters are public;
 * EventCounterPersistor reads the fields directly to count matching rows.
 */
package com.elderex.sdk.counter;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * One recorded event of an area: its id, type ("G" or "B"), kind (1 entry, 2 exit) and time.
 */
@DatabaseTable(tableName = "EventCounter")
public class EventCounter {

    @DatabaseField(generatedId = true)
    protected transient long id;

    @DatabaseField(columnName = "areaId")
    protected String mAreaId;

    @DatabaseField(columnName = "areaType")
    protected String mAreaType;

    @DatabaseField(columnName = "eventKind")
    protected int mEventKind;

    /**
     * Stamped when the object is constructed, not when the row is inserted.
     */
    @DatabaseField(dataType = DataType.DATE, columnName = "recorded")
    protected Date mRecorded = new Date();

    public void setAreaId(String areaId) {
        mAreaId = areaId;
    }

    public void setAreaType(String areaType) {
        mAreaType = areaType;
    }

    public void setEventKind(int eventKind) {
        mEventKind = eventKind;
    }
}
