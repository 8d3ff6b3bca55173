package unnamed;

import com.elderex.sdk.log.LogPostRequest;

/**
 * The fetch thread's work: serves each fetch request, then posts the collected logs, until a
 * stop is requested.
 */
public class FetchTask implements Runnable {

    private final AreaFetcher.Fetcher mFetcher;

    public FetchTask(AreaFetcher.Fetcher fetcher) {
        mFetcher = fetcher;
    }

    @Override
    public void run() {
        try {
            while (mFetcher.awaitRequest()) {
                mFetcher.fetch();
                LogPostRequest.getInstance().post();
            }
        } catch (InterruptedException e) {
            Log.warn("FetchTask", "Fetch thread interrupted");
        } finally {
            mFetcher.ended();
        }
    }
}
