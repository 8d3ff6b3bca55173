package com.elderex.sdk.counter;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One recorded event of an area that belongs to a group.
 */
@DatabaseTable(tableName = "EventGroupCounter")
public class EventGroupCounter extends EventCounter {

    @DatabaseField(columnName = "groupId")
    protected String mGroupId;

    public void setGroupId(String groupId) {
        mGroupId = groupId;
    }
}
