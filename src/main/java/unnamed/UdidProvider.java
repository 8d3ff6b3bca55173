package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device's id for the SDK: a random id made once and kept in the SDK's preferences.
 */
public class UdidProvider {

    private static final String KEY_UDID = "udid";

    private static String sUdid;

    /**
     * @return true once initialize has run in this process
     */
    public static synchronized boolean isInitialized() {
        return sUdid != null;
    }

    /**
     * Reads the stored id, or makes and stores a new one.
     */
    public static synchronized void initialize(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("com.elderex.sdk.PREFERENCE_ELDEREX", Context.MODE_PRIVATE);
        String udid = preferences.getString(KEY_UDID, null);
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_UDID, udid).commit();
        }
        sUdid = udid;
    }

    /**
     * @return the device's id, null before initialize
     */
    public static synchronized String getUdid() {
        return sUdid;
    }
}
