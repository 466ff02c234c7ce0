/*
 * A Volley request that sends calls to a fixed API base URL, parses each reply with Jackson into a
 * JsonNode, and turns any reply whose status field is not "ok" into an error. Headers and params
 * given at construction replace Volley's defaults, and params are sent as a JSON body instead of a
 * form. A single JsonResponseListener gets both outcomes; it is also passed to the superclass as
 * the error listener.
 */
package info.androidhive.materialdesign.serverUtils;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;

//VolleyError error extends exception
//Response can deliver ParseError

public class JsonNodeRequest extends Request<JsonNode> {

    private JsonResponseListener listener;
    private Map<String, String> headers;
    private Map<String, String> params;
    private String LOG_TAG = JsonNodeRequest.class.getSimpleName();

    /**
     * Unlike the other constructors, action is used as the full URL with no base prefix, and
     * Volley's default retry policy is kept.
     */
    public JsonNodeRequest(int method, String action, HashMap<String, String> params, JsonResponseListener listener) {
        super(method, action, listener);
        this.listener = listener;
        this.headers = null;
        this.params = params;
    }

    public JsonNodeRequest(int method, String action, Map<String, String> headers, Map<String, String> params, JsonResponseListener listener) {
        super(method, createUrl(action), listener);
        this.listener = listener;
        this.headers = headers;
        this.params = params;
    }

    /**
     * This GET form sets no params. The retry policy allows one retry; with backoff multiplier
     * 1.0, Volley doubles the timeout for it, so the first attempt waits 20 s and the retry 40 s.
     */
    public JsonNodeRequest(String action, JsonResponseListener listener) {
        super(Method.GET, createUrl(action), listener);
        this.listener = listener;
        this.headers = null;
        int socketTimeout = 20000;//20 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1,
                1.0f);
        this.setRetryPolicy(policy);
    }

    /**
     * POST form with the base URL prefix and the default retry policy.
     */
    public JsonNodeRequest(String action, Map<String, String> headers, Map<String, String> params, JsonResponseListener listener) {
        super(Method.POST, createUrl(action), listener);
        this.listener = listener;
        this.headers = headers;
        this.params = params;
    }

    private static String createUrl(String action) {
        String url = "https://yts.ag/api/v2/" + action;
        Log.i(JsonNodeRequest.class.getSimpleName(), "Request URL: " + url);
        return url;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Null headers fall back to Volley's default, an empty map.
        return (headers != null) ? headers : super.getHeaders();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    @Override
    public String getBodyContentType() {
        // Declares JSON to match the body that getBody builds.
        return "application/json; charset=" + getParamsEncoding();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // Example: a map holding longUrl=x is written as {"longUrl":"x"}.
        Map<String, String> params = getParams();

        ObjectMapper objectMapper = new ObjectMapper();

        String jsonBody = "";
        try {
            jsonBody = objectMapper.writeValueAsString(params);
        } catch (JsonProcessingException e) {
            Log.e(LOG_TAG, "Invalid JSON format");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // An empty string means serialization failed. The method then returns null, which Volley
        // treats as no body.
        if (!jsonBody.equals("")) {
            try {
                return jsonBody.getBytes(getParamsEncoding());
            } catch (UnsupportedEncodingException uee) {
                Log.e(LOG_TAG, "UnsupportedEncodingException");
            }
        }
        return null;
    }

    @Override
    protected Response<JsonNode> parseNetworkResponse(NetworkResponse response) {
        Response parsedResponse;
        try {
            // Decodes with the charset from the response's Content-Type, or Volley's default when
            // none is given.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            Log.d(LOG_TAG, "Raw network response : " + jsonString);
            ObjectMapper mapper = new ObjectMapper(); // uses default JsonFactory
            JsonNode result = mapper.readValue(jsonString, JsonNode.class);
            // Only status "ok" succeeds, and its cache headers are kept for Volley's cache. Any
            // other status becomes a plain VolleyError that carries status_message, or a generic
            // message if that field is absent.
            if (result.get("status").asText().equals("ok")) {
                parsedResponse = Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
            } else {
                if (result.get("status_message") == null) {
                    parsedResponse = Response.error(new VolleyError("Oops! Something went wrong."));
                } else {
                    String errorMsg = result.get("status_message").asText();
                    Log.e(LOG_TAG, "Error Message : " + errorMsg);
                    parsedResponse = Response.error(new VolleyError(errorMsg));
                }
            }
        } catch (UnsupportedEncodingException e) {
            // Decoding and JSON failures become ParseError, which APIRequestsManager shows as a
            // parsing problem.
            parsedResponse = Response.error(new ParseError(e));
        } catch (JsonProcessingException e) {
            parsedResponse = Response.error(new ParseError(e));
        } catch (IOException e) {
            parsedResponse = Response.error(new ParseError(e));
        }
        return parsedResponse;
    }

    @Override
    protected void deliverResponse(JsonNode response) {
        listener.onResponse(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        // Sends errors to the same listener that gets successes, so both outcomes reach one
        // object.
        listener.onErrorResponse(error);
    }
}
