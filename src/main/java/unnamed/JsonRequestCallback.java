package unnamed;

import org.json.JSONObject;

/**
 * Receives the JSON answer of a request, or its failure.
 */
public interface JsonRequestCallback {

    /**
     * @param response the answer
     * @throws Exception when the answer cannot be handled; the request then reports it to onError
     */
    void onResponse(JSONObject response) throws Exception;

    /**
     * @param e what went wrong
     * @param url the URL asked
     */
    void onError(Exception e, String url);
}
