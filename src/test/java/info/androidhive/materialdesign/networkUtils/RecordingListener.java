/*
 * Implements both listener interfaces, so one object can be handed to the networkUtils managers
 * and to APIRequestsManager. Each callback overwrites the last response or error, which tests
 * reset to null before waiting for a new one.
 */
package info.androidhive.materialdesign.networkUtils;

import com.android.volley.VolleyError;

import info.androidhive.materialdesign.serverUtils.APIRequestsManager;

import org.codehaus.jackson.JsonNode;

/** Keeps what a request manager hands its listener. */
class RecordingListener implements RequestManager.APIRequestListener, APIRequestsManager.APIRequestListener {

    /**
     * Typed as Object because successes arrive as either a JsonNode or a String; only the latest,
     * of either kind, is kept.
     */
    Object response;
    VolleyError error;

    @Override
    public void OnRequestSuccess(RequestManager.APIRequestType type, JsonNode response) {
        this.response = response;
    }

    @Override
    public void OnRequestSuccess(RequestManager.APIRequestType type, String response) {
        this.response = response;
    }

    @Override
    public void OnRequestError(RequestManager.APIRequestType type, VolleyError error) {
        this.error = error;
    }

    @Override
    public void OnRequestSuccess(APIRequestsManager.APIRequestType type, JsonNode response) {
        this.response = response;
    }

    @Override
    public void OnRequestError(APIRequestsManager.APIRequestType type, VolleyError error) {
        this.error = error;
    }
}
