package unnamed;

import com.elderex.sdk.ElderexAreaManager;

/**
 * One manager's fetch: GETs the factory's URL, hands the answer to the factory's response
 * handler, then reloads the manager's areas; a failure goes to the handler's onError.
 */
public class FetchRequest {

    private final ElderexAreaManager mManager;
    private final RegionRequestFactory mFactory;
    private final String mName;

    public FetchRequest(ElderexAreaManager manager, RegionRequestFactory factory, String name) {
        mManager = manager;
        mFactory = factory;
        mName = name;
    }

    ElderexAreaManager manager() {
        return mManager;
    }

    /** Runs the fetch with the given HTTP client. */
    void fetch(AreaFetcher areaFetcher) {
        String url;
        try {
            url = mFactory.url();
        } catch (Exception e) {
            mFactory.callback().onError(e, null);
            return;
        }
        Log.info("FetchRequest", "(fetch %s (url %s))", mName, url);
        if (areaFetcher.get(url, mFactory.callback())) {
            mManager.reloadAreas();
        }
    }
}
