/*
 * Sends log items to the server in one JSON body that holds the namespace and every item, with
 * older backups first. The single process-wide instance is configured through its setters before
 * post is called. Because post is synchronized, two posts cannot read the same backups. After a
 * successful send, the backups that were read are deleted. On failure only the fresh items become
 * a new backup, since the old ones are still stored.
 */
package com.elderex.sdk.log;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.elderex.sdk.dao.DbHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

import unnamed.AreaFetcher;
import unnamed.Log;

/**
 * Posts the queued log items, with those kept from earlier failed posts, to the namespace's log
 * URL. The backups that went out are deleted; items that could not be sent are kept as a backup.
 */
public class LogPostRequest {

    private static final String TAG = "elderex.LogPostRequest";

    private static final LogPostRequest sInstance = new LogPostRequest();

    private String mNamespace = "";
    private String mUrl;
    private AreaFetcher mLogPoster;
    private Context mContext;

    public static LogPostRequest getInstance() {
        return sInstance;
    }

    public void setNamespace(String namespace) {
        mNamespace = namespace;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setLogPoster(AreaFetcher logPoster) {
        mLogPoster = logPoster;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Posts what is queued and backed up; does nothing when there is nothing to post.
     */
    public synchronized void post() {
        // Taking empties the shared queue at once, so items added during this post wait for the
        // next one.
        List<LogItem> items = CollectLogData.take();
        DbHelper helper = OpenHelperManager.getHelper(mContext, DbHelper.class);
        try {
            Dao<LogBackup, Integer> backups = helper.getLogBackupDao();
            List<LogBackup> kept = backups.queryForAll();
            if (items.isEmpty() && kept.isEmpty()) {
                return;
            }
            JSONArray all = new JSONArray();
            // Each backup holds a JSON array, and its elements are flattened into one list. For
            // example, backups of 3 and 2 items plus 4 fresh items send 9.
            for (LogBackup backup : kept) {
                JSONArray old = new JSONArray(backup.items());
                for (int i = 0; i < old.length(); i++) {
                    all.put(old.get(i));
                }
            }
            JSONArray fresh = new JSONArray();
            for (LogItem item : items) {
                JSONObject json = item.toJson();
                fresh.put(json);
                // The same object goes into both arrays: all is sent, and fresh alone is backed up
                // if sending fails.
                all.put(json);
            }
            try {
                JSONObject body = new JSONObject();
                body.put("namespace", mNamespace);
                body.put("logs", all);
                mLogPoster.postJson(mUrl, body);
                // Only the backups read before sending are deleted.
                backups.delete(kept);
            } catch (Exception e) {
                Log.warn(TAG, "Could not post %d log items, kept for the next post (exception %s)", all.length(), e);
                // Nothing new is stored when only old backups failed to send, as they remain in
                // the table.
                if (fresh.length() > 0) {
                    backups.create(new LogBackup(fresh.toString()));
                }
            }
        } catch (Exception e) {
            Log.error(TAG, "Could not read or keep the log items (exception %s)", e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }
}
