/*
 * Base for the source-specific request managers. getSourceType turns a given or stored source
 * number into a SourceType, and getRequestManager picks the subclass for that type. Callers build
 * a request with homeMoviesRequest or browseMoviesRequest and pass it to addToRequestQueue, and
 * results come back through APIRequestListener. In this base class the request builders return
 * null and addToRequestQueue does nothing, so only subclass instances issue requests.
 */
package info.androidhive.materialdesign.networkUtils;

import android.app.Activity;
import android.content.Context;

import com.android.volley.VolleyError;

import info.androidhive.materialdesign.utils.LocalPreferences;
import info.androidhive.materialdesign.views.IndeterminateTransparentProgressDialog;

import org.codehaus.jackson.JsonNode;

public class RequestManager
{
	// types of API calls
	public enum APIRequestType
	{
		API_LIST_MOVIES, API_REQUEST_SHORTEN_URL, API_IMAGE,
	}

	public enum SourceType
	{
		YTS_SOURCES, KICK_ASS_TORRENT_SOURCES, EXTRATORRENT_SOURCES, PIRATEBAY_TORRENT_SOURCE, APIRequestType, API_IMAGE, RES_NOT_AVAILIBLE,
	}

	public static SourceType getSourceType(int sourceID)
	{
		SourceType type;
		// Only 0 and 1 map to a source. Any other id, negative ones included, yields
		// RES_NOT_AVAILIBLE.
		switch (sourceID)
		{
			case 0:
				type = SourceType.YTS_SOURCES;
				break;
				
			case 1:
				type = SourceType.KICK_ASS_TORRENT_SOURCES;
				break;

			default:
				type = SourceType.RES_NOT_AVAILIBLE;
				break;
		}
		return type;

	}

	/**
	 * The type of the source id stored in LocalPreferences.
	 */
	public static SourceType getSourceType(Context context)
	{
		return getSourceType(new LocalPreferences(context).getSourceID());
	}

	public static RequestManager getRequestManager(SourceType sourceType, Activity activity, APIRequestListener requestListener)
	{
		RequestManager requestManager = null;
		// Types with no case here, such as KICK_ASS_TORRENT_SOURCES or RES_NOT_AVAILIBLE, leave
		// the result null.
		switch (sourceType)
		{
			case EXTRATORRENT_SOURCES:
				requestManager = new EXTWebsiteRequestManager(activity, requestListener);
				break;
				
			case YTS_SOURCES:
				requestManager = new YTSAPIRequestManager(activity, requestListener);
				break;

		}

		return requestManager;
	}

	/**
	 * Dilog showen on wait for response
	 */
	public IndeterminateTransparentProgressDialog progressDialog;

	/**
	 * Receives each finished request, tagged with the APIRequestType that produced it.
	 */
	public interface APIRequestListener
	{
		public void OnRequestSuccess(RequestManager.APIRequestType type, JsonNode response);

		public void OnRequestSuccess(RequestManager.APIRequestType type, String response);

		public void OnRequestError(RequestManager.APIRequestType type, VolleyError response);
	}

	public void addToRequestQueue(JsonNodeRequest jsonRequest)
	{
	}

	public JsonNodeRequest homeMoviesRequest(String sortBy, int pageNumber, boolean showProgress)
	{
		return null;
	}

	public JsonNodeRequest homeMoviesRequest(String sortBy, int pageNumber)
	{
		return null;
	}

	public JsonNodeRequest homeMoviesRequest(String url)
	{
		return null;
	}

	public JsonNodeRequest browseMoviesRequest(String mSearchText, String quality, int mRating, String genre, String sortBy, int mPage)
	{
		return null;
	}
}
