/*
 * Fetches torrent listing and detail pages over HTTP, scrapes them with Jsoup into Movie objects,
 * and delivers them to an APIRequestListener as JSON strings. List requests go through Volley:
 * homeMoviesRequest or browseMoviesRequest builds a URL, getAllListsFromURL queues a
 * StringRequest, and its callback picks parseEXTMovies for search pages or getHotMovies otherwise.
 * Both refill the shared global_movies_list, wrap it in Data and serialize it through
 * sendMoviesListToScreen. Detail pages go through a lazily built OkHttpClient into
 * parseMovieDetail. Missing connectivity and errors show CustomDialog popups, whose retry buttons
 * replay lastRequest.
 */
package info.androidhive.materialdesign.networkUtils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class EXTWebRequestManager extends RequestManager{
    private Activity activity;
    private APIRequestListener listener;

    /**
     * Most recent list request, recorded by addToRequestQueue so the retry buttons can submit it
     * again; getMovieDetail does not update it, so a retry after a detail call replays the last
     * list request.
     */
    private StringRequest lastRequest;
    /**
     * Set to BROWSE by browseMoviesRequest and compared by reference in showErrorPopup; no shown
     * code assigns it anything else afterwards.
     */
    private String currentListType="";
    /**
     * Shared by both list parsers; the Volley success callback clears it before each parse, so one
     * response's rows never mix with the previous page's.
     */
    private ArrayList<Movie> global_movies_list = new ArrayList<>();

    private OkHttpClient okHttpClient;
    private static final String TAG = EXTWebRequestManager.class.getSimpleName();

    /**
     * Reset to 0 on every list response and read by progressHandler as the numerator of the
     * loading percentage.
     */
    private int completed=0;
    private int pageNumber =1;

    private static final String BASE_URL="http://extratorrents.ch/";
    private static final String BROWSE = "browse";


    /**
     * Handler built without a Looper argument binds to the looper of the constructing thread; it
     * forwards the bundle string under "data" as a list result.
     */
    Handler msg_handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String data = msg.getData().getString("data");
            sendSuccessResponse(APIRequestType.API_LIST_MOVIES, data);
        }
    };

    /**
     * Percentage is completed divided by the list size, times 100: 3 of 12 gives 25%. With an
     * empty list 0/0 is NaN, the "> 100" test is false and (int) NaN is 0, so "Loading 0%" is
     * shown; values above 100 are not shown.
     */
    Handler progressHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(mProgressDialog!=null) {
                float done = (float) completed / global_movies_list.size();
                float percentValue = done * 100f;
                if (!(percentValue > 100)) {
                    mProgressDialog.showProgress("Loading " + (int) percentValue + "%");
                }
            }
        }
    };

    /**
     * setContext passes the activity to RequestManager; the same activity is later used for
     * connectivity checks, dialogs and runOnUiThread.
     */
    public EXTWebRequestManager(Activity activity, APIRequestListener listener) {
        this.activity=activity;
        this.listener = listener;
        setContext(activity);
    }


    /**
     * Queues a GET for a list page; the response parser is chosen by URL, so only URLs containing
     * "advanced_search" go to the row-based search parser.
     */
    private void getAllListsFromURL(String url) {

        Log.d("SERVER-URL",url);
        StringRequest req = new StringRequest(com.android.volley.Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String resp) {
                        // Clearing the list and the counter before parsing keeps each page's
                        // result independent of earlier responses.
                        global_movies_list.clear();
                        completed = 0;
                        if(url.contains("advanced_search"))
                        parseEXTMovies(resp);
                        else
                            getHotMovies(resp);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e("Volley Error", "Error");
                // showErrorPopup always returns false, so every Volley error reaches the listener
                // after the progress dialog is hidden.
                if(!showErrorPopup(volleyError)) {
                    sendErrorResponse(APIRequestType.API_LIST_MOVIES, volleyError);
                }
            }
        }){

        };

        // Each attempt may wait 20000 ms before Volley retries with its default retry count and
        // backoff multiplier.
        int socketTimeout = 20000;//20 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        req.setRetryPolicy(policy);
        addToRequestQueue(req,isShowProgress);
    }

    /**
     * Scrapes search-result rows, any tr whose class contains "tl"; cells 4, 5 and 6 hold size,
     * seeds and leechers, so a matching row with fewer than seven td cells throws
     * IndexOutOfBoundsException.
     */
    private void parseEXTMovies(String html){
        final Document doc = Jsoup.parse(html);

        final Elements movies = doc.select("tr[class*=tl]");

        for(int i=0; i<movies.size(); i++){
            Element movieElement = movies.get(i);
            Elements parts = movieElement.select("td");
            Movie movie = new Movie();
            // Title uses the regex operator ~= while the link uses substring *=; text() joins the
            // text of all matching anchors, attr() takes the first match that has the attribute.
            movie.setTitle(movieElement.select("a[href~=/torrent/]").text());
            movie.setUrl(movieElement.select("a[href*=/torrent/]").attr("href"));
            movie.setMagnetLink(movieElement.select("a[href*=magnet:?]").attr("href"));
            movie.setAdditionalProperty(Constants.KEY_SIZE,parts.get(4).text());
            movie.setSeed(parts.get(5).text());
            movie.setLeech(parts.get(6).text());
            global_movies_list.add(movie);
        }
        Data data = new Data();
        data.setMovies(global_movies_list);
        sendMoviesListToScreen(data);
    }

    /**
     * Reads each element whose class ends in "hot_item", taking the .jpg image source, the h2 link
     * and the seed and leech counts from its "hot_desc" part.
     */
    private synchronized void getHotMovies(String rawData){
        Document doc = Jsoup.parse(rawData);
        //Get all hot items
        Elements elements = doc.select("[class$=hot_item]");

        for (int i = 0; i < elements.size(); i++) {

            Movie movie = new Movie();

            //Image Tag
            movie.setMediumCoverImage("http:" + elements.get(i).getElementsByTag("img").select("[src$=.jpg]").attr("src"));


            //Get Title, Seeds, Leaches
            Elements desc = elements.get(i).select("[class$=hot_desc]");


            //Get Title
            movie.setTitle("" + desc.select("a").select("[class*=h2]").first().text().replace(".", " "));
            // The href is stored as found and later appended to BASE_URL by getMovieDetail, so it
            // is expected to be a path relative to that base.
            movie.setUrl("" + desc.select("a").select("[class*=h2]").attr("href"));

            //get seed count
            Element seedcount = desc.select("b[class$=big seed]").first();
            // Missing seed or leech markers default to "0" so every Movie carries numeric-looking
            // counts.
            if (seedcount != null) {
                movie.setSeed(seedcount.text());
            } else {
                movie.setSeed(String.valueOf(0));
            }

            //get leaches
            Element leechCount = desc.select("b[class$=big leech]").first();
            if (leechCount != null) {
                movie.setLeech(leechCount.text());
            } else {
                movie.setLeech(String.valueOf(0));
            }

            global_movies_list.add(movie);
        }

        Data data = new Data();
        data.setMovies(global_movies_list);
        sendMoviesListToScreen(data);
    }


    /**
     * Loads the hot list with sortBy used as the category path segment; returns null because
     * results arrive only through the listener.
     */
    @Override
    public JsonNodeRequest homeMoviesRequest(String sortBy, int pageNumber) {
        this.pageNumber=pageNumber;
        getPopularMovies(sortBy, pageNumber);

        return null;
    }

    /**
     * Only the search text, category and page number go into the URL; an empty search becomes "*",
     * which URLEncoder leaves unchanged, while "star wars" becomes "star+wars".
     */
    @Override
    public JsonNodeRequest browseMoviesRequest(String mSearchText, String category,
                                                         int rating, String genre, String sortBy, int pageNumber) {
        currentListType=BROWSE;

        String searchText = mSearchText.isEmpty()?"*":mSearchText;
        try {
            searchText = URLEncoder.encode(searchText, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Example: page 2, text "star wars", category "4" yields
        // "advanced_search/?page=2&with=star+wars&s_cat=4&size_type=b" after BASE_URL.
        String url = BASE_URL + "advanced_search/?" +
                "page=" + pageNumber +
                "&with=" +
                searchText +
                "&s_cat=" +category +
                "&size_type=b" ;

        getAllListsFromURL(url);

        return null;
    }

    /**
     * The category string is inserted unencoded as a path segment before the page query.
     */
    private void getPopularMovies(String category, int pageNumber) {
        String url = BASE_URL + "hot_torrents/"+category+"?page=" + pageNumber;
        getAllListsFromURL(url);
    }

    /**
     * Uses a fixed category path, with only the page number varying.
     */
    private void getLatestMovies(int pageNumber) {
        String url = BASE_URL + "hot_torrents/1/First+Cams.html?page=" + pageNumber;
        getAllListsFromURL(url);
    }





    /**
     * Stores the request and progress flag before the connectivity check, so the Retry button in
     * the internet popup can replay exactly this request.
     */
    @Override
    public void addToRequestQueue(StringRequest request, boolean isShowProgress) {
        lastRequest=request;
        this.isShowProgress=isShowProgress;
        if(!checkInternetServices()){
            showInternetServicesErrorPopup();
        }else{
            if(this.isShowProgress){
                showProgressDialog();
            }
            // The request goes to the application-wide Volley queue held by
            // YTSApplication.instance.
            YTSApplication.instance.addToRequestQueue(request);
        }
    }

    /**
     * Returns true only when an active network exists; the popup is shown only when showPopup is
     * true and the check fails.
     */
    public boolean checkInternet(boolean showPopup) {
        boolean isOk = false;
        if(!checkInternetServices()){
            if(showPopup)
                showInternetServicesErrorPopup();
        }else
            isOk= true ;
        return isOk;
    }

    /**
     * Retry goes back through addToRequestQueue, which checks connectivity again and may open
     * another popup of this kind.
     */
    private void showInternetServicesErrorPopup() {
        final CustomDialog errorCustomDialog = new CustomDialog(activity,"Error","Internet Error",
                "Retry","Cancel", CustomDialog.DialogType.INTERNET_CONNECTION_ERROR);
        CustomDialog.CallBackListener listener = new CustomDialog.CallBackListener() {
            @Override
            public void onPositiveButtonPressed(CustomDialog.DialogType dialogType) {
                errorCustomDialog.hideDialog();
                addToRequestQueue(lastRequest,isShowProgress);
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
     * Positive "OK" only dismisses; the negative button, labelled "Retry" when showRetry is true
     * and blank otherwise, replays lastRequest.
     */
    private void showDefaultErrorPopup(String errorMessage,boolean showRetry) {
        CustomDialog errorCustomDialog;
        if(showRetry)
             errorCustomDialog = new CustomDialog(activity, "Error", errorMessage, "OK", "Retry", CustomDialog.DialogType.DEFAULT_ERROR);
        else
            errorCustomDialog = new CustomDialog(activity, "Error", errorMessage, "OK", "", CustomDialog.DialogType.DEFAULT_ERROR);
        CustomDialog.CallBackListener listener = new CustomDialog.CallBackListener() {
            @Override
            public void onPositiveButtonPressed(CustomDialog.DialogType dialogType) {
                errorCustomDialog.hideDialog();
            }

            @Override
            public void onNegativeButtonPressed(CustomDialog.DialogType dialogType) {
                errorCustomDialog.hideDialog();
                addToRequestQueue(lastRequest,isShowProgress);
            }
        };
        errorCustomDialog.setCallBackListener(listener);
        errorCustomDialog.showDialog();
    }

    /**
     * Dispatches on the runtime type of response; a null or any other type hides the progress
     * dialog but calls no listener method.
     */
    private void sendSuccessResponse(APIRequestType apiRequestType, Object response) {
        hideProgressDialog();
        if(response instanceof JsonNode) {
            listener.OnRequestSuccess(apiRequestType, (JsonNode) response);
        }else if(response instanceof String){
            listener.OnRequestSuccess(apiRequestType, (String) response);
        }
    }

    private void sendErrorResponse(APIRequestType apiRequestType, VolleyError response) {
        hideProgressDialog();
        listener.OnRequestError(apiRequestType,response);
    }

    /**
     * Any non-null active NetworkInfo counts as online; its connection state is not inspected.
     */
    public boolean checkInternetServices() {
        ConnectivityManager cm =
                (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null;
    }

    /**
     * Hides the progress dialog and returns false on every path, so the caller always forwards the
     * error.
     */
    private boolean showErrorPopup(VolleyError error) {
        hideProgressDialog();
        if(currentListType==BROWSE){
        }
        return false;
    }

    /**
     * Serializes Data with Jackson; if writing fails str_data stays null and sendSuccessResponse
     * then delivers nothing.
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






    /**
     * Requests movie.getUrl() relative to BASE_URL; OkHttp runs the callbacks on its own
     * background threads, so the listener calls made from them happen off the main thread.
     */
    @Override
    public JsonNodeRequest getMovieDetail(final Movie movie) {

        String url = BASE_URL + movie.getUrl();

        Log.d(TAG, "MovieUrl: " + url);
        Request request = new Request.Builder()
                .url(url)
                .build();
        if(isShowProgress){
            showProgressDialog();
        }
        // One client is created on first use and reused for later detail requests.
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                e.printStackTrace();
                // A network failure is wrapped in a VolleyError so the listener receives the same
                // error type as for list requests.
                sendErrorResponse(APIRequestType.MOVIE_DETAIL,new VolleyError("Server Error"));
            }

            @Override
            public void onResponse(okhttp3.Call call, final okhttp3.Response response) throws IOException {
                // A failed HTTP status still reports success after the warning, delivering the
                // movie with only what the list page gave it. The warning is shown on the main
                // thread.
                if (!response.isSuccessful()){
                    // The body is not read on this path, so the response is closed here to release
                    // the connection.
                    response.close();
                    ObjectMapper mapper = new ObjectMapper();
                    try {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showDefaultPopup("Attention", "This movie may have fake torrent provided my the uploader.");
                            }
                        });
                        sendSuccessResponse(APIRequestType.MOVIE_DETAIL,mapper.writeValueAsString(movie));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }else{
                    Log.d(TAG, "OKHTTP-RESP: ");
                    // string() reads the whole body into memory before parsing.
                    parseMovieDetail(movie, response.body().string());
                }

            }
        });
        return null ;
    }

    /**
     * Shows only an "OK" button; the negative handler replays lastRequest, which is the last list
     * request rather than a detail request.
     */
    private void showDefaultPopup(String title, String message) {
        final CustomDialog errorCustomDialog = new CustomDialog(activity,title,message,
                "OK","", CustomDialog.DialogType.DEFAULT_POPUP);
        CustomDialog.CallBackListener listener = new CustomDialog.CallBackListener() {
            @Override
            public void onPositiveButtonPressed(CustomDialog.DialogType dialogType) {
                errorCustomDialog.hideDialog();
            }

            @Override
            public void onNegativeButtonPressed(CustomDialog.DialogType dialogType) {
                errorCustomDialog.hideDialog();
                addToRequestQueue(lastRequest,isShowProgress);
            }
        };
        errorCustomDialog.setCallBackListener(listener);
        errorCustomDialog.showDialog();
    }

    /**
     * Reads cells with class tabledata0 by position: 0 is the magnet link, 5 language, 6 size and
     * 9 upload date; positions the page lacks leave those fields unchanged and language stays "".
     */
    private void parseMovieDetail(Movie movie, String resp) {
        Document doc = Jsoup.parse(resp);
        Elements elements = doc.select("td[class~=tabledata0]");
        String language = "";

        for (int i = 0; i < elements.size(); i++) {
            Element element = elements.get(i);
            if (i == 0)
                movie.setMagnetLink(element.select("a[href*=magnet:?]").attr("href"));
            else if (i == 5)
                language = element.text().trim();
            else if (i == 6)
                movie.setAdditionalProperty(Constants.KEY_SIZE, element.text());
            else if (i == 9)
                movie.setDateUploaded(element.text());


        }

        // Thumbnails are images whose src contains ".th."; removing ".th" gives the full-size
        // address, so "a.th.jpg" becomes "a.jpg". Every ".th" in the address is removed.
        Elements imagesElements = doc.select("img[src*=.th.]");
        for(Element element: imagesElements){
            movie.addScreenShot(element.attr("src").replace(".th",""));
        }
        movie.setSummary(doc.select("div[id~=details]").select("div[class*=nfo]").text());

        // attr on an empty selection yields "", which triggers the search of the summary text
        // below.
        String imdbLink = doc.select("a[href*=imdb.com]").attr("href").trim();
        if(imdbLink.isEmpty()){
            // Fall back to the first IMDb link found in the summary text
            Pattern imdbLinkPattern = Pattern.compile("http://www.imdb.com/title/+[a-z0-9]+/?");
            Matcher m = imdbLinkPattern.matcher(movie.getSummary());

            // The pattern needs at least one character after "title/", so any match is non-empty
            // and the loop stops at the first one; with no match imdbLink stays "".
            while (m.find()) {
                imdbLink = m.group();
                if(!imdbLink.isEmpty()) {
                    break;
                }
            }
        }
        movie.setImdbCode(imdbLink);
        movie.setLanguage(language);
        // The enriched movie is delivered as a JSON string; if serialization fails nothing is sent
        // to the listener.
        ObjectMapper mapper = new ObjectMapper();
        try {
            sendSuccessResponse(APIRequestType.MOVIE_DETAIL,mapper.writeValueAsString(movie));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
