package com.elderex.sdk.log;

import java.util.ArrayList;
import java.util.List;

/**
 * The process-wide queue of log items waiting to be posted.
 */
public class CollectLogData {

    private static final CollectLogData sInstance = new CollectLogData();

    private static final List<LogItem> sItems = new ArrayList<LogItem>();

    public static CollectLogData getInstance() {
        return sInstance;
    }

    /** Queues an item. */
    public static void add(LogItem item) {
        synchronized (sItems) {
            sItems.add(item);
        }
    }

    /** Queues an item; the same as add. */
    public static void record(LogItem item) {
        add(item);
    }

    /** @return the queued items, which leave the queue */
    public static List<LogItem> take() {
        synchronized (sItems) {
            List<LogItem> items = new ArrayList<LogItem>(sItems);
            sItems.clear();
            return items;
        }
    }
}
