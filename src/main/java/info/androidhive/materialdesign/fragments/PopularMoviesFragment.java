/*
 * Shows a scrolling list of movies fetched page by page from whichever request manager the saved
 * source preference selects, and keeps that list across recreation. onResume builds the manager
 * and requests page 1 while the list is empty. Responses come back through either OnRequestSuccess
 * overload (a JSON tree or a string), are parsed with Jackson into Movie objects, and are appended
 * to movieList; the adapter is created on the first data and notified after that. The scroll
 * listener asks for the next page when the end of the list comes into view, gated by the loading
 * flag, and OnRequestError gives the page number back. onSaveInstanceState writes the list and
 * page number as JSON, and onCreateView reads them back so onResume can attach an adapter without
 * a new request.
 */
package info.androidhive.materialdesign.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.android.volley.ParseError;
import com.android.volley.VolleyError;

import info.androidhive.materialdesign.R;
import info.androidhive.materialdesign.YTSApplication;
import info.androidhive.materialdesign.activity.DetailActivity;
import info.androidhive.materialdesign.adapter.MoviesRecyclerAdapter;
import info.androidhive.materialdesign.model.Data;
import info.androidhive.materialdesign.model.Movie;
import info.androidhive.materialdesign.model.MovieModel;
import info.androidhive.materialdesign.networkUtils.EXTWebsiteRequestManager;
import info.androidhive.materialdesign.networkUtils.KickAssWebsiteRequestManager;
import info.androidhive.materialdesign.networkUtils.RequestManager;
import info.androidhive.materialdesign.networkUtils.YTSAPIRequestManager;
import info.androidhive.materialdesign.utils.LocalPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Simple popular movies list fragment
 */
public class PopularMoviesFragment extends Fragment implements RequestManager.APIRequestListener,
        MoviesRecyclerAdapter.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Bundle key for the JSON form of movieList, written in onSaveInstanceState and read in
     * onCreateView.
     */
    private static final String KEY_MOVIES_LIST = "pop_movies_list";
    /**
     * Set when onCreateView restores movies from a bundle; onResume then attaches one new adapter
     * to the restored list and clears the flag.
     */
    private boolean isUpdateList = false;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar firstTimeProgress;

    /**
     * The adapter is built on this list, and each append or clear is followed by
     * notifyDataSetChanged so the rows follow it.
     */
    private List<Movie> movieList = new ArrayList<Movie>();
    /**
     * Rebuilt in every onResume from the source preference, so a source change takes effect the
     * next time the fragment resumes.
     */
    private RequestManager requestManager;
    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    private MoviesRecyclerAdapter moviesRecyclerAdapter;
    /**
     * Counts read from the layout manager in the scroll listener to detect the end of the list.
     */
    private int visibleItemCount, totalItemCount, pastVisiblesItems;
    /**
     * Gate for endless scrolling. It is cleared when a next-page request is sent and set again
     * when a response is added, or when the request fails and its page is taken back, so reaching
     * the end sends at most one request per response.
     */
    private boolean loading = true;
    /**
     * Bundle key for pageNumber.
     */
    private static final String KEY_PAGE_NUMBER = "page_number";
    /**
     * Last page requested: raised before each scroll request, lowered when a scroll request fails,
     * and set back to 1 on refresh or when resuming with an empty list.
     */
    private int pageNumber = 1;
    private static final String KEY_ID_DOWNLOADING_CONTINUE = "key_down_cosntinue";
    private boolean isOldDownloadContinue = false;

    /**
     * Kept public and without arguments because the framework recreates fragments through this
     * constructor.
     */
    public PopularMoviesFragment() {

    }

    /**
     * Sets up the views and the scroll listener, and restores saved state. The request manager is
     * not created here; the scroll listener uses the one onResume assigns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.popular_movie_list, container, false);

        firstTimeProgress = (ProgressBar) view.findViewById(R.id.progress);

        FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.frag_movielist_bg);
        frameLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.windowBackground));
        recyclerView = (RecyclerView) view.findViewById(R.id.movie_recycleView);

        linearLayoutManager = new LinearLayoutManager(getActivity().getBaseContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        // Declares that content changes don't change the RecyclerView's own size, so it can skip
        // relayout of itself.
        recyclerView.setHasFixedSize(true);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can reach the end, so upward scrolls never trigger a load.
                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = linearLayoutManager.getChildCount();
                    totalItemCount = linearLayoutManager.getItemCount();
                    pastVisiblesItems = linearLayoutManager.findFirstVisibleItemPosition();

                    if (loading) {
                        // The end is reached when the first visible position plus the visible row
                        // count covers every item; for example, 5 rows shown from position 15 of
                        // 20 gives 5 + 15 >= 20.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            // The gate is cleared before the request so the many onScrolled calls
                            // that follow don't queue the same page again.
                            loading = false;
                            pageNumber++;
                            // reached the end of the list, load the next page
                            requestManager.addToRequestQueue(requestManager.homeMoviesRequest("download_count", pageNumber));
                        }
                    }
                }
            }
        });

        // A non-null bundle means the fragment is being recreated; the list and page number come
        // back from it.
        if (savedInstanceState != null) {
            isUpdateList = true;
            ObjectMapper mapper = new ObjectMapper();
            pageNumber = savedInstanceState.getInt(KEY_PAGE_NUMBER);
            String movies_list = savedInstanceState.getString(KEY_MOVIES_LIST);
            try {
                // If the JSON can't be read, the exception is printed and the list stays empty, so
                // onResume fetches page 1 again.
                Data data = mapper.readValue(movies_list, Data.class);
                movieList.addAll(data.getMovies());
                // With an empty restored list the spinner stays visible until onResume's page-1
                // response hides it.
                if (data.getMovies().size() > 0) {
                    hideProgress();
                    Log.d("hideBczSize", movies_list.length() + "hide");
                } else {
                    Log.d("doNotHide", "doNotHide");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The stored source ID is mapped to a source type, and each case builds a manager that
        // reports back to this fragment.
        RequestManager.SourceType type = RequestManager.getSourceType(new LocalPreferences(getActivity()).getSourceID());
        switch (type) {
            case YTS_SOURCES:
                requestManager =  new YTSAPIRequestManager(getActivity(), this);
                break;
            case EXTRATORRENT_SOURCES:
                requestManager = new EXTWebsiteRequestManager(getActivity(), this);
                break;
            case KICK_ASS_TORRENT_SOURCES:
                requestManager = new KickAssWebsiteRequestManager(getActivity(),this);
                break;
        }

        // An empty list means nothing has been loaded or restored yet, so page 1 is requested
        // through the three-argument overload.
        if (movieList.isEmpty()) {
            pageNumber = 1;
            if (pageNumber == 1)
                requestManager.addToRequestQueue(requestManager.homeMoviesRequest("download_count", pageNumber, false));
            else
                requestManager.addToRequestQueue(requestManager.homeMoviesRequest("download_count", pageNumber));
        } else {
            // Restored from saved instance
            if (isUpdateList) {
                // update list
                isUpdateList = false;
                moviesRecyclerAdapter = new MoviesRecyclerAdapter(getActivity(), movieList);
                moviesRecyclerAdapter.SetOnItemClickListener(this);
                recyclerView.setAdapter(moviesRecyclerAdapter);
            }

        }
    }

    /**
     * Turns the JSON tree into text and binds it to MovieModel. Movies are appended and the scroll
     * gate reopened only when both the data and its movie list are present; otherwise nothing
     * changes.
     */
    @Override
    public void OnRequestSuccess(RequestManager.APIRequestType type, JsonNode response) {
        ObjectMapper mapper = new ObjectMapper();
        hideProgress();
        try {
            MovieModel movieModel = mapper.readValue(response.toString(), MovieModel.class);
            if (movieModel.getData() != null && movieModel.getData().getMovies() != null) {
                loading = true;
                movieList.addAll(movieModel.getData().getMovies());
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
            // A bind failure is sent through the error path so a pending scroll page is given
            // back.
            OnRequestError(type, new ParseError(e));
        }

    }

    /**
     * Hides the spinner. If a scroll request was pending (loading false), its page is given back
     * and the gate reopened, so the next scroll to the end retries it: a failed page 3 sets
     * pageNumber back to 2, and the next end-of-list scroll asks for 3 again.
     */
    @Override
    public void OnRequestError(RequestManager.APIRequestType type, VolleyError error) {
        hideProgress();
        if (!loading) {
            loading = true;
            pageNumber--;
        }
    }

    /**
     * Handles string responses for API_LIST_MOVIES only, reading the text as Data JSON; other
     * request types are ignored.
     */
    @Override
    public void OnRequestSuccess(RequestManager.APIRequestType type, String response) {
        switch (type) {
            case API_LIST_MOVIES: {
                //hides progress bar after first time its loaded all further time gets updated in background
                hideProgress();
                Log.i("frag", response + "response");

                // A response that arrives after the fragment has left its activity is dropped,
                // since the adapter needs the activity.
                if (getActivity() != null) {

                    try {
                        ObjectMapper mapper = new ObjectMapper();
                        Log.i("PopularRcv", "done");
                        Data data = mapper.readValue(response, Data.class);
                        movieList.addAll(data.getMovies());
                        // A parse failure skips this line and is handled as a failed request.
                        loading = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        OnRequestError(type, new ParseError(e));
                    }


                    // Runs after a parse failure as well, so the list still shows the movies it
                    // already had.
                    if (moviesRecyclerAdapter == null) {
                        moviesRecyclerAdapter = new MoviesRecyclerAdapter(getActivity(), movieList);
                        moviesRecyclerAdapter.SetOnItemClickListener(this);
                        recyclerView.setAdapter(moviesRecyclerAdapter);
                    } else {
                        moviesRecyclerAdapter.notifyDataSetChanged();
                    }

                }
            }
            break;
        }
    }

    private void getPopularMovies(String response) {
        Document doc = Jsoup.parse(response);
        // pick up all hot item divs which need to be parsed
        Elements elements = doc.select("[class$=hot_item]");

        for (int i = 0; i < elements.size(); i++) {
            Movie mov = new Movie();
            Log.d("Element ", "number " + i);
            mov.setMediumCoverImage("http:" + elements.get(i).getElementsByTag("img")
                    .select("[src$=.jpg]").attr("src"));

            Elements desc = elements.get(i).select("[class$=hot_desc]");
            mov.setTitle("" + desc.select("a").select("[class*=h2]").first().text().replace(".", " "));
            mov.setUrl("" + desc.select("a")
                    .select("[class*=h2]").attr("href"));

            Element seedcount = desc.select("[class$=big seed]").first();
            if (seedcount != null) {
                mov.setYear("Seeds: " + seedcount.text());
            } else {
                mov.setYear("Seeds: 0");
            }
            Element leechCount = desc.select("[class$=big leech]").first();
            if (leechCount != null) {
                mov.setRating("Leechs: " + leechCount.text());
            } else {
                mov.setRating("Leechs: 0");
            }
            movieList.add(mov);
        }
        loading = true;

    }

    /**
     * Keeps the tapped movie in the static YTSApplication.selectedMovie field before opening the
     * detail screen.
     */
    @Override
    public void onItemClick(View view, int position) {
        YTSApplication.selectedMovie = movieList.get(position);
        showDetailView();
    }

    /**
     * startActivity only schedules the launch, so the flag set right after it is already on the
     * shared movie when the new activity is created. The flag is set only for the YTS source.
     */
    private void showDetailView() {
        startActivity(new Intent(getActivity(), DetailActivity.class));
        RequestManager.SourceType sourceType = RequestManager.getSourceType(new LocalPreferences(getActivity()).getSourceID());
        if(sourceType == RequestManager.SourceType.YTS_SOURCES){
            YTSApplication.selectedMovie.isDetailAvailible = true;
        }
    }


    /**
     * Saves the page number and the whole list as a JSON string under the keys onCreateView reads
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_PAGE_NUMBER, pageNumber);
        Data data = new Data();
        data.setMovies(movieList);
        outState.putString(KEY_MOVIES_LIST, parseToJSONObject(data));
        super.onSaveInstanceState(outState);
    }

    /**
     * Serialises any object with Jackson; if writing throws, the exception is printed and null is
     * returned.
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

    /**
     * Swaps the first-load spinner for the list. It is called on every response and has no further
     * effect once the spinner is gone.
     */
    private void hideProgress() {
        firstTimeProgress.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }


    /**
     * Resets to page 1 and stops the swipe spinner at once. The request is queued before the list
     * is cleared, but its response is delivered later on the main thread, so it is appended to the
     * cleared list.
     */
    @Override
    public void onRefresh() {
        pageNumber = 1;
        swipeRefreshLayout.setRefreshing(false);
        requestManager.addToRequestQueue(requestManager.homeMoviesRequest("download_count", pageNumber));
        movieList.clear();
        if (moviesRecyclerAdapter != null) {
            moviesRecyclerAdapter.notifyDataSetChanged();
        }
    }
}
