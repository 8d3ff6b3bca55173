package com.elderex.sdk.counter;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.elderex.sdk.dao.DbHelper;

import java.sql.SQLException;

/**
 * Records area events and counts them, per area, area type and event kind.
 */
public class EventCounterPersistor {

    private static EventCounterPersistor sInstance;

    private final Context mContext;

    private EventCounterPersistor(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized EventCounterPersistor getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EventCounterPersistor(context);
        }
        return sInstance;
    }

    /** Stores one row for the counter's event. */
    public void record(EventCounter counter) throws SQLException {
        DbHelper helper = OpenHelperManager.getHelper(mContext, DbHelper.class);
        try {
            helper.getEventCounterDao().create(counter);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /** @return the stored rows of the counter's area, area type and event kind */
    public int count(EventCounter counter) throws SQLException {
        DbHelper helper = OpenHelperManager.getHelper(mContext, DbHelper.class);
        try {
            return (int) helper.getEventCounterDao().queryBuilder().where()
                    .eq("areaId", counter.mAreaId).and()
                    .eq("areaType", counter.mAreaType).and()
                    .eq("eventKind", counter.mEventKind)
                    .countOf();
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }
}
