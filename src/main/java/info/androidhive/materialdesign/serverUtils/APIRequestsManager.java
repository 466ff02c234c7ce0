/*
 * Builds Volley requests for a movie-listing API and a URL-shortening service, queues them on the
 * application's shared request queue, and sends each result back to one APIRequestListener, tagged
 * with an APIRequestType. The movie requests are JsonNodeRequest objects whose query strings are
 * appended to a string resource. The shorten request posts a JSON body and turns the JSONObject
 * reply into a Jackson JsonNode, so both kinds reach the listener in the same form. Queuing first
 * checks for an active network: with none, an internet error dialog is shown and nothing is
 * queued; otherwise a progress dialog is shown. Every delivered result passes through
 * sendSuccessResponse or sendErrorResponse, which hide that dialog before the listener runs, so
 * requests are expected to be queued through addToRequestQueue, which creates it.
 */
package info.androidhive.materialdesign.serverUtils;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import info.androidhive.materialdesign.R;
import info.androidhive.materialdesign.YTSApplication;
import info.androidhive.materialdesign.views.ErrorDialog;
import info.androidhive.materialdesign.views.IndeterminateTransparentProgressDialog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

/**
 * Bound to one activity and one listener: every request it builds reports to that listener, and
 * every dialog is shown on that activity.
 */
public class APIRequestsManager {

    /**
     * One listener serves all requests, so requestType is the only way to tell which builder
     * produced a result.
     */
    public interface APIRequestListener {
        public void OnRequestSuccess(APIRequestType requestType, JsonNode response);

        public void OnRequestError(APIRequestType requestType, VolleyError response);
    }

    /**
     * Both movie builders report as API_LIST_MOVIES, so home and browse results cannot be told
     * apart by type alone.
     */
    public enum APIRequestType {
        API_LIST_MOVIES,
        API_REQUEST_SHORTEN_URL
    }

    public static final int REQUEST_INTERNET = 100;
    public static final int REQUEST_LOCATION = 101;
    public static final int REQUEST_DEFAULT_ERROR = 102;
    public static final int REQUEST_DEFAULT_SUCCESS = 103;

    private Activity activity;
    private LocationManager locationManager;
    private YTSApplication app;
    /**
     * Shared by all requests from this manager; only one dialog reference is held at a time.
     */
    private IndeterminateTransparentProgressDialog progressDialog;
    private APIRequestListener listener;

    public APIRequestsManager(Activity activity, APIRequestListener listener) {
        this.activity = activity;
        this.listener = listener;
        // The cast throws ClassCastException unless the activity's Application is a
        // YTSApplication.
        this.app = (YTSApplication) activity.getApplication();
    }

    /**
     * Only builds the request; pass the result to addToRequestQueue(JsonObjectRequest) to send it.
     * Because a JSON body is supplied, Volley's JsonObjectRequest sends it as a POST.
     */
    public JsonObjectRequest shortenUrl(String url) {
        final String GOOGLE_URL = "https://www.googleapis.com/urlshortener/v1/url?key=YOUR_API_KEY";

        HashMap<String, String> params = new HashMap<String, String>();
        // The body becomes {"longUrl": url}.
        params.put("longUrl", url);

        return new JsonObjectRequest(GOOGLE_URL, new JSONObject(params), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                ObjectMapper mapper = new ObjectMapper();
                try {
                    // The reply is serialized again and read back with Jackson, so the listener
                    // gets a JsonNode; if that parse fails, a ParseError is reported instead of an
                    // exception being thrown.
                    sendSuccessResponse(APIRequestType.API_REQUEST_SHORTEN_URL, mapper.readTree(response.toString()));
                } catch (IOException e) {
                    sendErrorResponse(APIRequestType.API_REQUEST_SHORTEN_URL, new ParseError(e));
                }
            }
        }, new Response.ErrorListener() {

            // Unlike the movie requests, no popup is shown here; every error reaches the
            // listener.
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("Error: ", error.getMessage());
                sendErrorResponse(APIRequestType.API_REQUEST_SHORTEN_URL, error);
            }
        });


    }

    /**
     * sortBy is appended without URL encoding. Example: sortBy "rating" and page 2 append
     * "sort_by=rating&page=2" to the resource, and JsonNodeRequest then adds the API base URL in
     * front.
     */
    public JsonNodeRequest homeMoviesRequest(String sortBy, int pageNumber) {
        String actionWithparams = activity.getString(R.string.action_list_movies);

        actionWithparams += "sort_by=" + sortBy;

        actionWithparams += "&page=" + pageNumber;

        return new JsonNodeRequest(actionWithparams,
                new JsonResponseListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Known error types raise a popup; every error then hides the progress
                        // dialog and reaches the listener.
                        showErrorPopup(error);
                        sendErrorResponse(APIRequestType.API_LIST_MOVIES, error);
                    }

                    @Override
                    public void onResponse(JsonNode response) {
                        sendSuccessResponse(APIRequestType.API_LIST_MOVIES, response);
                    }
                });
    }

    /**
     * Only queryTerm is URL-encoded; quality, genre and sortBy are appended as given, and string
     * concatenation turns a null rating into the text "null".
     */
    public JsonNodeRequest browseMoviesRequest(String queryTerm, String quality, Integer rating, String genre, String sortBy, int pageNumber) throws UnsupportedEncodingException {
        String orderBy = "desc";
        // "title" and "oldest" sort ascending; every other value sorts descending. A null sortBy
        // throws NullPointerException here.
        if (sortBy.equals("title") || sortBy.equals("oldest")) {
            orderBy = "asc";
        }

        String actionWithparams = activity.getString(R.string.action_list_movies);

        // Spaces become '+', so "star wars" is sent as "star+wars"; a null queryTerm throws
        // NullPointerException.
        actionWithparams += "query_term=" + URLEncoder.encode(queryTerm, "utf-8");

        actionWithparams += "&quality=" + quality;

        actionWithparams += "&minimum_rating=" + rating;

        actionWithparams += "&genre=" + genre;

        actionWithparams += "&sort_by=" + sortBy;

        actionWithparams += "&page=" + pageNumber;

        actionWithparams += "&order_by=" + orderBy;

        return new JsonNodeRequest(actionWithparams,
                new JsonResponseListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showErrorPopup(error);
                        sendErrorResponse(APIRequestType.API_LIST_MOVIES, error);
                    }

                    @Override
                    public void onResponse(JsonNode response) {
                        sendSuccessResponse(APIRequestType.API_LIST_MOVIES, response);
                    }
                });
    }

    /**
     * When offline, only the popup is shown: the request is never queued, so the listener is never
     * called for it.
     */
    public void addToRequestQueue(JsonNodeRequest request) {
        if (checkInternetServices() == false) {
            showInternetServicesErrorPopup();
        } else {

            // Shown before queuing and dismissed by sendSuccessResponse or sendErrorResponse. A
            // dialog still showing for an earlier request is kept rather than replaced.
            if (progressDialog == null || !progressDialog.isShowing())
                progressDialog = IndeterminateTransparentProgressDialog.show(activity, true, false);

            // The response is later delivered through the request's JsonResponseListener, which
            // calls sendSuccessResponse or sendErrorResponse.
            YTSApplication.instance.addToRequestQueue(request);
        }
    }

    /**
     * Logging calls getBody here as well as when Volley sends the request; the body prints as a
     * list of byte values.
     */
    public void addToRequestQueue(JsonObjectRequest request) {
        Log.d(APIRequestsManager.class.getSimpleName(), "Content-type: " + request.getBodyContentType());
        Log.d(APIRequestsManager.class.getSimpleName(), "Body: " + Arrays.toString(request.getBody()));

        if (checkInternetServices() == false) {
            showInternetServicesErrorPopup();
        } else {

            if (progressDialog == null || !progressDialog.isShowing())
                progressDialog = IndeterminateTransparentProgressDialog.show(activity, true, false);

            YTSApplication.instance.addToRequestQueue(request);
        }
    }

    /**
     * Runs the same test as checkInternetServices, with an optional popup; returns true only when
     * an active network exists.
     */
    public boolean checkInternet(boolean showPopup) {
        boolean isOk = false;
        if (checkInternetServices() == false) {
            if (showPopup) {
                showInternetServicesErrorPopup();
            }
        } else {
            isOk = true;
        }
        return isOk;

    }

    /**
     * Pressing OK hides the dialog; the negative-button callback does nothing.
     */
    private void showInternetServicesErrorPopup() {
        final ErrorDialog errorDialog = new ErrorDialog(activity, "Error", "Internet Error", "OK", "", ErrorDialog.ErrorDialogType.INTERNET_CONNECTION_ERROR);

        ErrorDialog.ErrorCalBackListener listener = new ErrorDialog.ErrorCalBackListener() {

            @Override
            public void onPositiveButtonPressed(
                    ErrorDialog.ErrorDialogType dialogType) {
                errorDialog.hideDialog();

            }

            @Override
            public void onNegativeButtonPressed(
                    ErrorDialog.ErrorDialogType dialogType) {
            }
        };

        errorDialog.setErrorCalBackListener(listener);

        errorDialog.showDialog();
    }

    /**
     * Behaves like the internet popup, but shows the given message with the DEFAULT_ERROR type.
     */
    private void showDefaultErrorPopup(String errorMessage) {

        final ErrorDialog errorDialog = new ErrorDialog(activity, "Error", errorMessage, "OK", "", ErrorDialog.ErrorDialogType.DEFAULT_ERROR);

        ErrorDialog.ErrorCalBackListener listener = new ErrorDialog.ErrorCalBackListener() {

            @Override
            public void onPositiveButtonPressed(
                    ErrorDialog.ErrorDialogType dialogType) {
                errorDialog.hideDialog();
            }

            @Override
            public void onNegativeButtonPressed(
                    ErrorDialog.ErrorDialogType dialogType) {
            }
        };

        errorDialog.setErrorCalBackListener(listener);

        errorDialog.showDialog();

    }

    /**
     * The dialog is hidden before the listener runs, so if the listener queues another request,
     * addToRequestQueue sees no showing dialog and opens a new one.
     */
    private void sendSuccessResponse(APIRequestType type, JsonNode response) {
        hideProgressDialog();
        listener.OnRequestSuccess(type, response);
    }

    private void sendErrorResponse(APIRequestType type, VolleyError response) {
        hideProgressDialog();
        listener.OnRequestError(type, response);
    }

    /**
     * Only checks that active network info exists, not whether that network is connected.
     */
    public boolean checkInternetServices() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only the GPS provider is checked, so returns false even when other location providers are
     * on. The manager is also stored in the locationManager field.
     */
    public boolean checkLocationServices() {
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Calling this after the dialog has already been dismissed has no effect.
     */
    public void hideProgressDialog() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Returns true when the error matched a known type and a popup was already shown.
     */
    private boolean showErrorPopup(VolleyError error) {
        boolean errorOccured = false;
        // In Volley, NoConnectionError is a subclass of NetworkError, so it is matched here first
        // and the later NetworkError branch handles the other network failures; both show "Network
        // Problem". A plain VolleyError made from a non-ok status by JsonNodeRequest matches no
        // branch and shows no popup.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            showDefaultErrorPopup("Network Problem");
            errorOccured = true;
        } else if (error instanceof AuthFailureError) {
            showDefaultErrorPopup("Authentication Problem");
            errorOccured = true;
        } else if (error instanceof ServerError) {
            showDefaultErrorPopup("Server Problem");
            errorOccured = true;
        } else if (error instanceof NetworkError) {
            showDefaultErrorPopup("Network Problem");
            errorOccured = true;
        } else if (error instanceof ParseError) {
            showDefaultErrorPopup("Parsing Problem");
            errorOccured = true;
        }

        return errorOccured;
    }
}
