/*
 * Shows an endlessly scrolling list of latest movies from the source chosen in LocalPreferences,
 * and opens DetailActivity for a tapped movie. onResume builds the request manager for that source
 * and asks for page 1 when the list is empty. Scrolling to the end asks for the next page, and the
 * listener callbacks append results to movieList, which the adapter shares. The loading flag
 * allows one page request at a time. onSaveInstanceState stores the page and the list as JSON;
 * onCreateView restores them, and onResume then attaches an adapter.
 */
package info.androidhive.materialdesign.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.volley.ParseError;
import com.android.volley.VolleyError;

import info.androidhive.materialdesign.R;
import info.androidhive.materialdesign.YTSApplication;
import info.androidhive.materialdesign.activity.DetailActivity;
import info.androidhive.materialdesign.adapter.MoviesRecyclerAdapter;
import info.androidhive.materialdesign.adapter.MoviesRecyclerAdapter.OnItemClickListener;
import info.androidhive.materialdesign.model.Data;
import info.androidhive.materialdesign.model.Movie;
import info.androidhive.materialdesign.model.MovieModel;
import info.androidhive.materialdesign.networkUtils.EXTWebsiteRequestManager;
import info.androidhive.materialdesign.networkUtils.KickAssWebsiteRequestManager;
import info.androidhive.materialdesign.networkUtils.RequestManager;
import info.androidhive.materialdesign.networkUtils.RequestManager.APIRequestListener;
import info.androidhive.materialdesign.networkUtils.RequestManager.APIRequestType;
import info.androidhive.materialdesign.networkUtils.RequestManager.SourceType;
import info.androidhive.materialdesign.networkUtils.YTSAPIRequestManager;
import info.androidhive.materialdesign.utils.LocalPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LatestMoviesFragment extends Fragment implements APIRequestListener, OnItemClickListener,
        OnRefreshListener {

    private RequestManager requestManager;

    private RecyclerView recyclerView;

    MoviesRecyclerAdapter moviesRecyclerAdapter;

    private LinearLayoutManager linearLayoutManager;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Scroll metrics, refreshed on each downward scroll and used only inside onScrolled.
     */
    private int visibleItemCount, totalItemCount, pastVisiblesItems;

    /**
     * Set when state is restored, so the next onResume attaches an adapter for the restored list
     * instead of requesting page 1.
     */
    private boolean isUpdateList = false;

    private List<Movie> movieList = new ArrayList<>();

    /**
     * Allows only one page request at a time. It goes false when a page is requested and true
     * again after a successful response, or after a failed one, which takes the page back.
     */
    private boolean loading = true;

    /**
     * One-based page of the last request. It is raised before a scroll request and lowered again
     * if that request fails.
     */
    private int pageNumber = 1;

    /**
     * When true, the next onResume skips loading and clears the flag, and a restore skips reading
     * the saved list.
     */
    private boolean isDownloadContinue = false;

    private static final String KEY_MOVIES_LIST = "movies_list";
    private static final String KEY_PAGE_NUMBER = "page_number";

    public LatestMoviesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_movielist, container, false);

        FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.frag_movielist_bg);
        frameLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.windowBackground));

        recyclerView = (RecyclerView) view.findViewById(R.id.movie_recycleView);
        linearLayoutManager = new LinearLayoutManager(getActivity().getBaseContext());

        recyclerView.setLayoutManager(linearLayoutManager);
        // The row count grows as pages arrive, so the RecyclerView cannot assume a fixed size.
        recyclerView.setHasFixedSize(false);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) // check for scroll down
                {
                    visibleItemCount = linearLayoutManager.getChildCount();
                    totalItemCount = linearLayoutManager.getItemCount();
                    pastVisiblesItems = linearLayoutManager.findFirstVisibleItemPosition();

                    // Example: 5 rows visible, first visible position 15, total 20. Since 5 + 15
                    // >= 20 and loading is true, page 1 becomes 2 and loading goes false, so later
                    // scrolls are ignored until a response arrives.
                    if (loading && (visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        loading = false;
                        pageNumber++;
                        // requestManager is created in onResume, which runs before the user can
                        // scroll.
                        requestManager.addToRequestQueue(requestManager.homeMoviesRequest("latest", pageNumber));
                    }
                }
            }

        });
        // On recreation the saved page number and the JSON list are read back. If parsing fails,
        // the stack trace is printed and the list keeps its current contents.
        if (savedInstanceState != null) {
            isUpdateList = true;
            ObjectMapper mapper = new ObjectMapper();
            pageNumber = savedInstanceState.getInt(KEY_PAGE_NUMBER);
            if (!isDownloadContinue) {
                String movies_list = savedInstanceState.getString(KEY_MOVIES_LIST);
                try {
                    Data data = mapper.readValue(movies_list, Data.class);
                    movieList.addAll(data.getMovies());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The source is read again on every resume, so a changed preference takes effect here. A
        // source type that matches no case leaves requestManager unchanged.
        SourceType sourceType = RequestManager.getSourceType(new LocalPreferences(getActivity()).getSourceID());
        switch (sourceType) {
            case YTS_SOURCES:
                requestManager = new YTSAPIRequestManager(getActivity(), this);
                break;
            case EXTRATORRENT_SOURCES:
                requestManager = new EXTWebsiteRequestManager(getActivity(), this);
                break;
            case KICK_ASS_TORRENT_SOURCES:
                requestManager = new KickAssWebsiteRequestManager(getActivity(), this);
                break;
            default:
                break;
        }
        if (isDownloadContinue)
            isDownloadContinue = false;
        else {
            // An empty list restarts at page 1. A restored list gets a fresh adapter. Otherwise
            // the existing adapter and rows stay as they are.
            if (movieList.isEmpty()) {
                pageNumber = 1;
                requestManager.addToRequestQueue(requestManager.homeMoviesRequest("latest", pageNumber));
            } else if (isUpdateList) {
                isUpdateList = false;
                moviesRecyclerAdapter = new MoviesRecyclerAdapter(getActivity(), movieList);
                moviesRecyclerAdapter.SetOnItemClickListener(this);
                recyclerView.setAdapter(moviesRecyclerAdapter);
            }
        }
    }

    /**
     * Handles JSON responses. Rows are appended and paging is re-enabled only when both data and
     * its movie list are present.
     */
    @Override
    public void OnRequestSuccess(APIRequestType type, JsonNode response) {

        ObjectMapper mapper = new ObjectMapper();
        try {

            MovieModel movieModel = mapper.readValue(response.toString(), MovieModel.class);
            if (movieModel.getData() != null && movieModel.getData().getMovies() != null) {
                loading = true;
                movieList.addAll(movieModel.getData().getMovies());
                // The adapter is created on the first page that arrives, and after that it is only
                // notified.
                if (moviesRecyclerAdapter == null) {
                    moviesRecyclerAdapter = new MoviesRecyclerAdapter(getActivity(), movieList);
                    moviesRecyclerAdapter.SetOnItemClickListener(this);
                    recyclerView.setAdapter(moviesRecyclerAdapter);
                } else {
                    moviesRecyclerAdapter.notifyDataSetChanged();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            // A response that cannot be mapped is treated like a failed request, so the page
            // number is rolled back.
            OnRequestError(type, new ParseError(e));
        }
    }

    @Override
    public void OnRequestError(APIRequestType type, VolleyError error) {
        // Rolls back only while a page request is outstanding. Example: a scroll asks for page 3
        // (loading false). The error sets pageNumber to 2 and loading to true, so the next scroll
        // asks for 3 again. The page-1 request from onResume runs with loading true, so pageNumber
        // stays at 1.
        if (!loading) {
            loading = true;
            pageNumber--;
        }
    }

    @Override
    public void OnRequestSuccess(APIRequestType type, String response) {

        switch (type) {
            case API_LIST_MOVIES:
                // Skips responses that arrive after the fragment is detached, since getActivity is
                // then null.
                if (getActivity() != null) {
                    SourceType sourceType = RequestManager.getSourceType(new LocalPreferences(getActivity()).getSourceID());
                    // EXTRATORRENT_SOURCES responses are HTML and are scraped. Other sources are
                    // parsed as JSON into Data.
                    if (sourceType == SourceType.EXTRATORRENT_SOURCES) {
                        getLatestMovies(response);
                    } else {
                        try {
                            ObjectMapper mapper = new ObjectMapper();
                            Data data = mapper.readValue(response, Data.class);
                            movieList.addAll(data.getMovies());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Paging is re-enabled even when parsing failed, so a later scroll can request
                    // the next page.
                    loading = true;
                    if (moviesRecyclerAdapter == null) {
                        moviesRecyclerAdapter = new MoviesRecyclerAdapter(getActivity(), movieList);
                        moviesRecyclerAdapter.SetOnItemClickListener(this);
                        recyclerView.setAdapter(moviesRecyclerAdapter);
                    } else {
                        moviesRecyclerAdapter.notifyDataSetChanged();
                    }
                }
                break;
        }
    }

    /**
     * Each element whose class ends with hot_item becomes one Movie, appended to movieList in page
     * order.
     */
    private synchronized void getLatestMovies(String data) {
        org.jsoup.nodes.Document doc = Jsoup.parse(data);
        Elements posts = doc.select("[class$=hot_item]");
        for (int i = 0; i < posts.size(); i++) {
            Movie movie = new Movie();
            Log.d("Element ", "number " + i);
            // The image src starts with "//", so "http:" is prefixed to make a full URL.
            movie.setMediumCoverImage("http:" + posts.get(i).getElementsByTag("img").select("[src$=.jpg]").attr("src"));
            Elements description = posts.get(i).select("[class$=hot_desc]");
            // Dots in the link text become spaces, e.g. "Some.Movie.2015" becomes "Some Movie
            // 2015".
            movie.setTitle("" + description.select("a").select("[class*=h2]").first().text().replace(".", " "));
            movie.setUrl("" + description.select("a").select("[class*=h2]").attr("href"));

            // The seed and leech counts are stored as labelled text in the year and rating fields,
            // with "0" when the element is missing.
            Element seedcount = description.select("[class$=big seed]").first();
            if (seedcount != null)
                movie.setYear("Seeds: " + seedcount.text());
            else
                movie.setYear("Seeds: 0");

            Element leechCount = description.select("[class$=big leech]").first();
            if (leechCount != null)
                movie.setRating("Leechs: " + leechCount.text());
            else
                movie.setRating("Leechs: 0");

            movieList.add(movie);
        }
        loading = true;
    }

    @Override
    public void onItemClick(View view, int position) {

        // The tapped movie is handed over through the static YTSApplication.selectedMovie. The
        // position indexes movieList because the adapter shows that same list.
        YTSApplication.selectedMovie = movieList.get(position);
        showDetailView();
    }

    private void showDetailView() {
        startActivity(new Intent(getActivity(), DetailActivity.class));
        SourceType sourceType = RequestManager.getSourceType(new LocalPreferences(getActivity()).getSourceID());
        // Only for YTS_SOURCES is the selected movie marked as having details available.
        if (sourceType == SourceType.YTS_SOURCES)
            YTSApplication.selectedMovie.isDetailAvailible = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The whole list is stored as one JSON string. It is null if serialization fails, and the
        // restore path then fails to parse it.
        outState.putInt(KEY_PAGE_NUMBER, pageNumber);
        Data data = new Data();
        data.setMovies(movieList);
        outState.putString(KEY_MOVIES_LIST, parseToJSONObject(data));
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns null when Jackson cannot serialize the object, after printing the stack trace.
     */
    public static String parseToJSONObject(Object object) {
        String res = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
            res = mapper.writeValueAsString(object);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return res;
    }

    @Override
    public void onRefresh() {
        // Only the page is reset. The loading flag is left as it was.
        pageNumber = 1;
        // The request is queued before the list is cleared. The adapter shares this list object,
        // so it is told of the clearing, and the next response repopulates the rows it shows.
        requestManager.addToRequestQueue(requestManager.homeMoviesRequest("latest", pageNumber));
        // The spinner is stopped at once rather than when the response arrives.
        swipeRefreshLayout.setRefreshing(false);
        movieList.clear();
        if (moviesRecyclerAdapter != null) {
            moviesRecyclerAdapter.notifyDataSetChanged();
        }
    }
}
