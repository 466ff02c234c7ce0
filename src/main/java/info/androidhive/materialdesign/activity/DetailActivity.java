/*
 * Shows the movie held in YTSApplication.selectedMovie and lets the user open or share a magnet
 * link for one of its torrent qualities. onCreate fills the views and builds availableIn, whose
 * positions match the movie's torrent list. The share and download buttons set shareItFlag and
 * show a quality popup. Picking a quality builds the magnet link, then either shares it as text or
 * hands it to another app through a view intent. A successful hand-off sets isMovieDownloaded, so
 * the next onResume loads and shows an interstitial ad; a nested fragment runs a banner ad.
 */
package info.androidhive.materialdesign.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import info.androidhive.materialdesign.Constants;
import info.androidhive.materialdesign.R;
import info.androidhive.materialdesign.YTSApplication;
import info.androidhive.materialdesign.adapter.PopupWindowAdapter;
import info.androidhive.materialdesign.networkUtils.RequestManager;
import info.androidhive.materialdesign.networkUtils.VolleySingleton;
import info.androidhive.materialdesign.views.ErrorDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends AppCompatActivity implements View.OnClickListener, RequestManager.APIRequestListener {

    /**
     * Quality label of each torrent, in the same order as selectedMovie's torrent list;
     * popupQualityOnClick maps a label back to its torrent by position, so the two lists must stay
     * aligned.
     */
    ArrayList<String> availableIn;
    /**
     * Created once in onCreate and reused by showListMenu; back handling closes it first when it
     * is showing.
     */
    private ListPopupWindow popupWindow;
    /**
     * Filled by createMagentLink and read right after it, either in the share text or by
     * openMagnetLink.
     */
    private String magnetLink;
    /**
     * Set by whichever button opened the quality popup and read when a quality is picked: true
     * shares the link, false opens it.
     */
    private boolean shareItFlag;
    private String torrentQuality;
    /**
     * True only between handing a magnet link to another app and the next onResume, which uses it
     * to decide whether to show an interstitial ad.
     */
    private boolean isMovieDownloaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Movie Detail");

        TextView movieName = (TextView) findViewById(R.id.txt_get_list);
        TextView movieYear = (TextView) findViewById(R.id.txt_year_value);
        TextView movieRating = (TextView) findViewById(R.id.txt_rating_value);
        TextView movieLanguage = (TextView) findViewById(R.id.txt_lang_value);
        TextView movieMPA = (TextView) findViewById(R.id.txt_mpa_value);
        TextView movieGenre = (TextView) findViewById(R.id.txt_genre_value);
        TextView movieRuntime = (TextView) findViewById(R.id.txt_runtime_value);
        TextView movieAvailableIn = (TextView) findViewById(R.id.txt_available_in_value);
        TextView labelImdb = (TextView) findViewById(R.id.txt_imdb);

        ImageView imdbPopout = (ImageView) findViewById(R.id.img_popout);
        ImageView moviePoster = (ImageView) findViewById(R.id.img_d_poster);
        ImageView movieBackground = (ImageView) findViewById(R.id.img_d_background);
        //  Title,Year,Rating,Language,MPAA,Genres,Runtime
        movieName.setText(YTSApplication.selectedMovie.getTitle());
        movieYear.setText(YTSApplication.selectedMovie.getYear());
        movieRating.setText(YTSApplication.selectedMovie.getRating());
        movieLanguage.setText(YTSApplication.selectedMovie.getLanguage());
        movieMPA.setText(YTSApplication.selectedMovie.getMpaRating());
        // parseGenreString strips the list brackets, e.g. genres [Action, Drama] show as "Action,
        // Drama".
        movieGenre.setText(parseGenreString(YTSApplication.selectedMovie.getGenres()));
        movieRuntime.setText(YTSApplication.selectedMovie.getRuntime() +" mins");
        labelImdb.setOnClickListener(this);
        imdbPopout.setOnClickListener(this);

        // Appending "" turns each quality into a string, e.g. torrents in 720p and 1080p give
        // ["720p", "1080p"], shown as "720p, 1080p".
        availableIn = new ArrayList<String>();
        for (int i = 0; i < YTSApplication.selectedMovie.getTorrents().size(); i++) {
            availableIn.add(YTSApplication.selectedMovie.getTorrents().get(i).getQuality() + "");
        }
        movieAvailableIn.setText(parseAvailableString(availableIn));

        VolleySingleton.setImage(movieBackground, YTSApplication.selectedMovie.getBackgroundImage());
        VolleySingleton.setImage(moviePoster, YTSApplication.selectedMovie.getMediumCoverImage());

        popupWindow = new ListPopupWindow(this);

        // Slides in from the right; leaving uses the reverse pair in onBackPressedCheck.
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar up arrow goes through the same check as the back key, so it also closes
            // an open popup first.
            case android.R.id.home: {
                onBackPressedCheck();
                return true;

            }
            default: {
                return false;
            }
        }
    }

    @Override
    public void onBackPressed() {
        onBackPressedCheck();
    }

    /**
     * Will manage all on back pressed task in this activity
     */
    private void onBackPressedCheck() {
        // Back only closes an open quality popup; the activity finishes, with the reverse slide,
        // only when no popup is showing.
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        }
    }

    private String parseGenreString(List<String> genres) {
        // List.toString gives "[a, b]", and removing every bracket leaves "a, b"; an empty list
        // gives an empty string, and brackets inside a genre are removed too.
        return genres.toString().replace("[", "").replace("]","");
    }

    private String parseAvailableString(List<String> qualities) {
        return qualities.toString().replace("[", "").replace("]","");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // The IMDb label and the pop-out icon both open the same title page.
            case R.id.txt_imdb: {
                openImdbLink();
                break;
            }
            case R.id.img_popout: {
                openImdbLink();
                break;
            }
            default: {

            }
        }
    }

    /**
     * Will create a magnetlink based on the torrent hash, url and movie name
     *
     * @param torrentHash
     * @param torrentUrl
     * @param movieTitle
     */
    private void createMagentLink(String torrentHash, String torrentUrl, String movieTitle) {
        // Template with three positional slots: %1$s takes the hash, and the display name joins
        // the torrent url and the encoded title with "+", followed by fixed tracker parameters.
        magnetLink = "magnet:?xt=urn:btih:%1$s&dn=%2$s+%3$s&tr=http://track.one:1234/announce&tr=udp://track.two:80&tr=udp://open.demonii.com:1337/announce&tr=udp://tracker.openbittorrent.com:80&tr=udp://tracker.coppersurfer.tk:6969&tr=udp://glotorrents.pw:6969/announce&tr=udp://tracker.opentrackr.org:1337/announce&tr=udp://torrent.gresille.org:80/announce&tr=udp://p4p.arenabg.com:1337&tr=udp://tracker.leechers-paradise.org:6969";
        try {
            // URLEncoder turns spaces into "+", e.g. title "Big Fish" becomes "Big+Fish". If
            // encoding threw, magnetLink would keep the unfilled template.
            magnetLink = String.format(magnetLink, torrentHash, torrentUrl, URLEncoder.encode(movieTitle, "UTF-8"));
            Log.d(DetailActivity.class.getSimpleName(), "MagnetLink: " + magnetLink);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void openMagnetLink() {
        // Set before startActivity so that onResume, after the user returns from the torrent app,
        // knows to show an ad.
        isMovieDownloaded = true;
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(magnetLink));
            startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
            // Nothing was opened, so no interstitial follows.
            isMovieDownloaded = false;
            showActivityNotFoundPopup();
        }
    }

    private void showActivityNotFoundPopup() {
        // OK hides the dialog; "Install" is the negative button and opens a store search for
        // torrent apps.
        final ErrorDialog errorDialog = new ErrorDialog(this,
                "Application not found",
                getString(R.string.no_app_found_message),
                getString(android.R.string.ok),
                "Install",
                ErrorDialog.ErrorDialogType.DEFAULT_ERROR);
        ErrorDialog.ErrorCalBackListener listener = new ErrorDialog.ErrorCalBackListener() {

            @Override
            public void onPositiveButtonPressed(ErrorDialog.ErrorDialogType dialogType) {
                // hide the dialog
                errorDialog.hideDialog();
            }

            @Override
            public void onNegativeButtonPressed(ErrorDialog.ErrorDialogType dialogType) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=torrent"));
                DetailActivity.this.startActivity(browserIntent);
            }
        };
        errorDialog.setErrorCalBackListener(listener);
        errorDialog.showDialog();
    }

    private void showInterstitialAd() {
        final InterstitialAd interstitialAd = new InterstitialAd(this);
        // A new ad object and request are made on each call, so each successful link hand-off can
        // produce its own interstitial.
        interstitialAd.setAdUnitId(getString(R.string.maxtor_link_opened_ad_unit_id));

        AdRequest adRequest;
        // for test request
        if (Constants.TEST_ADS) {
            adRequest = new AdRequest.Builder()
                    .addTestDevice(Constants.ADS_TEST_DEVICE_ID)
                    .build();
        } else {
            adRequest = new AdRequest.Builder()
                    .build();
        }
        interstitialAd.loadAd(adRequest);
        // Set an AdListener.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The ad is shown as soon as it finishes loading, so it appears asynchronously,
                // possibly after the user has moved on.
                interstitialAd.show();
            }
        });
        // Cleared straight away, so later resumes show no ad until another magnet link is opened.
        isMovieDownloaded = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs when the activity first appears, but the flag is false until
        // openMagnetLink sets it.
        if (isMovieDownloaded) {
            showInterstitialAd();
        }
    }


    /**
     * Static nested fragment that inflates the banner layout and loads an ad into its AdView.
     */
    public static class AdFragment extends Fragment {
        private AdView mAdView;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // onActivityCreated runs after onCreateView, so getView already returns the inflated
            // banner layout.
            mAdView = (AdView) getView().findViewById(R.id.adView);
            AdRequest adRequest;
            // for test request
            if (Constants.TEST_ADS) {
                adRequest = new AdRequest.Builder()
                        .addTestDevice(Constants.ADS_TEST_DEVICE_ID)
                        .build();
            } else {
                // for real request
                adRequest = new AdRequest.Builder()
                        .build();
            }
            mAdView.loadAd(adRequest);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.ad_detail_activity, container, false);
        }

        /**
         * Applying ad view life cycle
         *
         */
        @Override
        public void onPause() {
            // mAdView is assigned only in onActivityCreated, so the lifecycle calls guard against
            // it still being null.
            if (mAdView != null) {
                mAdView.pause();
            }
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
            if (mAdView != null) {
                mAdView.resume();
            }
        }

        @Override
        public void onDestroy() {
            if (mAdView != null) {
                mAdView.destroy();
            }
            super.onDestroy();
        }

    }

    /**
     * The popup is shown before the flag is set, which works because the flag is read only later,
     * when a quality is picked.
     */
    public void action_shareLinkOnClick(View view) {
        showListMenu(view);
        shareItFlag = true;
    }

    public void action_downloadOnClick(View view) {
        showListMenu(view);
        shareItFlag = false;
    }

    @Override
    public void OnRequestSuccess(RequestManager.APIRequestType requestType, JsonNode object) {
        switch (requestType) {
            case API_REQUEST_SHORTEN_URL: {
                try {
                    JSONObject bitly = new JSONObject(object.asText());
                    bitly.getString("id");
                    bitly.has("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void OnRequestSuccess(RequestManager.APIRequestType requestType, String string) {

    }


    @Override
    public void OnRequestError(RequestManager.APIRequestType requestType, VolleyError volleyError) {

    }


    /**
     * Click handler for the layout; opens the same page as the IMDb label and icon.
     */
    public void acion_openImdbLinkOnClick(View view) {
        openImdbLink();
    }

    private void openImdbLink() {
        // Builds the title page address from the movie's IMDb code, ending with a slash.
        Intent imdbIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.imdb.com/title/" + YTSApplication.selectedMovie.getImdbCode() + "/"));
        startActivity(imdbIntent);
    }

    /**
     * Each quality handler passes a label that must equal a torrent quality string exactly to be
     * found in availableIn.
     */
    public void action_720PopupOnClick(View view) {
        popupQualityOnClick("720p");
    }

    public void action_1080PopupOnClick(View view) {
        popupQualityOnClick("1080p");
    }

    public void action_3dPopupOnClick(View view) {
        popupQualityOnClick("3D");
    }

    private void popupQualityOnClick(String quality) {
        String movieTitle = YTSApplication.selectedMovie.getTitle();
        // indexOf finds the torrent at the label's position, e.g. availableIn ["720p", "1080p"]
        // and "1080p" give index 1, the second torrent; a label that is absent gives -1 and get
        // throws.
        String movieTorrentUrl = YTSApplication.selectedMovie.getTorrents().get(availableIn.indexOf(quality)).getUrl();
        String movieTorrentHash = YTSApplication.selectedMovie.getTorrents().get(availableIn.indexOf(quality)).getHash();
        createMagentLink(movieTorrentHash, movieTorrentUrl, movieTitle);
        // Sharing sends the link as text without the download flag, so no interstitial follows a
        // share.
        if (shareItFlag) {
            shareIt("Copy this magnet link below to download " + YTSApplication.selectedMovie.getTitle() + " from any torrent downloader in "+ quality + ".\n\n" + magnetLink);
        } else {
            openMagnetLink();
        }
        // The popup is closed after either action so it is not left over the screen when the user
        // returns.
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    private void showListMenu(View anchor) {
        // A new adapter is built on each call from the current availableIn list.
        PopupWindowAdapter adapter = new PopupWindowAdapter(this, availableIn);
        popupWindow.setAnchorView(anchor);
        popupWindow.setAdapter(adapter);
        View view = getLayoutInflater().inflate(R.layout.popupwindow_item, null);
        // measure(0, 0) uses unspecified size specs, giving the natural width of a single item
        // view.
        view.measure(0, 0);
        // Width is one item's width times the number of qualities, e.g. a 120 px item and 3
        // qualities give 360 px.
        popupWindow.setWidth(view.getMeasuredWidth() * (availableIn.size()));
        popupWindow.show();
    }

    private void shareIt(String shareText) {
        //sharing implementation here
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        // A plain-text send intent, so any app that accepts text can receive the magnet link
        // message.
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        sharingIntent.setType("text/plain");
        startActivity(sharingIntent);
    }
}
