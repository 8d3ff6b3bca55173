package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Opens passbook URLs in the Samsung Wallet app, which is the device's own.
 */
public class SamsungWallet {

    /** The wallet app's package */
    static final String WALLET_PACKAGE = "com.sec.android.wallet";

    private static SamsungWallet sInstance;

    public static synchronized SamsungWallet getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SamsungWallet();
        }
        return sInstance;
    }

    /**
     * @return true when the wallet app is installed
     */
    public static boolean isAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(WALLET_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Views the URL in the wallet app. */
    public void open(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setPackage(WALLET_PACKAGE);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
