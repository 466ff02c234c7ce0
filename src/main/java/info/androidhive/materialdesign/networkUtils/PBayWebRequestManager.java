/*
 * Scrapes HTML pages from a torrent site into Movie objects and hands them to an
 * APIRequestListener as Jackson-serialized JSON strings. Listing calls build a URL and pass it to
 * getAllListsFromURL, which queues a Volley StringRequest whose response Jsoup splits into table
 * rows, one Movie per row. Detail pages are fetched either through Volley in showDetails, where
 * worker threads fill in the shared list under listLock and count finished pages in completed, or
 * through OkHttp in getMovieDetail and parseMovieDetail. Every queued Volley request is remembered
 * in lastRequest, so the Retry buttons of the error dialogs re-send it. Errors either open a
 * dialog or reach the listener's OnRequestError.
 */
package info.androidhive.materialdesign.networkUtils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import info.androidhive.materialdesign.Constants;
import info.androidhive.materialdesign.YTSApplication;
import info.androidhive.materialdesign.model.Data;
import info.androidhive.materialdesign.model.Movie;
import info.androidhive.materialdesign.views.CustomDialog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Fetches movies from The Pirate Bay Site
 */
public class PBayWebRequestManager extends RequestManager {

    /**
     * Log tag used by getMovieDetail.
     */
    private static final String TAG = PBayWebRequestManager.class.getSimpleName();
    /**
     * Prefix for every listing URL and for the relative torrent hrefs found in listing rows.
     */
    private static final String BASE_URL = "https://www.thepiratebay.org";

    /**
     * Marker stored in currentListType during searches; showErrorPopup compares against it to
     * suppress dialogs.
     */
    private static final String BROWSE = "browse";
    /**
     * Set by every addToRequestQueue call, so a Retry button re-sends whatever Volley request was
     * queued last, listing or detail.
     */
    private StringRequest lastRequest;
    /**
     * Set to the sortBy value or BROWSE by each public listing call before the URL is built.
     */
    private String currentListType = "";
    private Activity activity;
    private APIRequestListener listener;
    /**
     * Filled by a listing parse, then read and replaced in place by the detail callbacks, which
     * run on other threads.
     */
    private ArrayList<Movie> global_movies_list = new ArrayList<>();
    private OkHttpClient okHttpClient;
    /**
     * Detail pages finished so far, counting both successes and failures; when it equals the list
     * size the final list is sent.
     */
    private int completed = 0;
    // Guards completed and global_movies_list against the detail threads.
    private final Object listLock = new Object();
    /**
     * Kept from the last homeMoviesRequest call.
     */
    private int pageNumber = 1;

    /**
     * The activity doubles as the base-class context and as the owner of every dialog this class
     * shows.
     */
    public PBayWebRequestManager(Activity activity, APIRequestListener listener) {
        this.activity = activity;
        this.listener = listener;
        setContext(this.activity);
    }

    /**
     * Success replaces the contents of global_movies_list with the rows of the fetched page and
     * sends that list at once, without fetching detail pages.
     */
    private void getAllListsFromURL(final String url) {
        Log.d("SERVER-URL", url);

        StringRequest req = new StringRequest(StringRequest.Method.GET, url , new Response.Listener<String>() {

            @Override
            public void onResponse(String resp) {
                // The site answers with a normal page during maintenance, so the body text is
                // checked first; the user gets a dialog with Retry and the listener also gets an
                // error.
                if (resp.contains ("Database maintenance, please check back")){
                    showDefaultErrorPopup("Database maintenance, please check back later.", true);
                    sendErrorResponse(APIRequestType.API_LIST_MOVIES, new VolleyError("Database maintenance"));
                } else {
                    // Resetting both the list and the counter starts each listing from an empty
                    // state before any row is added.
                    global_movies_list.clear();
                    completed = 0;
                    Document doc = Jsoup.parse(resp);
                    Elements movies = doc.select("tr"); //Select all Movies
                    // Row 0 is the table header, so parsing starts at 1. A later row with fewer
                    // than seven td cells, such as a pagination row, is skipped.
                    for (int i = 1; i < movies.size(); i++) {
                        Element movieElement = movies.get(i);
                        Elements parts = movieElement.select("td");
                        if (parts.size() < 7)
                            continue;
                        Movie movie = new Movie();
                        // Cell layout: 1 is the title, 4 the size, 5 seeders, 6 leechers; cells 0,
                        // 2 and 3 are not read.
                        movie.setTitle(parts.get(1).text());
                        // Jsoup's attr on a selection returns the first matching anchor's href, or
                        // an empty string when there is none, so a row without a torrent link gets
                        // BASE_URL alone.
                        movie.setUrl(BASE_URL + movieElement.select("a[href*=/torrent/]").attr("href"));
                        movie.setMagnetLink(movieElement.select("a[href*=magnet:?]").attr("href"));
                        movie.setAdditionalProperty(Constants.KEY_SIZE, parts.get(4).text());
                        movie.setSeed(parts.get(5).text());
                        movie.setLeech(parts.get(6).text());
                        global_movies_list.add(movie);
                    }

                    // The list is wrapped in Data because sendMoviesListToScreen serializes the
                    // whole wrapper.
                    Data data_obj = new Data();
                    data_obj.setMovies(global_movies_list);
                    sendMoviesListToScreen(data_obj);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                Log.e("Volley Error", "Error");
                // showErrorPopup returns true only when it opened a dialog; in that case the
                // listener is not told, so only unmatched error types and errors during browsing
                // reach OnRequestError.
                if (!showErrorPopup(volleyError)) {
                    sendErrorResponse(APIRequestType.API_LIST_MOVIES, volleyError);
                }
            }
        }) {
            // Volley calls this for each attempt, so every try carries the same two headers.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("User-agent", "text/html");
                headers.put("Cookie", "lw=s");
                return headers;
            }
        };
        // DefaultRetryPolicy with one retry allows at most two attempts, the first with a 20
        // second timeout.
        int socketTimeout = 20000;//20 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
        req.setRetryPolicy(policy);
        // isShowProgress is inherited state, so the last value set by a homeMoviesRequest call
        // also applies here.
        addToRequestQueue(req, isShowProgress);

    }


    /**
     * "latest" picks the newest listing and any other sortBy picks the popular one; sortBy must
     * not be null. Results arrive through the listener, so null is returned.
     */
    @Override
    public JsonNodeRequest homeMoviesRequest(String sortBy, int pageNumber) {
        this.pageNumber = pageNumber;
        currentListType = sortBy;
        if (sortBy.equals("latest"))
            getLatestMovies(pageNumber);
        else
            getPopularMovies(pageNumber);

        return null;
    }

    /**
     * Same routing as the two-argument form, but the progress flag is stored first and persists
     * for every later request.
     */
    @Override
    public JsonNodeRequest homeMoviesRequest(String sortBy, int pageNumber, boolean showProgress) {
        isShowProgress = showProgress;
        this.pageNumber = pageNumber;
        currentListType = sortBy;
        if (sortBy.equals("latest"))
            getLatestMovies(pageNumber);
        else
            getPopularMovies(pageNumber);

        return null;
    }


    /**
     * Only the search text, page, sort and category go into the URL. Example: "star wars", page 2,
     * sort "7", category "207" gives BASE_URL + "/search/star%20wars/1/7/207". Returns null;
     * results come through the listener.
     */
    @Override
    public JsonNodeRequest browseMoviesRequest(String mSearchText, String category, int rating, String genre, String sortBy, int pageNumber) {
        currentListType = BROWSE;

        // An empty search becomes "*", which URLEncoder leaves unchanged, so an empty query lists
        // everything.
        String searchText = (mSearchText.isEmpty()) ? "*" : mSearchText;
        try {
            // URLEncoder uses form encoding, turning spaces into "+", which a URL path does not
            // read as a space, so they are rewritten to "%20".
            searchText = URLEncoder.encode(searchText, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The site counts pages from zero, so page 1 becomes 0.
        String url = BASE_URL + "/search/" + searchText + "/" + (pageNumber - 1) + "/" + sortBy + "/" + category;

        getAllListsFromURL(url);

        return null;
    }


    /**
     * Always requests the same fixed top-list URL.
     */
    private void getPopularMovies(int pageNumber) {
        String url = BASE_URL + "/top/207";
        getAllListsFromURL(url);
    }


    private void getLatestMovies(int pageNumber) {
        String url = BASE_URL + "/search/*/" + (pageNumber - 1) + "/3/207";
        getAllListsFromURL(url);
    }

    /**
     * The base class is called first, then the request is recorded as lastRequest before the
     * connectivity check, so even a request that is not sent can be retried from the dialog.
     */
    @Override
    public void addToRequestQueue(StringRequest mRequest, boolean showProgress) {
        super.addToRequestQueue(mRequest, showProgress);
        lastRequest = mRequest;
        if (!checkInternetServices()) {
            showInternetServicesErrorPopup();
        } else {
            if (showProgress)
                showProgressDialog();

            // Sending goes through the application-wide Volley queue.
            YTSApplication.instance.addToRequestQueue(mRequest);
        }
    }

    /**
     * Returns true when some network is active; the dialog appears only when showPopup is true and
     * no network is active.
     */
    public boolean checkInternet(boolean showPopup) {
        boolean isOk = false;
        if (!checkInternetServices()) {
            if (showPopup)
                showInternetServicesErrorPopup();
        } else {
            isOk = true;
        }
        return isOk;
    }

    /**
     * Retry closes the dialog and re-sends lastRequest with the current progress flag; Cancel only
     * closes it.
     */
    private void showInternetServicesErrorPopup() {
        final CustomDialog errorCustomDialog = new CustomDialog(activity, "Error", "Internet Error", "Retry", "Cancel", CustomDialog.DialogType.INTERNET_CONNECTION_ERROR);
        CustomDialog.CallBackListener listener = new CustomDialog.CallBackListener() {
            @Override
            public void onPositiveButtonPressed(CustomDialog.DialogType dialogType) {
                errorCustomDialog.hideDialog();
                addToRequestQueue(lastRequest, isShowProgress);
            }

            @Override
            public void onNegativeButtonPressed(CustomDialog.DialogType dialogType) {
                errorCustomDialog.hideDialog();
            }
        };
        errorCustomDialog.setCallBackListener(listener);
        errorCustomDialog.showDialog();
    }

    /**
     * The negative button is labelled Retry only when enableAlternateUI is true; pressing it
     * re-sends lastRequest.
     */
    private void showDefaultErrorPopup(String errorMessage, boolean enableAlternateUI) {
        final CustomDialog errorCustomDialog;
        if (enableAlternateUI) {
            errorCustomDialog = new CustomDialog(activity, "Error", errorMessage, "OK", "Retry", CustomDialog.DialogType.DEFAULT_ERROR);
        } else {
            errorCustomDialog = new CustomDialog(activity, "Error", errorMessage, "OK", "", CustomDialog.DialogType.DEFAULT_ERROR);
        }


        CustomDialog.CallBackListener listener = new CustomDialog.CallBackListener() {
            @Override
            public void onPositiveButtonPressed(CustomDialog.DialogType dialogType) {
                errorCustomDialog.hideDialog();
            }

            @Override
            public void onNegativeButtonPressed(CustomDialog.DialogType dialogType) {
                errorCustomDialog.hideDialog();
                addToRequestQueue(lastRequest, isShowProgress);
            }
        };
        errorCustomDialog.setCallBackListener(listener);
        errorCustomDialog.showDialog();
    }

    /**
     * Dispatch is by runtime type: JsonNode and String go to their listener overloads, and
     * anything else, null included, is dropped after hiding the progress dialog.
     */
    private void sendSuccessResponse(APIRequestType requestType, Object data) {
        hideProgressDialog();
        if (data instanceof JsonNode) {
            listener.OnRequestSuccess(requestType, (JsonNode) data);
        } else if (data instanceof String) {
            listener.OnRequestSuccess(requestType, (String) data);
        }
    }

    private void sendErrorResponse(APIRequestType requestType, VolleyError error) {
        hideProgressDialog();
        listener.OnRequestError(requestType, error);
    }

    /**
     * Checks only that the system reports an active network, not that the site is reachable.
     */
    public boolean checkInternetServices() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Hides the progress dialog first in every case, including browsing, where no dialog is shown
     * and false is returned.
     */
    private boolean showErrorPopup(VolleyError volleyError) {
        boolean isError = false;
        hideProgressDialog();

        // No error popups while browsing.
        if (currentListType == BROWSE)
            return isError;

        // NoConnectionError is checked here, before the broader NetworkError branch; both produce
        // the same message.
        if (volleyError instanceof TimeoutError || volleyError instanceof NoConnectionError) {
            showDefaultErrorPopup("Network Problem", true);
            isError = true;
        } else if (volleyError instanceof AuthFailureError) {
            // Authentication failures get no Retry button, since enableAlternateUI is false.
            showDefaultErrorPopup("Authentication Problem", false);
            isError = true;
        } else if (volleyError instanceof ServerError) {
            showDefaultErrorPopup("The Pirate Bay is down at the moment, please try any other source.", true);
            isError = true;
        } else if (volleyError instanceof NetworkError) {
            showDefaultErrorPopup("Network Problem", true);
            isError = true;
        } else if (volleyError instanceof ParseError) {
            showDefaultErrorPopup("The Pirate Bay is down at the moment, please try any other source.", true);
            isError = true;
        }

        return isError;
    }

    /**
     * Fetches one detail page. Example with 5 listed movies: 4 pages parse and 1 fails; whichever
     * finishes fifth sees completed == 5, drops the movie without details and sends the other 4.
     */
    private void showDetails(final String url) {
        StringRequest detailRequest = new StringRequest(StringRequest.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(final String data) {
                // Volley delivers responses on the main thread, so Jsoup parsing runs on a new
                // thread; the lock makes the update, the count and the final check one step.
                Thread thread = new Thread() {
                    public void run() {
                        synchronized (listLock) {
                            setMovieDetails(url, data);
                            completed++;
                            Message progressMessage = new Message();
                            // One progress message per finished page lets progressHandler redraw
                            // the percentage.
                            progressHandler.sendMessage(progressMessage);
                            if (completed == global_movies_list.size()) {
                                Data data_obj = new Data();
                                // Pages whose details never arrived are dropped, here and on the
                                // error path below.
                                removeUncompleteMovies();
                                data_obj.setMovies(global_movies_list);
                                // Mapping the data to a string variable
                                ObjectMapper mapper = new ObjectMapper();
                                try {
                                    // Serialized while still holding the lock, then handed to
                                    // msg_handler, which delivers it on its own thread.
                                    String str_data = mapper.writeValueAsString(data_obj);

                                    //Sending the above String data to the handler
                                    Message msg = new Message();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("data", str_data);
                                    msg.setData(bundle);
                                    msg_handler.sendMessage(msg);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                };
                thread.start();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The error path counts toward the same total, so one failed page cannot stop the
                // final list from being sent; here it goes straight to sendMoviesListToScreen.
                synchronized (listLock) {
                    completed++;
                    if (completed == global_movies_list.size()) {
                        Data data_obj = new Data();
                        removeUncompleteMovies();
                        data_obj.setMovies(global_movies_list);

                        sendMoviesListToScreen(data_obj);
                    }
                }
                Log.e("" + volleyError.toString(), url);
            }
        });
        // Each detail request also becomes lastRequest.
        addToRequestQueue(detailRequest, isShowProgress);
    }

    /**
     * A Handler built without a Looper binds to the thread that constructs this manager, so the
     * listener gets the final list there.
     */
    Handler msg_handler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String data = msg.getData().getString("data");
            sendSuccessResponse(APIRequestType.API_LIST_MOVIES, data);
        }
    };

    // Shows how many detail pages have been loaded so far
    Handler progressHandler = new Handler() {

        // Reads completed and the list size without the lock. Example: 3 of 12 done gives 25,
        // shown as "Loading 25%"; values above 100 are not shown.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mProgressDialog != null) {
                float done = (float) completed / global_movies_list.size();
                float percentValue = done * 100.0f;
                if (!(percentValue > 100.0f))
                    mProgressDialog.showProgress("Loading " + (int) percentValue + "%");
            }
        }
    };


    /**
     * The index advances only when an item is kept, because remove shifts later items left.
     * Example: [A ok, B missing, C missing, D ok] removes B, then C at the same index, leaving [A,
     * D].
     */
    private void removeUncompleteMovies() {
        int idx = 0;

        while (idx < global_movies_list.size()) {
            if (!global_movies_list.get(idx).isDetailAvailible) {
                global_movies_list.remove(idx);
            } else {
                idx++;
            }
        }
    }


    /**
     * Every entry whose URL equals the fetched URL is updated, so duplicate rows all receive the
     * same parsed details.
     */
    private void setMovieDetails(String url, String data) {
        for (int i = 0; i < global_movies_list.size(); i++) {
            Movie movie = global_movies_list.get(i);
            if (movie.getUrl().equals(url)) {
                global_movies_list.set(i, setAdditionParameters(movie, data));
            }
        }
    }


    /**
     * Fills the movie in place from the page HTML using class-based selectors and returns the same
     * object; fields whose markup is not found keep their initial values.
     */
    private Movie setAdditionParameters(Movie movie, String data) {
        String mName = null;
        String mRatting = null;
        String mGenList = "";
        String mCast = null;
        String mQuality = null;
        String mImdbLink = null;
        String mSummary;
        String value = "", magnet_link = null, key_year = null, key_release_date = null, key_director = null, key_language = null;

        Document doc = Jsoup.parse(data);

        // Each element with a src attribute adds its data-original value; Jsoup gives an empty
        // string when that attribute is absent.
        Elements media = doc.select("[src]");
        for (Element src : media) {
            movie.addScreenShot(src.attr("data-original"));
        }

        // The cover is the src of the first torrentMediaInfo element's first grandchild; if any
        // level is missing the exception is swallowed and value stays "".
        Elements img_bar = doc.select("[class~=(torrentMediaInfo)]").select("[class~=(torrentMediaInfo)]");

        try {
            value = img_bar.first().child(0).child(0).attr("src");
        } catch (Exception e) {}

        Element castElement = doc.select("[class~=(floatleft width100perc botmarg10px)]").first();
        if (castElement != null) {
            Elements castList = castElement.select("[class~=(plain)]");

            for (Element ele : castList) {
                mCast += ele.text() + ",";
            }
        }

        // Jsoup joins the text of all matching boxes with spaces, and gives "" when none match.
        mSummary = doc.select("[class~=(accentbox botmarg10px)]").text();


        //Torrent Link
        if (doc.select("[class~=(kaGiantButton)]").size() > 2)
            magnet_link = doc.select("[class~=(kaGiantButton)]").get(2).attr("href");

        //Other Attributes
        Elements list = doc.select("[class~=(block overauto botmarg0)]").select("li");

        //get movie details like release year, language and director
        try {
            // Year is the last space-separated token of the "Release date:" item; director is the
            // part after the last colon; language is the text of the item's second child element.
            Element data_list = doc.select("[class~=(dataList)]").first();
            if (data_list != null && data_list.children().size() > 1) {
                Elements ele = data_list.child(1).select("li");

                for (Element listElement : ele) {
                    String releaseString = listElement.text();
                    if (releaseString.contains("Release date:")) {
                        String[] array = releaseString.split(" ");
                        key_year = array[array.length - 1];
                    }
                    if (releaseString.contains("Language:")) {
                        key_language = listElement.child(1).text();
                    }
                    if (releaseString.contains("Director:")) {
                        String[] array = releaseString.split(":");
                        key_director = array[array.length - 1].replace("</strong>", "");
                    }
                }
            }
        } catch (NullPointerException ne) {
            ne.printStackTrace();
        }

        // Each list item is keyed by the text of its first child and valued by the text of its
        // second.
        for (Element node : list) {
            // An item without child elements is skipped.
            if (node.children().isEmpty())
                continue;

            if (node.child(0).text().equals("Movie:")) {
                mName = "" + node.child(1).text();
                continue;
            }

            if (node.child(0).text().equals("Detected quality:")) {
                mQuality = "" + node.child(1).text();
                continue;
            }


            if (node.child(0).text().equals("IMDb link:")) {
                mImdbLink = "" + node.child(1).text();
                continue;
            }

            if (node.child(0).text().equals("IMDb rating:")) {
                String ratt_string = node.toString();
                int start_index = ratt_string.lastIndexOf("g>");
                int end_index = ratt_string.indexOf(")");
                // Takes the text after the last "g>" through the first ")" inclusive. For
                // "<strong>IMDb rating:</strong> 7.5 (1000 votes)" this yields " 7.5 (1000
                // votes)". If the first ")" does not follow the last "g>", the rating stays unset.
                if (end_index > start_index)
                    mRatting = ratt_string.substring(start_index + 2, end_index + 1);
                continue;
            }

            // Genres are joined with trailing commas and "Sci Fi" is rewritten as "Sci-Fi" before
            // the later split.
            if (node.child(0).text().equals("Genres:") || node.child(0).text().equals("Genre:")) {
                Elements genreList = node.select("[class~=(plain)]");

                for (Element ele : genreList) {
                    mGenList += ele.text().replace("Sci Fi", "Sci-Fi") + ",";
                }

                continue;
            }
        }

        // Set whatever the page held, so any parsed page counts as complete for
        // removeUncompleteMovies.
        movie.isDetailAvailible = true;
        movie.setMediumCoverImage("http://" + value.replace("//", ""));
        movie.setSummary(mSummary + "");
        movie.setRating(mRatting + "");
        movie.setAdditionalProperty(Constants.KEY_YEAR, key_year);
        movie.setAdditionalProperty(Constants.KEY_QUALITY, mQuality);
        movie.setAdditionalProperty(Constants.MOVIE_LANGUAGE, key_language);
        movie.setAdditionalProperty(Constants.DIRECTOR, key_director);
        movie.setAdditionalProperty(Constants.RELEASE_DATE, key_release_date);
        movie.setImdbCode("tt" + mImdbLink);
        movie.setMagnetLink(magnet_link);
        movie.setName(mName + "");

        if (mGenList != null) {
            // mGenList is never null here. Splitting "Action,Sci-Fi," on commas with surrounding
            // spaces gives [Action, Sci-Fi], since split drops trailing empty strings; an empty
            // string gives a single empty entry.
            List<String> genList = Arrays.asList(mGenList.split("\\s*,\\s*"));
            movie.setGenres(genList);
        }


        return movie;
    }


    /**
     * If serialization fails, str_data stays null and sendSuccessResponse ignores it, so the
     * listener is not called.
     */
    private void sendMoviesListToScreen(Data data) {
        hideProgressDialog();
        ObjectMapper mapper = new ObjectMapper();
        String str_data = null;
        try {
            str_data = mapper.writeValueAsString(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
        sendSuccessResponse(APIRequestType.API_LIST_MOVIES, str_data);
    }

    /**
     * OkHttp runs the callbacks on its own worker thread, so the listener is called off the main
     * thread and the popup is posted with runOnUiThread. The client is created on first use and
     * reused. Returns null.
     */
    @Override
    public JsonNodeRequest getMovieDetail(final Movie movie) {
        Log.d(TAG, "MovieUrl: " + movie.getUrl());

        Request request = new Request.Builder()
                .url(movie.getUrl())
                .build();

        if (isShowProgress)
            showProgressDialog();

        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }

        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // Network failures reach the listener as a VolleyError so callers handle them like
                // Volley errors.
                sendErrorResponse(APIRequestType.MOVIE_DETAIL, new VolleyError("Server Error"));
            }

            @Override
            public void onResponse(Call call, final okhttp3.Response response) throws IOException {
                // A failed detail page is not reported as an error. The user is warned on the
                // main thread, and the unchanged movie is sent as a success.
                if (!response.isSuccessful()) {
                    // The body is not read on this path, so closing it releases the connection.
                    response.close();
                    ObjectMapper mapper = new ObjectMapper();
                    String str_data = null;
                    try {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showDefaultPopup("Attention", "This movie may have fake torrent provided my the uploader.");
                            }
                        });
                        // The movie is serialized as it was passed in, with no detail fields
                        // added.
                        str_data = mapper.writeValueAsString(movie);
                        sendSuccessResponse(APIRequestType.MOVIE_DETAIL, str_data);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.d(TAG, "OKHTTP-RESP: ");
                    // string() reads the whole body and closes it.
                    parseMovieDetail(movie, response.body().string());
                }
            }
        });
        return null;
    }

    /**
     * The negative button re-sends lastRequest, which is the last Volley request, not the OkHttp
     * detail call.
     */
    private void showDefaultPopup(String title, String message) {
        final CustomDialog errorCustomDialog = new CustomDialog(activity, title, message, "OK", "", CustomDialog.DialogType.DEFAULT_POPUP);
        CustomDialog.CallBackListener listener = new CustomDialog.CallBackListener() {
            @Override
            public void onPositiveButtonPressed(CustomDialog.DialogType dialogType) {
                errorCustomDialog.hideDialog();
            }

            @Override
            public void onNegativeButtonPressed(CustomDialog.DialogType dialogType) {
                errorCustomDialog.hideDialog();
                addToRequestQueue(lastRequest, isShowProgress);
            }
        };
        errorCustomDialog.setCallBackListener(listener);
        errorCustomDialog.showDialog();
    }

    /**
     * Reads the language, summary and IMDb link from the page, sets them on the movie and sends it
     * to the listener.
     */
    private void parseMovieDetail(Movie movie, String resp) {
        String language;
        Document doc = Jsoup.parse(resp);
        Elements elements = doc.select("div[id~=details]").select("dl[class*=col1]").select("dt");

        language = "";
        for (int i = 0; i < elements.size(); i++) {
            if (elements.get(i).text().equals("Spoken language(s):")) {
                // The dd is picked by the dt's index, which assumes the dt and dd lists line up
                // one to one; if the label repeats, the last match wins.
                language = doc.select("div[id~=details]").select("dl[class*=col1]").select("dd").get(i).text();
            }
        }

        // Replaces any earlier summary with the text of the nfo block, or "" when there is none.
        movie.setSummary(doc.select("div[id~=details]").select("div[class*=nfo]").text());

        // If no imdb link, pick it from summary
        String imdbLink = doc.select("a[href*=imdb.com]").attr("href").trim();
        if (imdbLink.isEmpty()) {
            // The pattern needs at least one character after "title/", so the first match is never
            // empty and the loop stops there.
            Matcher m = Pattern.compile("http://www.imdb.com/title/+[a-z0-9]+/?").matcher(movie.getSummary());
            while (m.find()) {
                imdbLink = m.group();
                if (!imdbLink.isEmpty())
                    break;
            }
        }
        // The full link text is stored as the IMDb code, or "" when neither source had one.
        movie.setImdbCode(imdbLink);
        movie.setLanguage(language);

        ObjectMapper mapper = new ObjectMapper();
        try {
            // On success the listener gets the movie as a JSON string tagged MOVIE_DETAIL.
            sendSuccessResponse(APIRequestType.MOVIE_DETAIL, mapper.writeValueAsString(movie));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
