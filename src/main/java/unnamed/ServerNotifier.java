package unnamed;

import android.content.Context;

/**
 * Sends server notifications synchronously: the answer has reached the request's handler when
 * send returns.
 */
public class ServerNotifier {

    private final AreaFetcher mClient;

    public ServerNotifier(Context context) {
        mClient = new AreaFetcher(context);
    }

    /** GETs the request's URL and hands the answer, or the failure, to its handler. */
    public void send(NotificationRequest request) {
        mClient.get(request.mUrl, request.mCallback);
    }
}
