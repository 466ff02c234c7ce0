/*
 * Abstract callback pair through which JsonNodeRequest hands callers either a parsed JSON tree or
 * a Volley error.
 */
package info.androidhive.materialdesign.networkUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.codehaus.jackson.JsonNode;

public abstract class JsonResponseListener implements Response.ErrorListener {

    public abstract void onResponse(JsonNode response);

    public abstract void onErrorResponse(VolleyError error);
}
