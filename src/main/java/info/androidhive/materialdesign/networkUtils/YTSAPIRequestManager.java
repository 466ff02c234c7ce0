/*
 * Builds requests for the YTS movie list endpoint and a URL-shortening service, and routes every
 * callback outcome to one APIRequestListener. The movie-list builders only construct a
 * JsonNodeRequest. The caller must pass it to addToRequestQueue, which checks connectivity, shows
 * the shared progressDialog and hands the request to the application queue. Each response or error
 * callback hides that dialog and then forwards to the listener; movie-list errors also raise a
 * popup first. lastRequest keeps the most recent queued request so the no-connection Retry button
 * can queue it again.
 */
package info.androidhive.materialdesign.networkUtils;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import java.util.HashMap;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

public class YTSAPIRequestManager extends RequestManager
{
	private Activity activity;

	private APIRequestListener listener;

	/**
	 * Set on every addToRequestQueue call, even when no connection is found, so Retry resends that
	 * same request.
	 */
	private JsonNodeRequest lastRequest;

	private LocationManager locationManager;

	private YTSApplication app;

	public static final int REQUEST_INTERNET = 100;

	public static final int REQUEST_LOCATION = 101;

	public static final int REQUEST_DEFAULT_ERROR = 102;

	public static final int REQUEST_DEFAULT_SUCCESS = 103;

	public YTSAPIRequestManager(final Activity activity, APIRequestListener listener)
	{
		super();
		this.activity = activity;
		this.listener = listener;
		// The cast requires the host application to be a YTSApplication; otherwise a
		// ClassCastException is thrown here.
		app = (YTSApplication) activity.getApplication();
	}

	/**
	 * shorten the url
	 * **/
	public JsonObjectRequest shortenUrl(String url)
	{
		String GOOGLE_URL = "https://www.googleapis.com/urlshortener/v1/url?key=YOUR_API_KEY";

		// The long URL is sent as the JSON body {"longUrl": url}. With a non-null body, this
		// JsonObjectRequest constructor issues a POST.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("longUrl", url);

		return new JsonObjectRequest(GOOGLE_URL, new JSONObject(params), new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				// The org.json response is re-serialised and parsed with Jackson, so the listener
				// gets the same JsonNode type as the other calls. A parse failure is reported as a
				// ParseError.
				ObjectMapper objectMapper = new ObjectMapper();
				try
				{
					sendSuccessResponse(RequestManager.APIRequestType.API_REQUEST_SHORTEN_URL, objectMapper.readTree(response.toString()));
				}
				catch (IOException e)
				{
					sendErrorResponse(RequestManager.APIRequestType.API_REQUEST_SHORTEN_URL, new ParseError(e));
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				VolleyLog.e("Error: ", error.getMessage());

				sendErrorResponse(RequestManager.APIRequestType.API_REQUEST_SHORTEN_URL, error);

			}
		});
	}

	/**
	 * list all available movies for home 
	 * **/
	public JsonNodeRequest homeMoviesRequest(String sortBy, final int pageNumber, boolean showProgress)
	{
		String action = activity.getString(R.string.action_list_movies);
		// Parameters are appended straight onto the string resource, with no separator before
		// sort_by, and sortBy is not URL-encoded. For example, sortBy "rating" with page 2 appends
		// "sort_by=rating&page=2".
		action += "sort_by=" + sortBy;
		action += "&page=" + pageNumber;

		return new JsonNodeRequest(action, new JsonResponseListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				Log.e("error", error.toString());

				// Known error types raise a popup; every error then reaches the listener.
				showErrorPopup(error);
				sendErrorResponse(RequestManager.APIRequestType.API_LIST_MOVIES, error);
			}

			@Override
			public void onResponse(JsonNode response)
			{
				sendSuccessResponse(RequestManager.APIRequestType.API_LIST_MOVIES, response);
			}
		});

	}

	/**
	 * list all available movies for home 
	 * **/
	public JsonNodeRequest homeMoviesRequest(String sortBy, final int pageNumber)
	{

		// Builds the same URL as the three-argument overload, with identical error and success
		// handling.
		String action = activity.getString(R.string.action_list_movies);
		action += "sort_by=" + sortBy;
		action += "&page=" + pageNumber;

		return new JsonNodeRequest(action, new JsonResponseListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				Log.e("error", error.toString());

				showErrorPopup(error);
				sendErrorResponse(RequestManager.APIRequestType.API_LIST_MOVIES, error);
			}

			@Override
			public void onResponse(JsonNode response)
			{
				sendSuccessResponse(RequestManager.APIRequestType.API_LIST_MOVIES, response);
			}
		});

	}

	/**
	 * List movies matching the given search text and browse filters.
	 * **/
	public JsonNodeRequest browseMoviesRequest(String mSearchText, String quality, int mRating, String genre, String sortBy, int mPage)
	{
		String action = activity.getString(R.string.action_list_movies);

		// Results sort descending except for title and oldest, which sort ascending. For example,
		// "year" gives order_by=desc and "title" gives order_by=asc. A null sortBy throws here.
		String orderBy = "desc";
		if (sortBy.equals("title") || sortBy.equals("oldest"))
		{
			orderBy = "asc";
		}

		try
		{
			// Only the search text is URL-encoded, so spaces and '&' in it cannot split the query.
			// Quality, genre and sortBy are appended as given.
			action += "query_term=" + URLEncoder.encode(mSearchText, "utf-8");
		}
		catch (UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
		}
		action += "&quality=" + quality;
		action += "&minimum_rating=" + mRating;
		action += "&genre=" + genre;
		action += "&sort_by=" + sortBy;
		action += "&page=" + mPage;
		// For example, text "star wars", quality "720p", rating 7, genre "all", sortBy "title" and
		// page 1 end the URL with
		// query_term=star+wars&quality=720p&minimum_rating=7&genre=all&sort_by=title&page=1&order_by=asc.
		action += "&order_by=" + orderBy;

		return new JsonNodeRequest(action, new JsonResponseListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{

				showErrorPopup(error);
				sendErrorResponse(RequestManager.APIRequestType.API_LIST_MOVIES, error);
			}

			@Override
			public void onResponse(JsonNode response)
			{
				sendSuccessResponse(RequestManager.APIRequestType.API_LIST_MOVIES, response);
			}
		});
	}

	/**
	 * add the request to the volley request queue after checking internet services. shows a retry popup when there is no connection.
	 */
	@Override
	public void addToRequestQueue(JsonNodeRequest jsonReq)
	{
		lastRequest = jsonReq;

		// Without a connection, the request is not queued and no progress dialog appears. Retry in
		// the popup is the only path that sends it later.
		if (!checkInternetServices())
		{
			showInternetServicesErrorPopup();
		}
		else
		{
			// The dialog is created once per manager and re-shown on later calls, because
			// hideProgressDialog hides it but keeps the instance.
			if (progressDialog == null)
			{
				progressDialog = IndeterminateTransparentProgressDialog.show(activity, true, false);
			}
			else
			{
				progressDialog.show();
			}

			// Volley then calls the request's own listener, which leads to sendSuccessResponse or
			// sendErrorResponse.
			YTSApplication.instance.addToRequestQueue(jsonReq);
		}
	}

	/**
	 * checks whether internet connection is available. if showPopup is true, it will show error popup, if false just returns the boolean value.
	 */
	public boolean checkInternet(boolean showPopup)
	{
		boolean isOk = false;

		if (!checkInternetServices())
		{
			if (showPopup)
			{
				showInternetServicesErrorPopup();
			}
		}
		else
		{
			isOk = true;
		}

		return isOk;
	}

	/**
	 * show error popup when internet services are unavailable.
	 */
	private void showInternetServicesErrorPopup()
	{
		String title = "Error";
		String errorMessage = "Internet Error";
		String postiveButton = "Retry";
		String negativeButton = "Cancel";

		final ErrorDialog errorDialog = new ErrorDialog(activity, title, errorMessage, postiveButton, negativeButton, ErrorDialog.ErrorDialogType.INTERNET_CONNECTION_ERROR);
		ErrorDialog.ErrorCalBackListener calBackListener = new ErrorDialog.ErrorCalBackListener()
		{
			@Override
			public void onPositiveButtonPressed(ErrorDialog.ErrorDialogType errorDialogType)
			{
				errorDialog.hideDialog();
				// Retry re-enters addToRequestQueue, so if the connection is still missing this
				// popup appears again.
				addToRequestQueue(lastRequest);// call api method from here.
			}

			@Override
			public void onNegativeButtonPressed(ErrorDialog.ErrorDialogType errorDialogType)
			{
				errorDialog.hideDialog();
			}
		};

		errorDialog.setErrorCalBackListener(calBackListener);
		errorDialog.showDialog();
	}

	/**
	 * show error popup with the given message.
	 */
	private void showDefaultErrorPopup(String errorMessage)
	{
		String title = "Error";
		String postiveButton = "OK";
		// Only the positive callback hides this dialog; the negative callback is left empty.
		String negativeButton = "";

		final ErrorDialog errorDialog = new ErrorDialog(activity, title, errorMessage, postiveButton, negativeButton, ErrorDialog.ErrorDialogType.DEFAULT_ERROR);
		ErrorDialog.ErrorCalBackListener calBackListener = new ErrorDialog.ErrorCalBackListener()
		{
			@Override
			public void onPositiveButtonPressed(ErrorDialog.ErrorDialogType errorDialogType)
			{
				errorDialog.hideDialog();
			}

			@Override
			public void onNegativeButtonPressed(ErrorDialog.ErrorDialogType errorDialogType)
			{
			}
		};

		errorDialog.setErrorCalBackListener(calBackListener);
		errorDialog.showDialog();
	}

	/**
	 * Calls the success listener with the response
	 */
	private void sendSuccessResponse(RequestManager.APIRequestType type, JsonNode response)
	{
		// The progress dialog is hidden before the listener runs, on success and on error alike.
		hideProgressDialog();
		listener.OnRequestSuccess(type, response);
	}

	private void sendErrorResponse(RequestManager.APIRequestType type, VolleyError response)
	{
		hideProgressDialog();
		listener.OnRequestError(type, response);
	}

	/**
	 * @return whether device has internet connection
	 */
	public boolean checkInternetServices()
	{
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// Only the presence of an active network is checked. getActiveNetworkInfo returns null
		// when there is none, and that is the only case reported as offline.
		return networkInfo != null;
	}

	/**
	 * @return whether device has location services enabled.
	 */
	public boolean checkLocationServices()
	{
		// Only the GPS provider is checked. The manager is stored in the field on each call.
		locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Hides the dilog on request fails or success
	 */
	public void hideProgressDialog()
	{
		// The null check covers calls made before any request was queued, when the dialog has not
		// yet been created.
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.hide();
		}
	}

	/**
	 * Shows a popup for known volley errors; returns false when the error type is not handled here.
	 */
	private boolean showErrorPopup(VolleyError error)
	{
		boolean result = true;
		// The dialog is hidden here so the popup does not sit under it. sendErrorResponse, which
		// callers run next, then finds it already hidden.
		hideProgressDialog();

		// In Volley, NoConnectionError is a subclass of NetworkError, so it is caught here before
		// the NetworkError branch. Both branches show the same message.
		if (error instanceof TimeoutError || error instanceof NoConnectionError)
		{
			showDefaultErrorPopup("Network Problem");
		}
		else if (error instanceof AuthFailureError)
		{
			showDefaultErrorPopup("Authentication Problem");
		}
		else if (error instanceof ServerError)
		{
			showDefaultErrorPopup("YTS is down at the moment, please try any other source.");
		}
		else if (error instanceof NetworkError)
		{
			showDefaultErrorPopup("Network Problem");
		}
		else if (error instanceof ParseError)
		{
			showDefaultErrorPopup("YTS is down at the moment, please try any other source.");
		}
		else
		{
			// Other VolleyError types get no popup. Callers ignore this result and still forward
			// the error to the listener.
			result = false;
		}

		return result;
	}

}
