package com.elderex.sdk.counter;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Notifications counter table; DbHelper creates, clears and drops it.
 */
@DatabaseTable(tableName = "NotificationsCounter")
public class ElderexNotificationsCounter {

    @DatabaseField(generatedId = true)
    protected transient long id;
}
