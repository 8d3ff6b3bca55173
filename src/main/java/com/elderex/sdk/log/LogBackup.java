package com.elderex.sdk.log;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Log items that could not be posted, kept as a JSON array until the next post.
 */
@DatabaseTable(tableName = "LogBackup")
public class LogBackup {

    @DatabaseField(generatedId = true)
    protected transient long id;

    @DatabaseField(columnName = "items", dataType = DataType.LONG_STRING)
    protected String mItems;

    /**
     * No-argument constructor for ORMLite.
     */
    LogBackup() {
    }

    /**
     * @param items a JSON array of log items
     */
    public LogBackup(String items) {
        mItems = items;
    }

    /** @return the JSON array of log items */
    public String items() {
        return mItems;
    }
}
