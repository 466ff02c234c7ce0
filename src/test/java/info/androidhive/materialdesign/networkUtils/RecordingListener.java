package info.androidhive.materialdesign.networkUtils;

import com.android.volley.VolleyError;

import org.codehaus.jackson.JsonNode;

/** Keeps what a request manager hands its listener. */
class RecordingListener implements RequestManager.APIRequestListener {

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
}
