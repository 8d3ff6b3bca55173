package unnamed;

/**
 * A server notification: the URL to GET and the handler of its answer.
 */
public class NotificationRequest {

    final String mUrl;
    final JsonRequestCallback mCallback;

    public NotificationRequest(String url, JsonRequestCallback callback) {
        mUrl = url;
        mCallback = callback;
    }
}
