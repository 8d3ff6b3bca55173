package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Registers the device's udid with the server once for each namespace, and remembers that it did.
 */
public class UserRegistration {

    private static final String TAG = "elderex.UserRegistration";
    private static final String KEY_REGISTERED = "userRegistered";

    private static final UserRegistration sInstance = new UserRegistration();

    public static UserRegistration getInstance() {
        return sInstance;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("com.elderex.sdk.PREFERENCE_ELDEREX", Context.MODE_PRIVATE);
    }

    /**
     * @return true once a registration under the SDK's current namespace has succeeded on this device
     */
    public boolean isRegistered(Context context) {
        SharedPreferences preferences = preferences(context);
        return preferences.getBoolean(KEY_REGISTERED + "." + preferences.getString("namespace", ""), false);
    }

    /**
     * POSTs the udid and namespace to the find-or-create URL off the calling thread.
     */
    public void register(final Context context, final String url, final String udid, final String namespace) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("udid", udid);
                    body.put("namespace", namespace);
                    JSONObject user = new AreaFetcher(context).postJson(url, body);
                    preferences(context).edit().putBoolean(KEY_REGISTERED + "." + namespace, true).commit();
                    Log.info(TAG, "(registered (udid %s) (user %s))", udid, user);
                } catch (Exception e) {
                    Log.error(TAG, "Could not register (udid %s) at (url %s) (exception %s)", udid, url, e);
                }
            }
        }, "Elderex User Registration").start();
    }
}
