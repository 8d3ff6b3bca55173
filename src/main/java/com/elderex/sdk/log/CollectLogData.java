package com.elderex.sdk.log;

import java.util.ArrayList;
import java.util.List;

/**
 * The process-wide queue of log items waiting to be posted.
 */
public class CollectLogData {

    private static final List<LogItem> sItems = new ArrayList<LogItem>();

    /** Queues an item. */
    public static void add(LogItem item) {
        synchronized (sItems) {
            sItems.add(item);
        }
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
