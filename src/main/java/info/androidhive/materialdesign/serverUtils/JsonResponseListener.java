/*
 * Single callback object for JsonNodeRequest, receiving either a parsed JsonNode or a VolleyError.
 */
package info.androidhive.materialdesign.serverUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.codehaus.jackson.JsonNode;

public abstract class JsonResponseListener implements Response.ErrorListener {
    public abstract void onResponse(JsonNode result);
    public abstract void onErrorResponse(VolleyError error);
}
