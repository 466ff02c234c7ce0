/*
 * Scrapes a torrent site's HTML listing pages into Movie objects and hands them to an
 * APIRequestListener as a JSON string of a Data object. A listing request (latest, popular or
 * search) parses table rows with Jsoup, then queues one detail-page request per parsed row. Each
 * detail reply is parsed on its own thread and counted under a lock on this manager. When the
 * count reaches the list size, rows without details are dropped, and the list is serialized and
 * delivered as API_LIST_MOVIES. global_movies_list and completed are shared by all these
 * callbacks, and each new listing reply replaces both.
 */
package info.androidhive.materialdesign.networkUtils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.android.volley.toolbox.StringRequest;

import info.androidhive.materialdesign.Constants;
import info.androidhive.materialdesign.YTSApplication;
import info.androidhive.materialdesign.model.Data;
import info.androidhive.materialdesign.model.Movie;
import info.androidhive.materialdesign.views.ErrorDialog;
import info.androidhive.materialdesign.views.IndeterminateTransparentProgressDialog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class KickAssWebsiteRequestManager extends RequestManager {

    /**
     * This holds the mode of the current request. BROWSE suppresses the error popups in
     * showErrorPopup; otherwise it holds the sortBy passed to homeMoviesRequest.
     */
    private String curruntListType = "";
    public static final int REQUEST_INTERNET = 100;
    public static final int REQUEST_LOCATION = 101;
    public static final int REQUEST_DEFAULT_ERROR = 102;
    public static final int REQUEST_DEFAULT_SUCCESS = 103;

    /**
     * These are the values for homeMoviesRequest's sortBy; anything other than LATEST loads the
     * popular listing.
     */
    public static final String POPULAR = "download_count";
    public static final String LATEST = "latest";
    public static final String BROWSE = "browse";

    private YTSApplication app;
    private RequestManager.APIRequestListener listener;
    private Activity activity;
    /**
     * This is the most recently queued request, which the Retry button of the internet error popup
     * resends.
     */
    private StringRequest lastReuest;

    /**
     * The rows of the listing now loading. The list is replaced rather than cleared on each
     * listing reply, so detail callbacks can tell their own list from a newer one by reference.
     */
    private ArrayList<Movie> global_movies_list = new ArrayList<Movie>();
    /**
     * Counts detail replies for global_movies_list, successes and errors alike, and is changed
     * only while holding the manager's own lock.
     */
    private int completed = 0;

    private static final String KEY_MOVIE_NAME = "key_movie_name";
    private static final String IMDB_LINK = "imdb_link";
    private static final String KEY_RATTING = "key_ratting:";
    private static final String KEY_GEN_LIST = "key_gen_list";
    private static final String DETECT_QUALITY = "key_detect_quality";
    public static final String BASE_URL = "https://kickass.cd/";
    public static final String IMG_PATH = "img_path";
    public static final String MOVIE_NAME = "mov_name";

    private int pageNumber = 1;

    /**
     * Controls whether the next listing request opens the progress dialog; detail requests never
     * open one.
     */
    private boolean isShowProgress = true;

    public KickAssWebsiteRequestManager(Activity activity, RequestManager.APIRequestListener listener) {
        this.activity = activity;
        this.listener = listener;
        // The activity's application must be a YTSApplication, or this cast throws
        // ClassCastException.
        app = (YTSApplication) activity.getApplication();
    }

    public void getAllListsFromURL(String kick_url) {
        Log.d("KickAss-URL", kick_url);

        StringRequest req = new StringRequest(Request.Method.GET, kick_url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String resp) {

                        Document document = Jsoup.parse(resp);
                        // Selects elements whose class attribute matches the regex odd|even, which
                        // are the alternating listing rows.
                        Elements elements = document.select("[class~=(odd|even)]");

                        // These are reset on each listing response, so the detail counter starts
                        // from zero for this page. A new list lets the detail answers of an earlier
                        // listing know they are no longer counted.
                        synchronized (KickAssWebsiteRequestManager.this) {
                            global_movies_list = new ArrayList<Movie>();
                            completed = 0;
                        }

                        // An empty page is still delivered as a success, with a null movie list.
                        if (elements.size() == 0) {
                            Data data = new Data();
                            data.setMovies(null);
                            sendMoviesListToScreen(data);
                        } else {
                            for (int i = 0; i < elements.size(); i++) {
                                try {
                                    Movie movie_model = new Movie();

                                    movie_model.setTitle(elements.get(i).select("[class~=(cellMainLink)]").text());

                                    movie_model.setSeed("Seeders: " + elements.get(i).select("[class~=(green center)]").text());
                                    // last() returns null when no leecher cell matches; the
                                    // NullPointerException then skips this row before it is added
                                    // to the list.
                                    movie_model.setLeech("Leechers: " + elements.get(i).select("[class~=(red lasttd center)]").last().text());
                                    movie_model.setAdditionalProperty(Constants.KEY_SIZE, elements.get(i).select("[class~=(nobr center)]").text());
                                    global_movies_list.add(movie_model);

                                    // The row's relative href is appended to BASE_URL to form the
                                    // detail page address.
                                    String link = elements.get(i).select("[class~=(cellMainLink)]").attr("href");
                                    String detail_link = BASE_URL + link;
                                    movie_model.setUrl(detail_link);


                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            // fetch the detail page of every listed movie
                            for (Movie movie : global_movies_list) {
                                // Each row that reached the list gets exactly one detail request,
                                // so completed reaches the list size only after every one of them
                                // has answered.
                                showDetails(movie.getUrl());
                            }

                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A failed listing shows a popup, except in BROWSE mode, and is forwarded to the
                // listener in every case.
                Log.e("Volley Error", "Error");
                showErrorPopup(volleyError);
                sendErrorResponse(APIRequestType.API_LIST_MOVIES, volleyError);
            }
        });

        addToRequestQueue(req, isShowProgress);
    }

    @Override
    public JsonNodeRequest homeMoviesRequest(String sortBy,
                                             int pageNumber) {

        // The listing is fetched asynchronously and its result arrives through the listener, so
        // this method always returns null.
        isShowProgress = true;
        this.pageNumber = pageNumber;
        this.curruntListType = sortBy;

        if (sortBy.equals(LATEST)) {
            getLatestMovies(pageNumber);
        } else {
            getPopularMovies(pageNumber);
        }

        return null;
    }

    @Override
    public JsonNodeRequest homeMoviesRequest(String sortBy,
                                             int pageNumber, boolean showProgress) {
        // Same as the two-argument form, except that the caller chooses whether the progress
        // dialog opens.
        isShowProgress = showProgress;
        this.pageNumber = pageNumber;
        this.curruntListType = sortBy;

        if (sortBy.equals(LATEST)) {
            getLatestMovies(pageNumber);
        } else {
            getPopularMovies(pageNumber);
        }

        return null;
    }

    @Override
    public JsonNodeRequest browseMoviesRequest(String mSearchText, String currentCat, int minRatting,
                                               String sGenre, String sOrder, int pageNumber) {
        isShowProgress = true;
        this.curruntListType = BROWSE;

        // Example: text "the matrix", category "movies", minRatting 5, genre "all" and page 2 give
        // BASE_URL + "/usearch/the%20matrix%20category:movies%20verified:1/2/". The text is
        // URL-encoded, with spaces as %20. A nonzero minRatting only turns on the verified filter,
        // and sGenre is used as a seeds filter.
        String isOnlyVarified = "/";
        String seeds = "";
        String encodedText;
        try {
            encodedText = URLEncoder.encode(mSearchText, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is supported on every Java platform, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
        if (minRatting != 0) {
            isOnlyVarified = "%20verified:1/";
        }
        if (!sGenre.equalsIgnoreCase("all")) {
            seeds = "%20seeds:" + sGenre + "%20";
        }
        String url = BASE_URL + "/usearch/" + encodedText + "%20category:" + currentCat
                + seeds + isOnlyVarified + pageNumber + "/";


        getAllListsFromURL(url);

        return null;
    }

    private void getPopularMovies(int pageNumber) {

        String url = "";

        // Page 1 uses the bare path; page 3, for example, gives BASE_URL + "/movies/3/".
        if (pageNumber == 1) {
            url = BASE_URL + "/movies/";
        } else {
            url = BASE_URL + "/movies/" + pageNumber + "/";
        }

        getAllListsFromURL(url);
    }

    private void getLatestMovies(int pageNumber) {
        String url = "";

        if (pageNumber == 1) {
            // Sorts by time added, newest first; page 2, for example, gives BASE_URL +
            // "/movies/2/?field=time_add&sorder=desc".
            url = BASE_URL + "/movies/?field=time_add&sorder=desc";
        } else {
            url = BASE_URL + "/movies/" + pageNumber + "/?field=time_add&sorder=desc";
        }

        getAllListsFromURL(url);
    }


    /**
     * Adding request to request queue
     */
    public void addToRequestQueue(StringRequest request, boolean isShowProgress) {

        // The request is stored before the connectivity check so that Retry can resend it. Detail
        // requests also pass through here, so this field holds whichever request was queued last.
        lastReuest = request;

        // With no active network the request is not queued at all, and only the popup appears.
        if (!checkInternetServices()) {
            showInternetServicesErrorPopup();

        } else {
            // A dialog opens only if none is showing, so the detail requests reuse the listing's
            // dialog for their percentage updates.
            if (isShowProgress && (progressDialog == null || !progressDialog.isShowing())) {
                this.progressDialog = IndeterminateTransparentProgressDialog.show(activity, true, false);
            }
            YTSApplication.instance.addToRequestQueue(request);
        }
    }

    /**
     * method to check internet services
     *
     * @return true is internet is working, otherwise return false
     */

    public boolean checkInternet(boolean showPopup) {
        boolean isOk = false;
        // This runs the same test as checkInternetServices, with the popup made optional.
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
     * Show Internet Error Popup
     */
    private void showInternetServicesErrorPopup() {
        final ErrorDialog errorDialog = new ErrorDialog(activity, "Error", "Internet Error",
                "Retry", "Cancel", ErrorDialog.ErrorDialogType.INTERNET_CONNECTION_ERROR);
        ErrorDialog.ErrorCalBackListener listener = new ErrorDialog.ErrorCalBackListener() {

            @Override
            public void onPositiveButtonPressed(ErrorDialog.ErrorDialogType dialogType) {
                errorDialog.hideDialog();
                // Retry resends lastReuest with the progress dialog enabled.
                addToRequestQueue(lastReuest, true);
            }

            @Override
            public void onNegativeButtonPressed(ErrorDialog.ErrorDialogType dialogType) {
                errorDialog.hideDialog();
            }
        };
        errorDialog.setErrorCalBackListener(listener);
        errorDialog.showDialog();
    }

    /**
     * Show Default Error Popup
     */
    private void showDefaultErrorPopup(String errorMessage) {
        final ErrorDialog errorDialog = new ErrorDialog(activity, "Error", errorMessage,
                "OK", "", ErrorDialog.ErrorDialogType.DEFAULT_ERROR);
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


    private void sendSuccessResponse(APIRequestType type, Object response) {
        // The dialog is hidden before dispatch. A response that is neither a JsonNode nor a
        // String, null included, reaches no listener method.
        hideProgressDialog();

        if (response instanceof JsonNode) {
            listener.OnRequestSuccess(type, (JsonNode) response);
        } else if (response instanceof String) {
            listener.OnRequestSuccess(type, (String) response);
        }
    }

    private void sendErrorResponse(APIRequestType type, VolleyError response) {
        hideProgressDialog();
        listener.OnRequestError(type, response);
    }

    /**
     * @return true is internet is working, otherwise return false
     * Method to check internet services
     */
    public boolean checkInternetServices() {
        boolean status = false;

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This only checks that some network is active, not that the site can be reached.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null) {
            status = true;
        }

        return status;
    }

    /**
     * Method to hide progress dialog
     */
    public void hideProgressDialog() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
    }

    /**
     * Returns true when a popup was shown; the caller forwards the error either way. In BROWSE
     * mode no popup is shown. The progress dialog is hidden in all cases.
     */
    private boolean showErrorPopup(VolleyError error) {
        boolean isError = false;
        hideProgressDialog();

        if (curruntListType != BROWSE) {

            // Any error type not listed in this chain shows no popup.
            if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                showDefaultErrorPopup("Network Problem");
                isError = true;
            } else if (error instanceof AuthFailureError) {
                showDefaultErrorPopup("Authentication Problem");
                isError = true;
            } else if (error instanceof ServerError) {
                showDefaultErrorPopup("KickAss is down at the moment, please try any other source.");
                isError = true;
            } else if (error instanceof NetworkError) {
                showDefaultErrorPopup("Network Problem");
                isError = true;
            } else if (error instanceof ParseError) {
                showDefaultErrorPopup("KickAss is down at the moment, please try any other source.");
                isError = true;
            }

        }
        return isError;
    }


    private void showDetails(String url) {
        // Captures the list this request belongs to; both callbacks compare it by reference with
        // global_movies_list to ignore answers to an older listing.
        final ArrayList<Movie> movies_list = global_movies_list;
        StringRequest detailRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String data) {

                        // parse the detail page off the main thread
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                // The lock makes the detail update, the count and the completion
                                // check one step with respect to the other detail callbacks and to
                                // a new listing reply.
                                synchronized (KickAssWebsiteRequestManager.this) {
                                    // An answer to an earlier listing is not counted against
                                    // the one now loading.
                                    if (movies_list != global_movies_list) return;

                                    // Fills every row whose URL equals this request's URL.
                                    setMovieDetails(url, data);

                                    completed++;

                                    // An empty message asks progressHandler to redraw the
                                    // percentage.
                                    Message msg = new Message();
                                    progressHandler.sendMessage(msg);

                                    // For example, with 12 rows the twelfth reply, whether a
                                    // success or an error, triggers delivery.
                                    if (completed == global_movies_list.size()) {
                                        Data data_obj = new Data();

                                        // Rows without parsed details are dropped, here and in the
                                        // error listener below.
                                        removeUncompleteMovies();

                                        data_obj.setMovies(global_movies_list);

                                        ObjectMapper mapper = new ObjectMapper();
                                        try {
                                            String str_data = mapper.writeValueAsString(data_obj);
                                            msg = new Message();
                                            Bundle b = new Bundle();
                                            b.putString("data", str_data);
                                            msg.setData(b);
                                            // Delivery goes through msg_handler because this code
                                            // runs on a worker thread.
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
                synchronized (KickAssWebsiteRequestManager.this) {
                    // An answer to an earlier listing is not counted against the one now
                    // loading.
                    if (movies_list == global_movies_list) {
                        // A failed detail reply is counted like a success, but its row gets no
                        // details from it.
                        completed++;
                        if (completed == global_movies_list.size()) {
                            Data data_obj = new Data();

                            removeUncompleteMovies();
                            data_obj.setMovies(global_movies_list);

                            // On this error path the list is sent directly through
                            // sendMoviesListToScreen, not through msg_handler.
                            sendMoviesListToScreen(data_obj);
                        }
                    }
                }

                Log.e(volleyError.toString() + "", url);
            }
        });
        // Queued without opening a new progress dialog.
        addToRequestQueue(detailRequest, false);
    }

    private void removeUncompleteMovies() {
        // The index advances only when a row is kept, because remove shifts the next row into slot
        // i. For rows [A, B without details, C], A is checked, B is removed, and then C is checked
        // at index 1.
        for (int i = 0; i < global_movies_list.size(); ) {
            if (global_movies_list.get(i).isDetailAvailible == false) {
                global_movies_list.remove(i);
            } else {
                i++;
            }
        }
    }

    /**
     * Created with the manager, so it handles messages on the Looper of the thread that
     * constructed it. It forwards the JSON string stored under key "data" as a success.
     */
    Handler msg_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            String data = msg.getData().getString("data");

            sendSuccessResponse(APIRequestType.API_LIST_MOVIES, data);

        }
    };

    Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (progressDialog != null) {
                // For example, 3 of 12 gives 25 and shows "Loading 25%". After rows are dropped,
                // completed can exceed the size; 12 of 9 gives 133, and such values are not shown.
                float percentWork = (float) completed / global_movies_list.size();
                percentWork = percentWork * 100;
                if (percentWork > 100) {

                } else {
                    progressDialog.showProgress("Loading " + (int) percentWork + "%");
                }
            }
        }
    };

    private void setMovieDetails(String url, String data) {

        for (int i = 0; i < global_movies_list.size(); i++) {

            Movie movie = global_movies_list.get(i);
            // Rows are matched by URL, so rows that share a link all receive the same parsed
            // details.
            if (movie.getUrl().equals(url)) {
                global_movies_list.set(i, setAdditionParameters(movie, data));
            }

        }
    }


    /**
     * Parses one detail page, writes every field it found into movie and returns that same object.
     */
    private Movie setAdditionParameters(Movie movie, String data) {

        String mName = null;
        String mRatting = null;
        String mGenList = "";
        String mCast = null;
        String mQuality = null;
        String mImdbLink = null;
        String magnet_link = null;
        String key_year = null;
        String key_release_date = null;
        String key_director = null;
        String key_language = null;

        Document doc = Jsoup.parse(data);

        // Every element with a src attribute adds its data-original attribute as a screenshot; an
        // element without one adds an empty string.
        Elements media = doc.select("[src]");

        for (Element src : media) {

            movie.addScreenShot(src.attr("data-original"));

        }

        Elements img_bar = doc.select("[class~=(torrentMediaInfo)]").select("[class~=(torrentMediaInfo)]");
        String value="";
        try {
             // The cover is the src of the first grandchild of the first torrentMediaInfo element.
             // Any failure along that path leaves value empty.
             value = img_bar.first().child(0).child(0).attr("src");
        }catch (Exception e){

        }

        Element castElement = doc.select("[class~=(floatleft width100perc botmarg10px)]").first();
        if(castElement!=null) {

            Elements castList = castElement.select("[class~=(plain)]");

            for (Element ele : castList) {
                mCast = mCast + ele.text() + ",";
            }
        }

        String mSummary = doc.select("[class~=(accentbox botmarg10px)]").text();

        // The magnet link is the href of the third kaGiantButton, taken only when more than two
        // exist.
        if(doc.select("[class~=(kaGiantButton)]").size()>2)
            magnet_link = doc.select("[class~=(kaGiantButton)]").get(2).attr("href");

        Elements list = doc.select("[class~=(block overauto botmarg0)]").select("li");

        try {
            Element data_list = doc.select("[class~=(dataList)]").first();
            // The second child of the first dataList element holds the release date, language and
            // director lines.
            if (data_list != null && data_list.children().size() > 1) {
                Elements ele = data_list.child(1).select("li");

                for (Element listElement : ele) {
                    String relString = listElement.text();
                    if (relString.contains("Release date:")) {
                        String[] year_split = relString.split(" ");
                        // The year is the last space-separated word of the release line, and the
                        // release date is the line with its label removed.
                        key_year = year_split[year_split.length - 1];
                        key_release_date = relString.replace("Release date:", "").trim();
                    }
                    if (relString.contains("Language:")){
                        // The language comes from the line's second child element.
                        key_language = listElement.child(1).text();
                    }
                    if (relString.contains("Director:")){
                        String[] director_split = relString.split(":");
                        // The director is the text after the last colon on the line.
                        key_director = director_split[director_split.length - 1].replace("</strong>", "");
                    }
                }
            }
        }catch (NullPointerException | IndexOutOfBoundsException e){
            e.printStackTrace();
        }

        for (Element node : list) {
            // A line without the expected children or rating brackets is skipped.
            try {
                if (node.child(0).text().equals("Movie:")) {
                    mName = "" + node.child(1).text();
                } else if (node.child(0).text().equals("Detected quality:")) {
                    mQuality = "" + node.child(1).text();
                } else if (node.child(0).text().equals("IMDb link:")) {
                    mImdbLink = "" + node.child(1).text();
                } else if (node.child(0).text().equals("IMDb rating:")) {
                    // Example: for <li><strong>IMDb rating:</strong> 7.5 (1000 votes)</li>, the
                    // last "g>" ends </strong>, so the substring runs from just after it through
                    // the first ")", giving " 7.5 (1000 votes)".
                    String ratt_string = node.toString();
                    int start_index = ratt_string.lastIndexOf("g>");
                    int end_index = ratt_string.indexOf(")");

                    mRatting = ratt_string.substring(start_index + 2, end_index + 1);

                } else if (node.child(0).text().equals("Genres:") || node.child(0).text().equals("Genre:")) {
                    Elements genreList = node.select("[class~=(plain)]");

                    for (Element ele : genreList) {
                        // Genres are joined with a comma after each, and "Sci Fi" is written as
                        // "Sci-Fi".
                        mGenList = mGenList + ele.text().replace("Sci Fi","Sci-Fi") + ",";

                    }
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        // This is set whenever a detail page was parsed, whatever fields were found, so
        // removeUncompleteMovies keeps the row.
        movie.isDetailAvailible = true;
        movie.setMediumCoverImage("https://" + value.replace("//",""));
        movie.setSummary(mSummary + "");
        // Appending "" turns a missing value into the text "null".
        movie.setRating(mRatting + "");
        movie.setAdditionalProperty(Constants.KEY_YEAR, key_year);
        movie.setAdditionalProperty(Constants.KEY_QUALITY, mQuality);
        movie.setAdditionalProperty(Constants.MOVIE_LANGUAGE, key_language);
        movie.setAdditionalProperty(Constants.DIRECTOR, key_director);
        movie.setAdditionalProperty(Constants.RELEASE_DATE, key_release_date);
        // The IMDb link text gets a tt prefix; with no link line the code becomes "ttnull".
        movie.setImdbCode("tt" + mImdbLink);
        movie.setMagnetLink(magnet_link);
        movie.setName(mName + "");

        if (mGenList != null) {
            // split drops trailing empty strings, so "Action,Sci-Fi," gives [Action, Sci-Fi],
            // while an empty string gives a single empty entry.
            List<String> genList = Arrays.asList(mGenList.split("\\s*,\\s*"));
            movie.setGenres(genList);
        }


        return movie;
    }

    private void sendMoviesListToScreen(Data data) {
        // Used for an empty listing and when the last detail reply was an error. If serialization
        // fails, the null string reaches no listener method, though the dialog is still hidden.
        ObjectMapper mapper = new ObjectMapper();

        String str_data = null;
        try {
            str_data = mapper.writeValueAsString(data);
        } catch (IOException e) {
            e.printStackTrace();
        }

        sendSuccessResponse(APIRequestType.API_LIST_MOVIES, str_data);
    }

}
