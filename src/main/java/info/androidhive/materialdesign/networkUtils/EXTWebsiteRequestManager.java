/*
 * Sends HTTP requests through the application-wide Volley queue and passes their results to one
 * APIRequestListener. Each request goes through an addToRequestQueue overload, which first checks
 * for an active network (showing an error dialog instead when there is none) and then shows a
 * progress dialog shared across requests. Response callbacks call sendSuccessResponse or
 * sendErrorResponse, which hide that dialog and call the listener overload that matches the result
 * type, JsonNode or String. The listing path sends three category-page requests for the same page
 * number, so the listener can get up to three API_LIST_MOVIES results per call.
 */
package info.androidhive.materialdesign.networkUtils;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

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

public class EXTWebsiteRequestManager extends RequestManager {
    public static final int REQUEST_INTERNET = 100;
    public static final int REQUEST_LOCATION = 101;
    public static final int REQUEST_DEFAULT_ERROR = 102;
    public static final int REQUEST_DEFAULT_SUCCESS = 103;
    /**
     * Receives every success and error result from this manager.
     */
    private APIRequestListener listener;
    private Activity activity;
    private YTSApplication app;
    private LocationManager locationManager;

    /**
     * The activity is kept for dialogs, string resources and system services.
     */
    public EXTWebsiteRequestManager(Activity activity, APIRequestListener listener) {
        this.activity = activity;
        this.listener = listener;
        app = ((YTSApplication) activity.getApplication());
    }

    /**
     * Builds but does not queue the request; its JSON body is {"longUrl": url}. The org.json
     * response is re-read with Jackson because the listener takes a JsonNode.
     */
    public JsonObjectRequest shortenUrl(String url) {
        final String GOOGLE_URL = "https://www.googleapis.com/urlshortener/v1/url?key=YOUR_API_KEY";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("longUrl", url);
        return new JsonObjectRequest(GOOGLE_URL, new JSONObject(params), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.d("ext_resp", response + "");

                ObjectMapper mapper = new ObjectMapper();
                try {
                    sendSuccessResponse(APIRequestType.API_REQUEST_SHORTEN_URL, mapper.readTree(response.toString()));
                } catch (IOException e) {
                    sendErrorResponse(APIRequestType.API_REQUEST_SHORTEN_URL, new ParseError(e));
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("Error: ", error.getMessage());
                sendErrorResponse(APIRequestType.API_REQUEST_SHORTEN_URL, error);
            }
        });
    }

    /**
     * Only sortBy "latest" sends anything, and those requests are queued inside getLatestMovies.
     * The return value is null in every case.
     */
    @Override
    public JsonNodeRequest homeMoviesRequest(String sortBy, int pageNumber) {
        if (sortBy.equals("latest"))
        {
            getLatestMovies(pageNumber);
        }
        return null;
    }

    /**
     * Queues three independent requests for the same page number, one per category page. Each
     * forwards the raw response text as a String under API_LIST_MOVIES, so results can arrive in
     * any order and each one hides the progress dialog.
     */
    private void getLatestMovies(int pageNumber) {
        StringRequest reqFirstCams = new StringRequest(Request.Method.GET,
                "http://extratorrent.cc/hot_torrents/1/First+Cams.html?page=" + pageNumber, new Response.Listener<String>() {

            @Override
            public void onResponse(String data) {
                sendSuccessResponse(APIRequestType.API_LIST_MOVIES, data);
                Log.d("ext", data + "");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                sendErrorResponse(APIRequestType.API_LIST_MOVIES, volleyError);
            }
        });

        // Each request passes through the StringRequest overload, so the network check and dialog
        // handling run once per request.
        addToRequestQueue(reqFirstCams);


        StringRequest reqFirstXvids = new StringRequest(Request.Method.GET,
                "http://extratorrent.cc/hot_torrents/2/XVID+DIVX.html?page=" + pageNumber, new Response.Listener<String>() {

            @Override
            public void onResponse(String data) {
                sendSuccessResponse(APIRequestType.API_LIST_MOVIES, data);
                Log.d("ext vid", data + "");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                sendErrorResponse(APIRequestType.API_LIST_MOVIES, volleyError);

            }
        });

        addToRequestQueue(reqFirstXvids);

        StringRequest reqFirstH264 = new StringRequest(Request.Method.GET,
                "http://extratorrent.cc/hot_torrents/4/H264+X264.html?page=" + pageNumber, new Response.Listener<String>() {

            @Override
            public void onResponse(String data) {
                sendSuccessResponse(APIRequestType.API_LIST_MOVIES, data);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                sendErrorResponse(APIRequestType.API_LIST_MOVIES, volleyError);

            }
        });

        addToRequestQueue(reqFirstH264);
    }

    /**
     * Request to load movies in browse view
     *
     * @param queryTerm  Search String
     * @param rating     User rating
     * @param pageNumber Page Number to be loaded (Should be starting with 1)
     */
    public JsonNodeRequest browseMoviesRequest(String queryTerm, String quality, Integer rating, String genre, String sortBy, int pageNumber) throws UnsupportedEncodingException {
        // Only "title" and "oldest" sort ascending; any other value, for example "rating", sorts
        // descending.
        String order_by = "desc";
        if (sortBy.equals("title") || sortBy.equals("oldest")) {
            order_by = "asc";
        }
        // Parameters are appended straight after the resource text. Only query_term is encoded;
        // the other values go in as given, and a null rating becomes the text "null".
        String actionWithparams = activity.getString(R.string.action_list_movies);
        // URLEncoder turns spaces into '+', so "star wars" becomes "star+wars".
        actionWithparams += "query_term=" + URLEncoder.encode(queryTerm, "utf-8");
        actionWithparams += "&quality=" + quality;
        actionWithparams += "&minimum_rating=" + rating;
        actionWithparams += "&genre=" + genre;
        actionWithparams += "&sort_by=" + sortBy;
        actionWithparams += "&page=" + pageNumber;
        actionWithparams += "&order_by=" + order_by;

        // An error reaches the listener only when showErrorPopup showed no popup for it, so no
        // error is reported twice.
        return new JsonNodeRequest(actionWithparams, new JsonResponseListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!showErrorPopup(error))
                    sendErrorResponse(APIRequestType.API_LIST_MOVIES, error);
            }

            @Override
            public void onResponse(JsonNode response) {
                sendSuccessResponse(APIRequestType.API_LIST_MOVIES, response);
            }
        });
    }

    /**
     * Adds Volley request to requests queue
     */
    public void addToRequestQueue(StringRequest request) {
        if (!checkInternetServices()) {
            showInternetServicesErrorPopup();
        } else {
            // progressDialog is created on the first request and shown again if it was hidden, so
            // one dialog is reused.
            if (progressDialog == null) {
                progressDialog = IndeterminateTransparentProgressDialog.show(activity, true, false);
            } else if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            YTSApplication.instance.addToRequestQueue(request);
        }
    }

    /**
     * Adds Volley request to requests queue
     */
    @Override
    public void addToRequestQueue(JsonNodeRequest request) {
        if (!checkInternetServices()) {
            showInternetServicesErrorPopup();
        } else {
            // Here the dialog is only created when absent; an existing hidden dialog is not shown
            // again by this overload.
            if (progressDialog == null) {
                progressDialog = IndeterminateTransparentProgressDialog.show(activity, true, false);
            }
            YTSApplication.instance.addToRequestQueue(request);
        }
    }

    public void addToRequestQueue(JsonObjectRequest request) {

        // The body is logged as a list of numeric byte values by Arrays.toString.
        Log.d(EXTWebsiteRequestManager.class.getSimpleName(), "Content-type: " + request.getBodyContentType());
        Log.d(EXTWebsiteRequestManager.class.getSimpleName(), "Body: " + Arrays.toString(request.getBody()));

        if (!checkInternetServices()) {
            showInternetServicesErrorPopup();
        } else {
            // As for the StringRequest overload, one dialog is reused and shown again if hidden.
            if (progressDialog == null) {
                progressDialog = IndeterminateTransparentProgressDialog.show(activity, true, false);
            } else if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            YTSApplication.instance.addToRequestQueue(request);
        }
    }

    /**
     * Checks for internet
     */
    public boolean checkInternet(boolean showPopup) {
        boolean isOk = false;
        if (!checkInternetServices()) {
            if (showPopup) {
                showInternetServicesErrorPopup();
            }
        } else {
            isOk = true;
        }
        return isOk;
    }

    /**
     * Error popup for internet
     */
    private void showInternetServicesErrorPopup() {
        // The dialog has only an OK button; pressing it hides the dialog and the negative callback
        // does nothing.
        final ErrorDialog errorDialog =
                new ErrorDialog(activity, "Error",
                        "Internet Error", "OK", "", ErrorDialog.ErrorDialogType.INTERNET_CONNECTION_ERROR);
        ErrorDialog.ErrorCalBackListener listener = new ErrorDialog.ErrorCalBackListener() {

            @Override
            public void onPositiveButtonPressed(ErrorDialog.ErrorDialogType dialogType) {
                errorDialog.hideDialog();
            }

            @Override
            public void onNegativeButtonPressed(ErrorDialog.ErrorDialogType dialogType) {

            }
        };
        errorDialog.setErrorCalBackListener(listener);
        errorDialog.showDialog();
    }

    /**
     * Shows default error popup
     */
    private void showDefaultErrorPopup(String errorMessage) {
        // Same single-button dialog as the internet popup, but with the given message and the
        // default error type.
        final ErrorDialog errorDialog =
                new ErrorDialog(activity, "Error",
                        errorMessage, "OK", "", ErrorDialog.ErrorDialogType.DEFAULT_ERROR);
        ErrorDialog.ErrorCalBackListener listener = new ErrorDialog.ErrorCalBackListener() {

            @Override
            public void onPositiveButtonPressed(ErrorDialog.ErrorDialogType dialogType) {
                errorDialog.hideDialog();
            }

            @Override
            public void onNegativeButtonPressed(ErrorDialog.ErrorDialogType dialogType) {

            }
        };
        errorDialog.setErrorCalBackListener(listener);
        errorDialog.showDialog();
    }

    /**
     * Sends success response
     */
    private void sendSuccessResponse(APIRequestType type, Object response) {
        // Hides the dialog before dispatch; a response that is neither a JsonNode nor a String
        // reaches no listener.
        hideProgressDialog();

        if (response instanceof JsonNode) {
            listener.OnRequestSuccess(type, ((JsonNode) response));
        } else if (response instanceof String) {
            listener.OnRequestSuccess(type, ((String) response));
        }
    }

    /**
     * Sends error response
     */
    private void sendErrorResponse(APIRequestType type, VolleyError response) {
        hideProgressDialog();
        listener.OnRequestError(type, response);
    }

    /**
     * Checks if intenet connection is present
     */
    public boolean checkInternetServices() {
        ConnectivityManager cm =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Checks if location services are enabled or not
     */
    public boolean checkLocationServices() {
        // Only the GPS provider is checked.
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }


    /**
     * Hides rather than dismisses, so addToRequestQueue can show the same dialog again.
     */
    public void hideProgressDialog() {
        if (progressDialog.isShowing()) {
            progressDialog.hide();
        }
    }

    /**
     * Shows a popup for known error types and reports whether one was shown
     *
     * @param error Volley error to inspect
     * @return true if the error was handled with a popup
     */
    private boolean showErrorPopup(VolleyError error) {
        boolean errorFound = false;
        hideProgressDialog();
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            showDefaultErrorPopup("Network Problem");
            errorFound = true;
        } else if (error instanceof AuthFailureError) {
            showDefaultErrorPopup("Authentication Problem");
            errorFound = true;
        } else if (error instanceof ServerError) {
            showDefaultErrorPopup("Server Problem");
            errorFound = true;
        } else if (error instanceof NetworkError) {
            showDefaultErrorPopup("Network Problem");
            errorFound = true;
        } else if (error instanceof ParseError) {
            showDefaultErrorPopup("Parsing Problem");
            errorFound = true;
        }
        return errorFound;
    }

}
