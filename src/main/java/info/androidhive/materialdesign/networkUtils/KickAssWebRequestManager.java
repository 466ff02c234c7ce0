/*
 * Scrapes movie torrent listings from a web site and hands them to an APIRequestListener as a JSON
 * string. A list request (home or browse) builds a page URL and getAllListsFromURL fetches it with
 * Volley, makes one Movie per table row and then starts one detail request per movie through
 * showDetails. Each detail response is parsed on its own thread under listLock, and completed
 * counts finished details, failed ones included. When that count reaches the list size, movies
 * without details are dropped and the list is serialized with Jackson and posted to msg_handler,
 * which reports success on the thread that built this manager. Network failures go to retry or
 * error dialogs, or to the listener.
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
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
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
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class KickAssWebRequestManager extends RequestManager {
    /**
     * The application instance, cast from the activity's application.
     */
    private YTSApplication app;
    /**
     * Used as the Context for dialogs and the connectivity check.
     */
    private Activity activity;
    private APIRequestListener listener;
    /**
     * The most recent request passed to addToRequestQueue, detail requests included; the Retry
     * button of the internet error dialog queues it again.
     */
    private StringRequest lastReuest;
    public static final String BASE_URL = "http://kickass.cd/";
    /**
     * "latest", "popular" or another sort key for home lists, and "browse" after a search;
     * showErrorPopup reads it.
     */
    private String curruntListType = "";
    public static final String MOVIE_NAME = "mov_name";
    public static final String IMG_PATH = "img_path";
    private static final String KEY_RATTING = "key_ratting:";
    private static final String KEY_GEN_LIST = "key_gen_list";
    private static final String IMDB_LINK = "imdb_link";
    private static final String KEY_MOVIE_NAME = "key_movie_name";
    private static final String DETECT_QUALITY = "key_detect_quality";
    /**
     * Movies of the current page, rebuilt by each list response and filled in by the detail
     * responses.
     */
    private ArrayList<Movie> global_movies_list = new ArrayList<Movie>();
    /**
     * Number of detail requests answered so far, successes and failures alike; the list is ready
     * when it equals the list size.
     */
    private int completed = 0;
    // Guards completed and global_movies_list against the detail threads.
    private final Object listLock = new Object();


    public static final int REQUEST_INTERNET = 100;
    public static final int REQUEST_LOCATION = 101;
    public static final int REQUEST_DEFAULT_ERROR = 102;
    public static final int REQUEST_DEFAULT_SUCCESS = 103;
    private int pageNumber = 1;

    public KickAssWebRequestManager(Activity activity, APIRequestListener listener) {
        this.activity = activity;
        this.listener = listener;
        setContext(activity);
        app = (YTSApplication) activity.getApplication();
    }

    public void getAllListsFromURL(String kick_url) {
        Log.d("KickAss-URL", kick_url);
        // Volley delivers this response on the main thread, so clearing the shared list and count
        // here happens before any detail request is queued.
        StringRequest request = new StringRequest(Request.Method.GET, kick_url, new Response.Listener<String>() {
            @Override
            public void onResponse(String resp) {
                Document html = Jsoup.parse(resp);
                // Selects rows whose class attribute matches odd or even by regex; each is one
                // torrent entry.
                Elements table_elements = html.select("[class~=(odd|even)]");
                global_movies_list.clear();
                // Resetting the count is needed because the completion test compares it with the
                // size of the new list.
                completed = 0;

                // A page with no rows reports a Data whose movie list is null, so the screen
                // receives a response instead of waiting.
                if (table_elements.size() == 0) {
                    Data data = new Data();
                    data.setMovies(null);
                    sendMoviesListToScreen(data);
                } else {

                    for (int i = 0; i < table_elements.size(); i++) {
                        try {
                            Movie movie_model = new Movie();
                            movie_model.setTitle((table_elements.get(i).select("[class~=(cellMainLink)]")
                                    .text()));

                            movie_model.setSeed("Seeders: " + table_elements.get(i).select("[class~=(green center)]")
                                    .text());
                            // The last matching cell holds the leecher count; if none matches,
                            // last() gives null and the row lands in the catch below.
                            movie_model.setLeech("Leechers: " + table_elements.get(i).select("[class~=(red lasttd center)]")
                                    .last().text());

                            movie_model.setAdditionalProperty(Constants.KEY_SIZE, table_elements.get(i).select("[class~=(nobr center)]")
                                    .text());


                            // The movie is added only after title, seeds, leechers and size were
                            // read, so a row that throws before this point is left out of the
                            // list.
                            global_movies_list.add(movie_model);
                            String link = table_elements.get(i).select("[class~=(cellMainLink)]")
                                    .attr("href");
                            // The row's href is appended to BASE_URL, and that full URL becomes
                            // the key setMovieDetails later matches on.
                            String detail_link = BASE_URL + link;
                            movie_model.setUrl(detail_link);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // No row parsed: answer the screen as for an empty result.
                    if (global_movies_list.isEmpty()) {
                        Data data = new Data();
                        data.setMovies(null);
                        sendMoviesListToScreen(data);
                    }

                    // One detail request per movie, each queued without a progress dialog; the
                    // answers arrive in any order.
                    for (final Movie movie : global_movies_list) {
                        showDetails(movie.getUrl());
                    }

                    }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e("Volley Error", "Error");

                // The error is passed to the listener only when no popup was shown for it.
                if (!showErrorPopup(volleyError)) {
                    sendErrorResponse(APIRequestType.API_LIST_MOVIES, volleyError);
                }
            }
        });
        addToRequestQueue(request, isShowProgress);
    }



    @Override
    public JsonNodeRequest homeMoviesRequest(String sortBy, int pageNumber) {
        this.pageNumber = pageNumber;
        // "latest" gets the newest-first list; every other sort key gets the popular list.
        curruntListType = sortBy;
        if (sortBy.equals("latest"))
            getLatestMovies(pageNumber);
        else
            getPopularMovies(pageNumber);

        return null;
    }

    @Override
    public JsonNodeRequest homeMoviesRequest(String sortBy, int pageNumber, boolean showProgress) {
        // The flag stays set for later requests made through this manager, not only this one.
        this.isShowProgress = showProgress;

        return homeMoviesRequest(sortBy, pageNumber);
    }

    @Override
    public JsonNodeRequest browseMoviesRequest(String mSearchText, String category, int rating, String genre, String sortBy, int pageNumber) {
        curruntListType = "browse";

        String isOnlyVarified = "/";
        String seeds = "";
        if (rating != 0) {
            // Any nonzero rating adds the verified:1 filter to the query.
            isOnlyVarified = "%20verified:1/";
        }

        if (!genre.equalsIgnoreCase("all")) {
            // The genre argument becomes a seeds filter; for genre "10" the query gains
            // "%20seeds:10%20" before the trailing slash.
            seeds = "%20seeds:" + genre + "%20";
        }

        // For example, text "star wars", category "movies", rating 1, genre "all" and page 2 end
        // in "/usearch/star%20wars%20category:movies%20verified:1/2/". The search text is
        // URL-encoded, with spaces as "%20".
        String searchText = mSearchText;
        try {
            // URLEncoder writes spaces as "+", so they are replaced with "%20" to match how the
            // rest of the query is written.
            searchText = URLEncoder.encode(mSearchText, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String url = BASE_URL + "/usearch/" + searchText +
                "%20category:" + category + seeds + isOnlyVarified + pageNumber + "/";


        getAllListsFromURL(url);
        return null;
    }


    /**
     * Page 1 uses the plain movies path; page 3, for example, gives BASE_URL followed by
     * "/movies/3/".
     */
    private void getPopularMovies(int pageNumber) {
        String url = BASE_URL + "/movies/";
        if (pageNumber != 1) {
            url += pageNumber + "/";
        }


        getAllListsFromURL(url);
    }

    /**
     * Page 2, for example, gives BASE_URL followed by "/movies/2/?field=time_add&sorder=desc", so
     * the time sort stays on every page.
     */
    private void getLatestMovies(int pageNumber) {
        String url = BASE_URL + "/movies/?field=time_add&sorder=desc";
        if (pageNumber != 1) {
            url = BASE_URL + "/movies/" + pageNumber + "/?field=time_add&sorder=desc";
        }

        getAllListsFromURL(url);
    }

    @Override
    public void addToRequestQueue(StringRequest request, boolean isShowProgress) {
        // Stored before the connectivity check, so Retry in the internet dialog can queue this
        // same request again.
        lastReuest = request;
        // With no active network nothing is queued and only the retry dialog appears.
        if (!checkInternetServices()) {
            showInternetServicesErrorPopup();
        } else {
            if (isShowProgress)
                showProgressDialog();
            YTSApplication.instance.addToRequestQueue(request);
        }
    }

    /**
     * Same check as checkInternetServices, with the dialog shown only when asked for.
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

    private void showInternetServicesErrorPopup() {
        final CustomDialog errorCustomDialog = new CustomDialog(activity, "Error", "Internet Error", "Retry", "Cancel", CustomDialog.DialogType.INTERNET_CONNECTION_ERROR);
        CustomDialog.CallBackListener listener = new CustomDialog.CallBackListener() {

            @Override
            public void onPositiveButtonPressed(CustomDialog.DialogType dialogType) {
                errorCustomDialog.hideDialog();
                // Retry queues the stored request again with progress shown, which may bring the
                // dialog back if still offline.
                addToRequestQueue(lastReuest, true);
            }

            @Override
            public void onNegativeButtonPressed(CustomDialog.DialogType dialogType) {
                errorCustomDialog.hideDialog();
            }
        };

        errorCustomDialog.setCallBackListener(listener);
        errorCustomDialog.showDialog();
    }

    private void showDefaultErrorPopup(String errorMessage) {
        // A single OK button closes the dialog; the empty negative label leaves the negative
        // callback empty too.
        final CustomDialog errorCustomDialog = new CustomDialog(activity, "Error", errorMessage, "OK", "", CustomDialog.DialogType.DEFAULT_ERROR);
        CustomDialog.CallBackListener listener = new CustomDialog.CallBackListener() {

            @Override
            public void onPositiveButtonPressed(CustomDialog.DialogType dialogType) {
                errorCustomDialog.hideDialog();
            }

            @Override
            public void onNegativeButtonPressed(CustomDialog.DialogType dialogType) {
            }
        };

        errorCustomDialog.setCallBackListener(listener);
        errorCustomDialog.showDialog();
    }


    private void sendSuccessResponse(APIRequestType type, Object response) {

        // Hides the progress dialog before dispatching, then picks the listener overload by the
        // response's runtime type; null or other types reach the listener not at all.
        hideProgressDialog();
        if (response instanceof JsonNode)
            listener.OnRequestSuccess(type, (JsonNode) response);
        else if (response instanceof String)
            listener.OnRequestSuccess(type, (String) response);

    }

    private void sendErrorResponse(APIRequestType type, VolleyError response) {
        hideProgressDialog();
        listener.OnRequestError(type, response);
    }


    public boolean checkInternetServices() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline is judged only by whether an active network exists, not by whether the site can
        // be reached.
        if (cm.getActiveNetworkInfo() == null) {
            return false;
        } else
            return true;
    }

    /**
     * Returns true when a dialog was shown for the error; for browse lists no dialog is shown and
     * false sends the error to the listener.
     */
    private boolean showErrorPopup(VolleyError error) {

        boolean foundErrorMessage = false;

        hideProgressDialog();

        if (curruntListType != "browse") {

            // Timeout and no-connection are tested before NetworkError because in Volley they are
            // subclasses of it and would otherwise match that branch.
            if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                showDefaultErrorPopup("Network Problem");
                foundErrorMessage = true;
            } else if (error instanceof AuthFailureError) {
                showDefaultErrorPopup("Authentication Problem");
                foundErrorMessage = true;
            } else if (error instanceof ServerError) {
                showDefaultErrorPopup("KickAss is down at the moment, please try any other source.");
                foundErrorMessage = true;
            } else if (error instanceof NetworkError) {
                showDefaultErrorPopup("Network Problem");
                foundErrorMessage = true;
            } else if (error instanceof ParseError) {
                showDefaultErrorPopup("KickAss is down at the moment, please try any other source.");
                foundErrorMessage = true;
            }
        }
        return foundErrorMessage;
    }


    private void showDetails(final String url) {
        StringRequest detailRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(final String data) {
                // Parsing a detail page runs off the main thread; the lock keeps the list edits
                // and the count consistent among these threads.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        synchronized (listLock) {
                            setMovieDetails(url, data);
                            completed++;
                            Message progressMessage = new Message();
                            // An empty message is enough: progressHandler reads the count and list
                            // itself.
                            progressHandler.sendMessage(progressMessage);
                            // Only the thread that brings the count up to the list size builds the
                            // final result, once per list.
                            if (completed == global_movies_list.size()) {
                                // List completed
                                Data data_obj = new Data();
                                removeUncompleteMovies();
                                data_obj.setMovies(global_movies_list);
                                ObjectMapper mapper = new ObjectMapper();
                                try {
                                    String str_data = mapper.writeValueAsString(data_obj);
                                    Message message = new Message();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("data", str_data);
                                    message.setData(bundle);
                                    // The JSON goes back through a Handler because the listener is
                                    // called from the thread msg_handler belongs to, not from this
                                    // worker thread.
                                    msg_handler.sendMessage(message);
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
                // A failed detail still counts as finished; its movie never gets details, so
                // removeUncompleteMovies drops it.
                synchronized (listLock) {
                    completed++;
                    if (completed == global_movies_list.size()) {
                        // List completed
                        Data data_obj = new Data();
                        removeUncompleteMovies();
                        data_obj.setMovies(global_movies_list);
                        // Here the error callback already runs on the main thread, so the list is
                        // sent directly without a Handler.
                        sendMoviesListToScreen(data_obj);

                    }
                }
                Log.e("" + volleyError.toString(), url);

            }
        });
        addToRequestQueue(detailRequest, false);
    }

    /**
     * Removes movies whose details never arrived; the index advances only when an item stays,
     * because each removal shifts the next item into the current slot.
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
     * Created without a Looper, so it handles messages on the thread that built this manager.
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
            if (mProgressDialog != null) {

                // For example, 3 of 12 details done gives 25 and shows "Loading 25%"; values above
                // 100 are ignored.
                float done = (float) completed / global_movies_list.size();
                float percentValue = done * 100;
                if (percentValue > 100)
                    return;
                mProgressDialog.showProgress("Loading " + ((int) (percentValue)) + "%");
            }
        }

    };


    /**
     * Every movie whose URL matches is updated with the same page, so duplicate rows each get the
     * details.
     */
    private void setMovieDetails(String url, String data) {
        for (int i = 0; i < global_movies_list.size(); i++) {
            Movie movie = global_movies_list.get(i);
            if (movie.getUrl().equals(url)) {
                global_movies_list.set(i, setAdditionParameters(movie, data));
            }
        }
    }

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
        org.jsoup.nodes.Document doc = Jsoup.parse(data);
        Elements media = doc.select("[src]");

        // Every element with a src attribute adds its data-original attribute as a screenshot,
        // empty when the attribute is absent.
        for (Element src : media) {
            movie.addScreenShot(src.attr("data-original"));
        }
        Elements img_bar = doc.select("[class~=(torrentMediaInfo)]")
                .select("[class~=(torrentMediaInfo)]");
        String value = "";
        try {
            // The cover is the src of the first grandchild of the first torrentMediaInfo block;
            // any missing step leaves it empty.
            value = img_bar.first().child(0).child(0)
                    .attr("src");
        } catch (Exception e) {
            value = "";
        }

        Element castElement = doc.select("[class~=(floatleft width100perc botmarg10px)]").first();

        if (castElement != null) {

            Elements castList = castElement.select("[class~=(plain)]");

            for (Element ele : castList) {
                mCast = mCast + ele.text()
                        + ",";
            }
        }



        String mSummary = doc.select("[class~=(accentbox" + " " + "botmarg10px)]")
                .text();

        // The magnet link is the href of the third kaGiantButton, read only when at least three
        // exist.
        if(doc.select("[class~=(kaGiantButton)]").size()> 2)
            magnet_link = doc.select("[class~=(kaGiantButton)]").get(2).attr("href");

        Elements list = doc.select("[class~=(block overauto botmarg0)]")
                .select("li");

        try {

            Element data_list = doc.select("[class~=(dataList)]").first();
            // Release date, language and director come from li items of the second child of the
            // first dataList block.
            if (data_list != null && data_list.children().size() > 1) {
                Elements ele = data_list.child(1).select("li");
                for (Element listElement : ele) {
                    String releaseString = listElement.text();
                    if (releaseString.contains("Release date:")) {
                        String[] array = releaseString.split(" ");
                        // The year is the last space-separated word, so "Release date: 12 May
                        // 2015" gives "2015".
                        key_year = array[array.length - 1];
                    }
                    if (releaseString.contains("Language:")) {
                        key_language = listElement.child(1).text();
                    }
                    if (releaseString.contains("Director:")) {
                        // The director is the text after the last colon of the item.
                        String[] array = releaseString.split(":");
                        key_director = array[array.length - 1].replace("</strong>", "");
                    }

                }
            }
        }
        catch (NullPointerException e){
            e.printStackTrace();
        }



        for (Element node : list) {
            // An item without child elements is skipped.
            if (node.children().isEmpty())
                continue;
            // Each li pairs a label in its first child with a value in its second; the label text
            // picks which field is filled.
            if (node.child(0).text().equals("Movie:")) {
                mName = "" + node.child(1).text();
            } else if (node.child(0).text().equals("Detected quality:")) {
                mQuality = "" + node.child(1).text();
            } else if (node.child(0).text().equals("IMDb link:")) {
                mImdbLink = "" + node.child(1).text();
            } else if (node.child(0).text().equals("IMDb rating:")) {
                // Takes the raw node HTML from just after the last "g>" up to and including the
                // first ")". For "<strong>IMDb rating:</strong> 7.5 (1234 votes)" this gives " 7.5
                // (1234 votes)". If the first ")" does not follow the last "g>", the rating stays
                // unset.
                String ratt_string = node.toString();
                int start_index = ratt_string.lastIndexOf("g>");
                int end_index = ratt_string.indexOf(")");
                if (end_index > start_index)
                    mRatting = ratt_string.substring(start_index + 2, end_index + 1);
            } else if (node.child(0).text()
                    .equals("Genres:")
                    || node.child(0).text().equals("Genre:")) {
                Elements genreList = node.select("[class~=(plain)]");
                for (Element ele : genreList) {
                    // Each genre link is appended with a trailing comma, and "Sci Fi" is written
                    // as "Sci-Fi".
                    mGenList = mGenList + ele.text()
                            .replace("Sci Fi", "Sci-Fi")
                            + ",";
                }
            }
        }
        // Marked as detailed whatever was found, so removeUncompleteMovies keeps this movie even
        // if every field stayed empty.
        movie.isDetailAvailible = true;
        movie.setMediumCoverImage("http://" + value.replace("//", ""));

        movie.setSummary(mSummary + "");
        // Appending "" turns an unset rating or name into the text "null".
        movie.setRating(mRatting + "");
        movie.setAdditionalProperty(Constants.KEY_YEAR, key_year);
        movie.setAdditionalProperty(Constants.KEY_QUALITY, mQuality);
        movie.setAdditionalProperty(Constants.MOVIE_LANGUAGE, key_language);
        movie.setAdditionalProperty(Constants.DIRECTOR, key_director);
        movie.setAdditionalProperty(Constants.RELEASE_DATE, key_release_date);
        // The IMDb code is "tt" followed by the IMDb link text.
        movie.setImdbCode("tt" + mImdbLink);

        movie.setMagnetLink(magnet_link);
        movie.setName(mName + "");
        if (mGenList != null) {
            // Splitting on commas with any surrounding spaces drops the trailing empty entry, so
            // "Action,Sci-Fi," gives ["Action", "Sci-Fi"].
            List<String> genList = Arrays.asList(mGenList.split("\\s*,\\s*"));
            movie.setGenres(genList);
        }


        return movie;
    }

    /**
     * Serializes the Data to JSON and reports it as the list result; if serialization fails,
     * str_data stays null and only the progress dialog is hidden.
     */
    private void sendMoviesListToScreen(Data data) {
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
