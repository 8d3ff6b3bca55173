package com.elderex.sdk.area;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A manager's stored namespace: the id is the manager's preference prefix, the pass key column
 * holds the namespace.
 */
@DatabaseTable(tableName = "Namespace")
public class Namespace {

    @DatabaseField(id = true, columnName = "id")
    protected String mId;

    @DatabaseField(columnName = "passKey")
    protected String mPassKey;

    /**
     * No-argument constructor for ORMLite.
     */
    Namespace() {
    }

    public Namespace(String id, String passKey) {
        mId = id;
        mPassKey = passKey;
    }
}
