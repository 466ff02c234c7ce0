/*
 * Sends a Volley request whose optional parameter map is serialized into a JSON object body, then
 * parses the reply into a Jackson JsonNode tree. Three of the four constructors build the URL by
 * appending the action to a fixed API base. The constructor taking a HashMap uses the action
 * unchanged as the URL. parseNetworkResponse decides success from the reply's "status" field, and
 * the tree or the error then reaches the single JsonResponseListener through deliverResponse or
 * deliverError.
 */
package info.androidhive.materialdesign.networkUtils;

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

public class JsonNodeRequest extends Request<JsonNode> {

    private String LOG_TAG = "JsonNodeRequest";
    private Map<String, String> params;
    private Map<String, String> headers;
    private JsonResponseListener listener;

    public JsonNodeRequest(int method, String action, Map<String, String> headers,
                           Map<String, String> params, JsonResponseListener listener) {
        // The listener is also handed to Volley as the error listener, which works because
        // JsonResponseListener implements Response.ErrorListener.
        super(method, createUrl(action), listener);
        this.listener = listener;
        this.headers = headers;
        this.params = params;

    }

    public JsonNodeRequest(int method, String action, HashMap<String, String> params,
                           JsonResponseListener listener) {
        // Here the action is the whole URL, with no base prefix. With no header map, getHeaders
        // falls back to Volley's defaults.
        super(method, action, listener);
        this.listener = listener;
        this.headers = null;
        this.params = params;
    }

    /**
     * This is a GET with neither headers nor params, and it is the only constructor that sets a
     * retry policy: a 20-second socket timeout, one retry and the default backoff multiplier.
     */
    public JsonNodeRequest(String action, JsonResponseListener listener) {
        super(Method.GET, createUrl(action), listener);
        this.listener = listener;
        this.headers = null;
        int socketTimeout = 20000;// 20 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        setRetryPolicy(policy);
    }

    public JsonNodeRequest(String action, Map<String, String> headers,
                           Map<String, String> params, JsonResponseListener listener) {
        super(Method.POST, createUrl(action), listener);
        this.listener = listener;
        this.headers = headers;
        this.params = params;
    }

    private static String createUrl(String action) {

        // The action is appended unchanged, so any query string must already be part of it.
        String url = "https://yts.ag/api/v2/" + action;

        Log.i(JsonNodeRequest.class.getSimpleName(), "Request URL: " + url);

        return url;
    }

    /* Override the below three methods in this class to send
    headers, post params and post body
    */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A null map means Volley's default headers; a supplied map replaces them entirely and is
        // not merged with them.
        return headers == null ? super.getHeaders() : headers;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    @Override
    public String getBodyContentType() {
        // Volley's default params encoding is UTF-8, which gives "application/json; charset=UTF-8"
        // unless getParamsEncoding is overridden.
        return "application/json; charset=" + getParamsEncoding();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // The body is read through getParams, so a subclass that overrides getParams also changes
        // the body.
        Map<String, String> params = getParams();

        ObjectMapper objectMapper = new ObjectMapper();
        String requestBody = "";

        try {
            // A map holding q=x becomes the text {"q":"x"}.
            requestBody = objectMapper.writeValueAsString(params);
        } catch (JsonProcessingException e) {
            Log.e(LOG_TAG, "Invalid JSON format");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // If serialization failed, requestBody is still empty and null is returned, so no body
        // bytes are sent.
        if (!requestBody.equals("")) {
            try {
                return requestBody.getBytes(getParamsEncoding());
            } catch (UnsupportedEncodingException e) {
                Log.e(LOG_TAG, "UnsupportedEncodingException");
            }
        }
        return null;
    }

    @Override
    protected Response<JsonNode> parseNetworkResponse(NetworkResponse response) {
        Response<JsonNode> parsedResponse;
        try {
            // The bytes are decoded with the charset from the Content-Type header, which
            // HttpHeaderParser takes as ISO-8859-1 when none is given.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            Log.d(LOG_TAG, "Raw network response : " + jsonString);
            ObjectMapper mapper = new ObjectMapper();
            JsonNode result = mapper.readValue(jsonString, JsonNode.class);
            // Only a "status" of exactly "ok" counts as success, and the cache entry is built from
            // the response headers.
            if (result.get("status").asText().equals("ok")) {
                parsedResponse = Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
            } else {
                // Any other status becomes a VolleyError carrying the server's "status_message",
                // or a generic message when that field is absent.
                if (result.get("status_message") == null) {
                    parsedResponse = Response.error(new VolleyError("Oops! Something went wrong."));
                } else {
                    String errorMsg = result.get("status_message").asText();
                    Log.e(LOG_TAG, "Error Message : " + errorMsg);
                    parsedResponse = Response.error(new VolleyError(errorMsg));
                }
            }
        } catch (UnsupportedEncodingException e) {
            // Every decoding and parsing failure is reported as ParseError, so callers can tell
            // malformed replies apart from errors the server reported.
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
        listener.onErrorResponse(error);
    }
}
