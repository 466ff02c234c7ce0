/*
 * Shows a movie list that can be searched, filtered and scrolled without end, fetched from the
 * source stored in local preferences. onResume builds the RequestManager for that source and asks
 * for page 1 when nothing is loaded; the manager calls back into OnRequestSuccess or
 * OnRequestError, which append to movieList and attach or refresh the adapter. The filter panel
 * keeps quality and rating in temp fields until the apply button copies them, with the spinner
 * choices, into the live filter fields, and performSearch starts again at page 1. The scroll
 * listener asks for further pages, with the loading flag allowing one request at a time. Filters,
 * page number and the loaded list go into the saved-state bundle, the list as JSON, and are read
 * back on recreation.
 */
package info.androidhive.materialdesign.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.ParseError;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import info.androidhive.materialdesign.Constants;
import info.androidhive.materialdesign.R;
import info.androidhive.materialdesign.YTSApplication;
import info.androidhive.materialdesign.adapter.MoviesRecyclerAdapter;
import info.androidhive.materialdesign.model.Data;
import info.androidhive.materialdesign.model.Movie;
import info.androidhive.materialdesign.model.MovieModel;
import info.androidhive.materialdesign.networkUtils.EXTWebsiteRequestManager;
import info.androidhive.materialdesign.networkUtils.KickAssWebsiteRequestManager;
import info.androidhive.materialdesign.networkUtils.RequestManager;
import info.androidhive.materialdesign.networkUtils.YTSAPIRequestManager;
import info.androidhive.materialdesign.utils.LocalPreferences;

import io.codetail.animation.ViewAnimationUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The activity passes itself as the listener for clicks, request replies, list item clicks and
 * pull-to-refresh.
 */
public class BrowseActivity extends AppCompatActivity implements View.OnClickListener,
		RequestManager.APIRequestListener, MoviesRecyclerAdapter.OnItemClickListener,
		SwipeRefreshLayout.OnRefreshListener {

	// Save activity state fields
	private static final String KEY_MOVIES_LIST = "k_brow_l";
	private static final String KEY_PAGE_NUMBER = "k_p_n";
	
	/**
	 * Set by onRestoreInstanceState so that the next onResume attaches an adapter to the restored
	 * list instead of fetching; onResume clears it once used.
	 */
	private boolean isUpdateList = false;

	private String TAG = BrowseActivity.class.getSimpleName();

	/**
	 * Bundle keys under which the filter state is saved and restored.
	 */
	private String SEARCH_TERM_KEY = "searchTermKey";
	private String QUALITY_SELECTED_KEY = "qualitySelectedKey";
	private String GENRE_SELECTED_KEY = "genreSelectedKey";
	private String RATING_SELECTED_KEY = "ratingSelectedKey";
	private String ORDER_SELECTED_KEY = "orderSelectedKey";

	private Toolbar mToolbar;
	private EditText mSearchEditText;
	private Spinner mGenreSpinner;
	private Spinner mCateSpinner;
	private Spinner mOrderBySpinner;
	private LinearLayout mRatingBarView;
	private LinearLayout mRevealView;
	private Spinner spinner_min_seeds;

	private CheckBox mIsVarifiedTorrents;

	private LinearLayoutManager linearLayoutManager;



	private TextView mQAllTextView;
	private TextView mQ720pTextView;
	private TextView mQ1080pTextView;
	private TextView mQ3DTextView;

	private  ImageView mRStar0;
	private  ImageView mRStar1;
	private  ImageView mRStar2;
	private  ImageView mRStar3;
	private  ImageView mRStar4;
	private  ImageView mRStar5;
	private  ImageView mRStar6;
	private  ImageView mRStar7;
	private  ImageView mRStar8;
	private  ImageView mRStar9;

	private Menu optionMenu;

	/**
	 * Every adapter built here wraps this same instance, so changes made in place (addAll, clear)
	 * reach the screen after notifyDataSetChanged.
	 */
	private List<Movie> movieList = new ArrayList<>();
	private RecyclerView recyclerView;
	private MoviesRecyclerAdapter moviesRecyclerAdapter;
	/**
	 * Null until the first onResume, which builds a new one each time for the current source.
	 */
	private RequestManager requestManager;

	private Integer ANIM_DURATION = 300;
	/**
	 * True while the filter panel is invisible; it turns false as soon as the reveal starts, but
	 * true only when the hide animation ends.
	 */
	private boolean hidden = true;
	private String mSearchText;
	private SwipeRefreshLayout swipeRefreshLayout;

	/**
	 * Gate for paging: the scroll listener sends a next-page request only while this is true and
	 * clears it when it does; a reply with movies sets it back to true.
	 */
	private boolean loading = true;
	private int pastVisiblesItems, visibleItemCount, totalItemCount;
	/**
	 * One-based page number of the last page requested.
	 */
	private int pageNumber = 1;

	/**
	 * quality, rating, genre and sortBy are sent with every request; tempQuality and tempRating
	 * hold the panel choices until they are applied.
	 */
	private String quality = "all";
	private String tempQuality = "all";
	private Integer rating = 0;
	private Integer tempRating = 0;
	private String genre = "all";
	private String sortBy = "latest";

	private void initializeRequestManger() {


	}

	/**
	 * Binds the views, fills the spinners, and sets up search, the toolbar, the list and paging;
	 * requests start only in onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bowse);
		mToolbar = (Toolbar) findViewById(R.id.toolbar_browseActivity);
		mOrderBySpinner = (Spinner) findViewById(R.id.spinner_order_by);
		mGenreSpinner = (Spinner) findViewById(R.id.spinner_genre);
		mCateSpinner = (Spinner) findViewById(R.id.spinner_cate);
		spinner_min_seeds = (Spinner) findViewById(R.id.spinner_min_seeds);
		mIsVarifiedTorrents = (CheckBox) findViewById(R.id.checkBox);
		mQAllTextView = (TextView) findViewById(R.id.txt_quality_all);
		mQ720pTextView = (TextView) findViewById(R.id.txt_quality_720p);
		mQ1080pTextView = (TextView) findViewById(R.id.txt_quality_1080p);
		mQ3DTextView = (TextView) findViewById(R.id.txt_quality_3d);
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
		swipeRefreshLayout.setOnRefreshListener(this);
		// The minimum-seeds spinner shows the fixed list from getMinSeedsList; its selected text
		// later becomes the genre value for one source.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,getMinSeedsList());
		spinner_min_seeds.setAdapter(adapter);
		// Marks the "all" quality option as selected, to match the initial value of quality.
		mQAllTextView.setSelected(true);
		initRatingBarView();

		mQ1080pTextView.setOnClickListener(this);
		mQ3DTextView.setOnClickListener(this);
		mQ720pTextView.setOnClickListener(this);
		mQAllTextView.setOnClickListener(this);

		ArrayAdapter<String> adapterGenre = new ArrayAdapter<String>(this, R.layout.spinner_defaultitem,
				getResources().getStringArray(R.array.genre_options));
		adapterGenre.setDropDownViewResource(R.layout.spinner_listitem);
		mGenreSpinner.setAdapter(adapterGenre);

		ArrayAdapter<String> adapterOrderBy = new ArrayAdapter<String>(this, R.layout.spinner_defaultitem,
				getResources().getStringArray(R.array.order_by_options));
		adapterOrderBy.setDropDownViewResource(R.layout.spinner_listitem);
		mOrderBySpinner.setAdapter(adapterOrderBy);

		// The search text comes from the launching intent and may be null; it is passed to
		// requests as it stands.
		mSearchText = getIntent().getStringExtra(Constants.INTENT_EXTRA_SEARCH_TEXT_KEY);
		mSearchEditText = (EditText) findViewById(R.id.editText_search);

		mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				Log.i(BrowseActivity.class.getSimpleName(), "key pressd");
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					performSearch();
				}
				// Returns true for every editor action, not only search, so each one is consumed
				// here.
				return true;
			}
		});

		mSearchEditText.setText(mSearchText);
		mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				return true;
			}
		});

		setSupportActionBar(mToolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mRevealView = (LinearLayout) findViewById(R.id.reveal_items);

		// Starts invisible, matching hidden = true.
		mRevealView.setVisibility(View.INVISIBLE);
		mRevealView.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recyclerView_browseActvity);

		linearLayoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.setHasFixedSize(true);

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// Only downward scrolling can trigger loading more.
				if (dy > 0) //check for scroll down
				{
					visibleItemCount = linearLayoutManager.getChildCount();
					totalItemCount = linearLayoutManager.getItemCount();
					pastVisiblesItems = linearLayoutManager.findFirstVisibleItemPosition();

					if (loading) {
						// E.g. with 10 rows on screen, the first visible at position 40 and 50
						// rows in all, 10 + 40 >= 50, so page 1 becomes page 2 and is requested.
						if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
							// Cleared before the request so that later scroll events cannot queue
							// the same page again before a reply or an error resets it.
							loading = false;
							pageNumber++;
							// Load more items
							requestManager.addToRequestQueue(requestManager.browseMoviesRequest(mSearchText,
									quality, rating, genre, sortBy, pageNumber));
						}
					}
				}
			}
		});


		overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

		// For this source the default quality becomes "movies", which the request receives as its
		// category; other sources keep "all".
		switch (RequestManager.getSourceType(new LocalPreferences(this).getSourceID())) {
			case KICK_ASS_TORRENT_SOURCES:
				quality = "movies";
				break;
		}


	}

	// ================================================================================================
	// onSaveInstanceState
	// ================================================================================================

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Pending requests are cleared through the application class before the state is written.
		YTSApplication.clearAllPendingRequests();

		outState.putString(SEARCH_TERM_KEY, mSearchText);
		outState.putString(QUALITY_SELECTED_KEY, quality);
		outState.putString(GENRE_SELECTED_KEY, genre);
		outState.putInt(RATING_SELECTED_KEY, rating);
		outState.putString(ORDER_SELECTED_KEY, sortBy);

		outState.putInt(KEY_PAGE_NUMBER, pageNumber);

		// The list is wrapped in Data and stored as a JSON string, the same shape
		// onRestoreInstanceState reads back; if serialization fails, parseToJSONObject returns
		// null and null is stored.
		Data data = new Data();
		data.setMovies(movieList);
		outState.putString(KEY_MOVIES_LIST, parseToJSONObject(data));

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Tells the next onResume to show the restored list rather than fetch it.
		isUpdateList = true;
		mSearchText = savedInstanceState.getString(SEARCH_TERM_KEY);
		quality = savedInstanceState.getString(QUALITY_SELECTED_KEY);
		genre = savedInstanceState.getString(GENRE_SELECTED_KEY);
		rating = savedInstanceState.getInt(RATING_SELECTED_KEY);
		sortBy = savedInstanceState.getString(ORDER_SELECTED_KEY);
		
		mSearchEditText.setText(mSearchText);
		// setQualityOptions also copies the value into tempQuality, so the panel and the staged
		// value agree.
		setQualityOptions(quality);
		// genre holds a lowercased entry of genre_options, so the options are lowercased the same
		// way before the lookup; e.g. options "All","Action" become "all","action", and genre
		// "action" gives position 1.
		mGenreSpinner.setSelection(Arrays.asList(TextUtils.join(",", getResources().getStringArray(R.array.genre_options))
				.toLowerCase().split(",")).indexOf(genre));

		setSelectedRating(rating);

		// sortBy was taken from order_by_query_params at the order spinner's position, so its
		// index there is the spinner position to restore.
		mOrderBySpinner.setSelection(Arrays.asList(getResources()
				.getStringArray(R.array.order_by_query_params)).indexOf(sortBy));

		ObjectMapper mapper = new ObjectMapper();
		String movies_list = savedInstanceState.getString(KEY_MOVIES_LIST);
		// This runs after onCreate and before onResume, so a non-empty restored list keeps
		// onResume from fetching page 1; if parsing fails, the list stays empty and page 1 is
		// fetched.
		pageNumber = savedInstanceState.getInt(KEY_PAGE_NUMBER);
		try {
			Data data = mapper.readValue(movies_list, Data.class);
			movieList.addAll(data.getMovies());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Built again on every resume, so a source changed in preferences takes effect on return;
		// any other source value leaves the previous manager in place.
		switch (RequestManager.getSourceType(new LocalPreferences(this).getSourceID())) {
			case KICK_ASS_TORRENT_SOURCES:
				requestManager = new KickAssWebsiteRequestManager(this, this);
				break;
			case YTS_SOURCES:
				requestManager = new YTSAPIRequestManager(this, this);
				break;
			case EXTRATORRENT_SOURCES:
				requestManager = new EXTWebsiteRequestManager(this, this);
				break;
		}
		// An empty list starts again from page 1; a restored list gets a new adapter; otherwise,
		// as when coming back from the detail screen, the existing adapter stays.
		if (movieList.isEmpty()) {
			pageNumber = 1;
			requestManager.addToRequestQueue(requestManager.browseMoviesRequest(mSearchText, quality,
					rating, genre, sortBy, pageNumber));
		} else if(isUpdateList){
			isUpdateList=false;
			moviesRecyclerAdapter = new MoviesRecyclerAdapter(this, movieList);
			moviesRecyclerAdapter.SetOnItemClickListener(this);
			recyclerView.setAdapter(moviesRecyclerAdapter);
		}
	}

	private void performSearch() {
		// Starts again from page 1; the list is cleared in place because the adapter wraps this
		// same instance.
		pageNumber = 1;
		movieList.clear();
		// The list on screen learns of the clearing; dropping the adapter makes the next
		// successful reply attach a fresh one to the cleared list.
		if (moviesRecyclerAdapter != null) {
			moviesRecyclerAdapter.notifyDataSetChanged();
		}
		moviesRecyclerAdapter = null;
		// The text is read from the field each time, so applying filters also picks up whatever
		// was typed.
		mSearchText = mSearchEditText.getText().toString();
		// Before the first onResume there is no manager, and the search is skipped.
		if (requestManager != null) {
			requestManager.addToRequestQueue(requestManager.browseMoviesRequest(mSearchText, quality,
					rating, genre, sortBy, pageNumber));
		}
	}

	// ================================================================================================
	// OnRequestSuccess
	// ================================================================================================

	@Override
	public void OnRequestSuccess(RequestManager.APIRequestType type, JsonNode response) {
		// The JSON tree is turned back into a string and mapped into MovieModel.
		ObjectMapper mapper = new ObjectMapper();
		TextView emptyListMsg = (TextView) findViewById(R.id.txt_empty_list_msg);
		try {
			MovieModel movieModel = mapper.readValue(response.toString(),
					MovieModel.class);
			// A reply without data or movies leaves loading false, so scrolling sends no more page
			// requests; the empty message shows only if nothing is loaded yet.
			if (movieModel.getData() == null || movieModel.getData().getMovies() == null) {
				if (movieList == null || movieList.isEmpty()) {
					recyclerView.setVisibility(View.INVISIBLE);
					emptyListMsg.setVisibility(View.VISIBLE);
				}
			} else {
				recyclerView.setVisibility(View.VISIBLE);
				emptyListMsg.setVisibility(View.INVISIBLE);
				if (movieList == null) {
					movieList = new ArrayList<Movie>();
				}
				// An empty page also leaves loading false, which ends paging for this search.
				if (movieModel.getData().getMovies().size() != 0) {
					loading = true;
				}
				movieList.addAll(movieModel.getData().getMovies());
				// The list can still be empty here when the first page came back with zero movies.
				if (movieList.isEmpty()) {
					recyclerView.setVisibility(View.INVISIBLE);
					emptyListMsg.setVisibility(View.VISIBLE);
				} else {
					// The adapter is null on first load and after performSearch, so a new one is
					// attached; otherwise the shared list has grown and is only refreshed.
					if (moviesRecyclerAdapter == null) {
						moviesRecyclerAdapter = new MoviesRecyclerAdapter(this, movieList);
						moviesRecyclerAdapter.SetOnItemClickListener(this);
						recyclerView.setAdapter(moviesRecyclerAdapter);
					} else {
						moviesRecyclerAdapter.notifyDataSetChanged();
					}
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
			// A parse failure takes the same path as a failed request.
			OnRequestError(type, new ParseError(e));
		}

	}

	@Override
	public void OnRequestError(RequestManager.APIRequestType type, VolleyError error) {
		// With nothing loaded the empty message shows; otherwise loading is false only while a
		// page request is in flight, and that page is rolled back.
		if (movieList.isEmpty()) {
			TextView emptyListMsg = (TextView) findViewById(R.id.txt_empty_list_msg);
			recyclerView.setVisibility(View.INVISIBLE);
			emptyListMsg.setVisibility(View.VISIBLE);
		} else if (!loading) {
			// The failed next page is asked for again at the next scroll to the end.
			loading = true;
			// E.g. if page 3 fails, pageNumber returns to 2, and the next scroll to the end raises
			// it to 3 and asks for it again.
			pageNumber--;
		}
	}

	@Override
	public void OnRequestSuccess(RequestManager.APIRequestType type, String response) {
		// Only list replies are handled; other request types are ignored.
		switch (type) {
			case API_LIST_MOVIES:
				TextView emptyListMsg = (TextView) findViewById(R.id.txt_empty_list_msg);
				recyclerView.setVisibility(View.VISIBLE);
				emptyListMsg.setVisibility(View.INVISIBLE);

				try {
					ObjectMapper mapper = new ObjectMapper();
					// The string reply is JSON in the shape of Data.
					Data data = mapper.readValue(response, Data.class);

					// The break skips the adapter update, leaving the current adapter and list as
					// they are; the empty message shows only when nothing is loaded yet. A parse
					// failure is handled as a failed request, then falls through to the adapter code
					// below.
					if (data.getMovies() == null || data.getMovies().isEmpty()) {
						if (movieList.isEmpty()) {
							recyclerView.setVisibility(View.INVISIBLE);
							emptyListMsg.setVisibility(View.VISIBLE);
						}
						break;
					} else {
						// A non-empty page opens the paging gate again.
						loading = true;
						movieList.addAll(data.getMovies());
					}
				} catch (IOException e) {
					e.printStackTrace();
					OnRequestError(type, new ParseError(e));
				}
				// Reached after movies were appended, or after a parse failure was passed to
				// OnRequestError.
				if (moviesRecyclerAdapter == null) {
					moviesRecyclerAdapter = new MoviesRecyclerAdapter(this, movieList);
					moviesRecyclerAdapter.SetOnItemClickListener(this);
					recyclerView.setAdapter(moviesRecyclerAdapter);
				} else {
					moviesRecyclerAdapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
		}
	}



	/**
	 * Turns a touch on the rating bar into a star index and looks up the star views.
	 */
	private void initRatingBarView() {
		mRatingBarView = (LinearLayout) findViewById(R.id.ll_ratingBar);
		mRatingBarView.setOnTouchListener(new View.OnTouchListener() {

			float minX,barWidth,childWidth;

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Screen x of the bar's left edge: the raw screen position minus the
						// position inside the view.
						minX =  event.getRawX() - event.getX();
						barWidth = mRatingBarView.getMeasuredWidth();
						// Each child is taken as an equal share of the bar's width.
						childWidth = barWidth / mRatingBarView.getChildCount();
						// Returning true on ACTION_DOWN is what makes the move and up events
						// arrive.
						return true;
					case MotionEvent.ACTION_MOVE:
					case MotionEvent.ACTION_UP:
						// E.g. a 900px bar with 10 children gives childWidth 90; a finger 250px
						// from the left edge gives (int) 2.77 = 2. A finger 50px left of the bar
						// gives (int) -0.55 = 0, while -100px gives -1, which setSelectedRating
						// ignores.
						setSelectedRating((int)((event.getRawX() - minX) / childWidth));
						return true;
					case MotionEvent.ACTION_CANCEL:
						break;
					default:
						break;
				}

				return false;
			}
		});

		// The stars' tags hold numbers that setSelectedRating compares with the chosen rating.
		mRStar0 = (ImageView) findViewById(R.id.rating_star_0);
		mRStar1 = (ImageView) findViewById(R.id.rating_star_1);
		mRStar2 = (ImageView) findViewById(R.id.rating_star_2);
		mRStar3 = (ImageView) findViewById(R.id.rating_star_3);
		mRStar4 = (ImageView) findViewById(R.id.rating_star_4);
		mRStar5 = (ImageView) findViewById(R.id.rating_star_5);
		mRStar6 = (ImageView) findViewById(R.id.rating_star_6);
		mRStar7 = (ImageView) findViewById(R.id.rating_star_7);
		mRStar8 = (ImageView) findViewById(R.id.rating_star_8);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		optionMenu = menu;
		getMenuInflater().inflate(R.menu.menu_browse, menu);
		return true;
	}


	@Override
	public void onBackPressed() {
		onBackPressedCheck();
	}

	/**
	 * Back, and the toolbar's home button, close an open filter panel first and leave the screen
	 * only when it is hidden.
	 */
	private void onBackPressedCheck(){
		if (!hidden) {
			toggleSearchFilterView();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = true;
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressedCheck();
		} else if (id == R.id.action_clear) {
			// Clearing empties the field and the stored text but sends no request; the next search
			// reads the empty field.
			mSearchEditText.setText("");
			mSearchText = "";
		} else if (id == R.id.action_filter) {
			toggleSearchFilterView();
		} else {
			flag = super.onOptionsItemSelected(item);
		}
		return flag;
	}

	private void toggleSearchFilterView() {
		// get the center for the clipping circle
		int cx = (mRevealView.getLeft() + mRevealView.getRight());
		int cy = mRevealView.getTop();

		// get the final radius for the clipping circle
		int radius = Math.max(mRevealView.getWidth(), mRevealView.getHeight());

		// The source decides which group of filter controls the panel shows; for other sources
		// their visibility stays as it was.
		switch (RequestManager.getSourceType(new LocalPreferences(this)
				.getSourceID())) {
			case KICK_ASS_TORRENT_SOURCES:
				findViewById(R.id.yifi_search_items).setVisibility(View.GONE);
				findViewById(R.id.kick_search_items)
						.setVisibility(View.VISIBLE);
				break;

			case YTS_SOURCES:
				findViewById(R.id.yifi_search_items)
						.setVisibility(View.VISIBLE);
				findViewById(R.id.kick_search_items).setVisibility(View.GONE);
				break;
		}
		Animator anim;
		// Opens by growing the circle from radius 0 to the larger side of the panel.
		if (hidden) {
			anim = ViewAnimationUtils.createCircularReveal(mRevealView, cx,
					cy, 0, radius);
			anim.setDuration(ANIM_DURATION);
			mRevealView.setVisibility(View.VISIBLE);
			anim.start();
			hidden = false;
		} else {
			// Closes by shrinking the circle; hidden becomes true only when the animation ends, so
			// back presses during it still come here.
			anim = ViewAnimationUtils.createCircularReveal(mRevealView, cx,
					cy, radius, 0);

			// make the view invisible when the animation is done
			anim.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					mRevealView.setVisibility(View.INVISIBLE);
					hidden = true;
				}
			});
			anim.start();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.txt_quality_all:
			case R.id.txt_quality_720p:
			case R.id.txt_quality_1080p:
			case R.id.txt_quality_3d:
				// Each quality view's tag holds its value; it is staged in tempQuality and only
				// takes effect on apply.
				setQualityOptions(view.getTag().toString());
				break;
			default:
				break;
		}
	}

	@Override
	public void onItemClick(View view, int position) {
		// The chosen movie goes into a static field on the application class; position indexes
		// movieList, the same list the adapter shows.
		YTSApplication.selectedMovie = movieList.get(position);
		showDetailView();
	}

	private void showDetailView() {
		startActivity(new Intent(this, DetailActivity.class));

		RequestManager.SourceType sourceType = RequestManager.getSourceType(new LocalPreferences(this)
				.getSourceID());
		// Only movies from this source are marked as having details available; the flag is set
		// after startActivity is called.
		if (sourceType == RequestManager.SourceType.YTS_SOURCES) {
			YTSApplication.selectedMovie.isDetailAvailible = true;
		}
	}

	/**
	 * Only a view whose tag equals the given value is selected; a value matching none leaves all
	 * unselected but is still staged.
	 */
	private void setQualityOptions(String tag) {
		mQAllTextView.setSelected(mQAllTextView.getTag().toString().equals(tag));
		mQ720pTextView.setSelected(mQ720pTextView.getTag().toString().equals(tag));
		mQ1080pTextView.setSelected(mQ1080pTextView.getTag().toString().equals(tag));
		mQ3DTextView.setSelected(mQ3DTextView.getTag().toString().equals(tag));
		tempQuality = tag;
	}

	/**
	 * Values outside 0 to 9 are ignored; a star is lit when its numeric tag is at most the rating,
	 * so with tags counting up from 0, rating 3 lights four stars.
	 */
	private void setSelectedRating(int tag) {
		if(tag >= 0 && tag < 10) {
			mRStar0.setSelected(tag >= Integer.parseInt(mRStar0.getTag().toString()));
			mRStar1.setSelected(tag >= Integer.parseInt(mRStar1.getTag().toString()));
			mRStar2.setSelected(tag >= Integer.parseInt(mRStar2.getTag().toString()));
			mRStar3.setSelected(tag >= Integer.parseInt(mRStar3.getTag().toString()));
			mRStar4.setSelected(tag >= Integer.parseInt(mRStar4.getTag().toString()));
			mRStar5.setSelected(tag >= Integer.parseInt(mRStar5.getTag().toString()));
			mRStar6.setSelected(tag >= Integer.parseInt(mRStar6.getTag().toString()));
			mRStar7.setSelected(tag >= Integer.parseInt(mRStar7.getTag().toString()));
			mRStar8.setSelected(tag >= Integer.parseInt(mRStar8.getTag().toString()));
			tempRating = tag;
		}
	}

	/**
	 * Called from the panel's apply button: hides the panel, commits the staged values and
	 * searches again.
	 */
	public void action_applyFilterOnClick(View view) {
		toggleSearchFilterView();
		quality = tempQuality;
		rating = tempRating;
		// genre is the lowercased option text and sortBy the query value at the same position, so
		// genre_options and order_by_options must match their lists in count and order.
		genre = getResources().getStringArray(R.array.genre_options)[mGenreSpinner
				.getSelectedItemPosition()].toLowerCase();
		sortBy = getResources().getStringArray(R.array.order_by_query_params)[mOrderBySpinner
				.getSelectedItemPosition()];

		switch (RequestManager.getSourceType(new LocalPreferences(this)
				.getSourceID())) {
			// For this source the filter fields carry other meanings: rating 1 marks the verified
			// box as ticked (unticked keeps the star rating), genre holds the minimum seeds text
			// ("All" or a number), and quality holds the cat_values entry for the category.
			case KICK_ASS_TORRENT_SOURCES:
				int position = mCateSpinner.getSelectedItemPosition();
				if(mIsVarifiedTorrents.isChecked()){
					rating =1;
				}
				genre = spinner_min_seeds.getSelectedItem().toString();
				quality = getResources().getStringArray(R.array.cat_values)[position];
				break;
		}

		// Clears the list and asks for page 1 with the new filters.
		performSearch();
	}

	@Override
	public void onRefresh() {
		// The refresh spinner stops at once; the cleared list and new request show the reload.
		swipeRefreshLayout.setRefreshing(false);
		performSearch();
	}

	// Parses an HTML torrent listing into movie entries
	private synchronized void getLatestMovies(String data) {
		// Picks elements whose class attribute ends with "hot_item"; each becomes one Movie.
		Elements body = Jsoup.parse(data).select("[class$=hot_item]");
		for (int i = 0; i < body.size(); i++) {
			Movie movie = new Movie();
			Log.d("Element ", "number " + i);
			// The first .jpg image source is prefixed with "http:"; if there is no image, attr
			// gives "" and the URL is just "http:".
			movie.setMediumCoverImage("http:" + body.get(i)
					.getElementsByTag("img").select("[src$=.jpg]")
					.attr("src"));

			Elements description = body.get(i).select("[class$=hot_desc]");
			
			// The title is the anchor whose class contains "h2", with dots turned into spaces,
			// e.g. "Some.Film.2015" becomes "Some Film 2015".
			movie.setTitle(""+ description
					.select("a").select("[class*=h2]").first().text().replace(".", " "));

			movie.setUrl(""+ description
					.select("a").select("[class*=h2]").attr("href"));
			
			
			// The seed count is stored in the year field as "Seeds: N" and the leech count in the
			// rating field; a missing element gives 0.
			Element seeders = description.select("[class$=big seed]")
					.first();
			if(seeders != null)
				movie.setYear("Seeds: " + seeders.text());
			else movie.setYear("Seeds: 0");
			
			Element leechers = description.select("[class$=big leech]")
					.first();
			
			if(leechers != null)
				movie.setRating("Leechs: "+ leechers.text());
			else movie.setRating("Leechs: 0");
			
			
			movieList.add(movie);
		}

		// Reopens the paging gate after entries are added.
		loading = true;
	}

	/**
	 * Minimum-seed choices, with "All" first, followed by fixed thresholds.
	 */
	private ArrayList<String> getMinSeedsList(){
		ArrayList<String> kickMinSeedsList = new ArrayList<>();
		kickMinSeedsList.add("All");
		kickMinSeedsList.add("100");
		kickMinSeedsList.add("200");
		kickMinSeedsList.add("300");
		kickMinSeedsList.add("400");
		kickMinSeedsList.add("500");
		kickMinSeedsList.add("600");
		kickMinSeedsList.add("700");
		kickMinSeedsList.add("800");
		kickMinSeedsList.add("900");
		kickMinSeedsList.add("1000");
		kickMinSeedsList.add("2000");
		kickMinSeedsList.add("3000");
		kickMinSeedsList.add("4000");
		return kickMinSeedsList;
	}

	// ================================================================================================
	// ParseToJSONObject
	// ================================================================================================

	public static String parseToJSONObject(Object object) {
		// Serializes any object to JSON with Jackson; returns null if writing fails.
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
	 * Inflates the ad layout, loads an ad once the activity exists, and passes pause, resume and
	 * destroy on to the AdView.
	 */
	public static class AdFragment extends Fragment {

		private AdView mAdView;

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// getView is available here because onCreateView has already run.
			mAdView = (AdView) getView().findViewById(R.id.adView);
			AdRequest adRequest = null;
			// The constant decides whether a test-device request or a plain one is built.
			if (Constants.TEST_ADS) {
				adRequest = new AdRequest.Builder()
						.addTestDevice("YOUR_TEST_DEVICE_ID")
						.build();
			} else {
				adRequest = new AdRequest.Builder().build();
			}
			mAdView.loadAd(adRequest);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			return inflater.inflate(R.layout.ad_browse_activity, container,
					false);
		}
		/**
		 * Called when leaving the activity
		 */
		@Override
		public void onPause() {
			// The null check covers lifecycle calls made before onActivityCreated found the view.
			if (mAdView != null) {
				mAdView.pause();
			}
			super.onPause();
		}

		/**
		 * Called when returning to the activity
		 */
		@Override
		public void onResume() {
			super.onResume();
			if (mAdView != null) {
				mAdView.resume();
			}
		}

		/**
		 * Called before the activity is destroyed
		 */
		@Override
		public void onDestroy() {
			if (mAdView != null) {
				mAdView.destroy();
			}
			super.onDestroy();
		}
	}
}
