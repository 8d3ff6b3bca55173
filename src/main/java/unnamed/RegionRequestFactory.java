package unnamed;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import com.elderex.sdk.ElderexAreaManager;
import com.elderex.sdk.ElderexSDK;

/**
 * Builds a manager's fetch URL, its server URL followed by the namespace, the udid and the
 * current position, and holds the handler of the answer.
 */
public class RegionRequestFactory {

    private final Context mContext;
    private final ElderexAreaManager mManager;
    private final JsonRequestCallback mCallback;

    public RegionRequestFactory(Context context, ElderexAreaManager manager, JsonRequestCallback callback) {
        mContext = context;
        mManager = manager;
        mCallback = callback;
    }

    JsonRequestCallback callback() {
        return mCallback;
    }

    /**
     * @return the URL for the manager's current namespace, as setNamespace stored it
     */
    String url() throws Exception {
        String namespace = mManager.sdk.getPreferenceString(mManager.preferencePrefix() + "namespace", "");
        Location position = mManager.currentPosition();
        return mManager.serverUrl()
                + "namespace=" + Uri.encode(namespace)
                + "&udid=" + Uri.encode(ElderexSDK.getUdid(mContext))
                + "&lat=" + position.getLatitude()
                + "&lng=" + position.getLongitude();
    }
}
