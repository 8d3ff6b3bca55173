package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.Time;

import com.elderex.sdk.ElderexAreaManager;
import com.elderex.sdk.ElderexSDK;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The SDK's HTTP JSON client, shared by the area fetches, the user registration, the log posts
 * and the server notifications.
 */
public class AreaFetcher {

    private static final String TAG = "elderex.AreaFetcher";
    private static final int TIMEOUT_MILLIS = 15000;

    private final Context mContext;

    public AreaFetcher(Context context) {
        mContext = context;
    }

    /**
     * @return true when the device has a connected network
     */
    public boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * GETs the URL and reads its JSON answer.
     * @throws Exception on a network error, an HTTP error status or an answer that is not JSON
     */
    public JSONObject getJson(String url) throws Exception {
        return request("GET", url, null);
    }

    /**
     * POSTs the body as JSON and reads the JSON answer.
     * @throws Exception on a network error, an HTTP error status or an answer that is not JSON
     */
    public JSONObject postJson(String url, JSONObject body) throws Exception {
        return request("POST", url, body);
    }

    /**
     * GETs the URL and hands its answer to the callback, or any failure, the callback's included,
     * to its onError.
     * @return true when the callback took the answer
     */
    public boolean get(String url, JsonRequestCallback callback) {
        try {
            callback.onResponse(getJson(url));
            return true;
        } catch (Exception e) {
            callback.onError(e, url);
            return false;
        }
    }

    private JSONObject request(String method, String url, JSONObject body) throws Exception {
        Log.debug(TAG, "(%s %s)", method, url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                throw new java.io.IOException(String.format("HTTP %d from %s", status, url));
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
            in.close();
            return new JSONObject(text.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Keeps one manager's areas fetched: a thread running a FetchTask serves the fetch requests
     * that refresh() makes, and the scheduler makes one every fetch period.
     */
    public static class Fetcher {

        public Thread thread;
        public volatile boolean stopRequested;
        public volatile boolean done;
        public final Scheduler scheduler = new Scheduler();

        private final Context mContext;
        private final AreaFetcher mAreaFetcher;
        private final FetchRequest mRequest;
        private boolean mRefreshRequested;

        public Fetcher(Context context, AreaFetcher areaFetcher, FetchRequest request) {
            mContext = context;
            mAreaFetcher = areaFetcher;
            mRequest = request;
        }

        /** Asks the running thread for a fetch now. */
        public synchronized void refresh() {
            mRefreshRequested = true;
            notifyAll();
        }

        /** Asks for a fetch when the stored areas no longer cover the position. */
        public void positionUpdated() {
            if (mRequest.manager().shouldMonitor(false)) {
                refresh();
            }
        }

        /** Ends the thread and the schedule. */
        public synchronized void stop() {
            stopRequested = true;
            scheduler.cancel();
            notifyAll();
        }

        /**
         * Waits for a fetch request.
         * @return false once a stop is requested
         */
        synchronized boolean awaitRequest() throws InterruptedException {
            while (!mRefreshRequested && !stopRequested) {
                wait();
            }
            mRefreshRequested = false;
            return !stopRequested;
        }

        /** Runs one fetch when the manager agrees. */
        void fetch() {
            if (mRequest.manager().shouldMonitor(true)) {
                mRequest.fetch(mAreaFetcher);
            }
        }

        /** Marks the thread ended. */
        synchronized void ended() {
            done = true;
            thread = null;
        }

        Context context() {
            return mContext;
        }
    }

    /**
     * Makes a fetch request at the SDK's next fetch time (at once when it has passed), then every
     * fetch period, storing each next time.
     */
    public static class Scheduler {

        private Timer mTimer;

        /** Starts the schedule of the fetcher, replacing any earlier one. */
        public synchronized void schedule(final Fetcher fetcher) {
            cancel();
            final ElderexSDK sdk = ElderexSDK.getSharedInstance(fetcher.context());
            final long periodMillis = 1000L * sdk.getFetchPeriodSeconds();
            long delay = Math.max(0, sdk.getNextFetchTime().toMillis(false) - System.currentTimeMillis());
            mTimer = new Timer("Elderex Fetch Scheduler", true);
            // The next fetch time is the SDK's, shared by both managers: the first fetch leaves it
            // as it is, so that a manager starting just after the other still fetches at once.
            mTimer.schedule(new TimerTask() {
                private boolean mFirst = true;

                @Override
                public void run() {
                    if (!mFirst) {
                        Time next = new Time();
                        next.set(System.currentTimeMillis() + periodMillis);
                        sdk.setNextFetchTime(next);
                    }
                    mFirst = false;
                    fetcher.refresh();
                }
            }, delay, periodMillis);
        }

        synchronized void cancel() {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }
    }
}
