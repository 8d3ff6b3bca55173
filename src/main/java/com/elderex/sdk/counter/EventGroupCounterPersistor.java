package com.elderex.sdk.counter;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.elderex.sdk.dao.DbHelper;

import java.sql.SQLException;

/**
 * Records the events of grouped areas and counts them per group and event kind, across the
 * group's areas.
 */
public class EventGroupCounterPersistor {

    private static EventGroupCounterPersistor sInstance;

    private final Context mContext;

    private EventGroupCounterPersistor(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized EventGroupCounterPersistor getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EventGroupCounterPersistor(context);
        }
        return sInstance;
    }

    /** Stores one row for the counter's event. */
    public void record(EventGroupCounter counter) throws SQLException {
        DbHelper helper = OpenHelperManager.getHelper(mContext, DbHelper.class);
        try {
            helper.getEventGroupCounterDao().create(counter);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /** @return the stored rows of the counter's group and event kind */
    public int count(EventGroupCounter counter) throws SQLException {
        DbHelper helper = OpenHelperManager.getHelper(mContext, DbHelper.class);
        try {
            return (int) helper.getEventGroupCounterDao().queryBuilder().where()
                    .eq("groupId", counter.mGroupId).and()
                    .eq("eventKind", counter.mEventKind)
                    .countOf();
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }
}
