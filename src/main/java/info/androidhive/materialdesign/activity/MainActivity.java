/*
 * Builds the main screen: a toolbar, a pager of two movie-list fragments tied to tabs, and a
 * search field over a results list. Each edit of the field filters SearchRecyclerAdapter in place,
 * while the keyboard's search action opens BrowseActivity with the typed text. Picking a source in
 * the options menu saves it through LocalPreferences, tells the search adapter through
 * updateSource, and gives the pager a new adapter. onCreate shows the disclaimer dialog unless
 * LocalPreferences reports it hidden.
 */
package info.androidhive.materialdesign.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import info.androidhive.materialdesign.Constants;
import info.androidhive.materialdesign.R;
import info.androidhive.materialdesign.adapter.SearchRecyclerAdapter;
import info.androidhive.materialdesign.fragments.LatestMoviesFragment;
import info.androidhive.materialdesign.fragments.PopularMoviesFragment;
import info.androidhive.materialdesign.networkUtils.RequestManager;
import info.androidhive.materialdesign.utils.LocalPreferences;
import info.androidhive.materialdesign.views.CustomDialog;

/**
 * The launcher: the Latest and Popular tabs, the quick search over the chosen source, the source
 * choice in the options menu and, on first start, the disclaimer.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * toggleSearchProgress shows the bar only for this value; any other action value, not just
     * 124, hides it.
     */
    public static final int SHOW_SEARCH_PROGRESS = 123;

    /**
     * Kept as a field so a source change can give it a new adapter.
     */
    private ViewPager mViewPager;
    private EditText mSearchEditText;
    private RecyclerView mSearchRecyclerView;
    private ProgressBar mSearchProgress;
    /**
     * Made once in onCreate and never replaced; a source change calls updateSource on it instead.
     */
    private SearchRecyclerAdapter searchRecyclerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        // setupWithViewPager on the next line takes the two tab labels from this adapter's
        // getPageTitle.
        mViewPager.setAdapter(new MoviesPagerAdapter(getSupportFragmentManager()));
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(mViewPager);

        mSearchProgress = (ProgressBar) findViewById(R.id.search_progress);
        searchRecyclerAdapter = new SearchRecyclerAdapter(this);
        mSearchRecyclerView = (RecyclerView) findViewById(R.id.search_results);
        mSearchRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mSearchRecyclerView.setAdapter(searchRecyclerAdapter);

        mSearchEditText = (EditText) findViewById(R.id.edit_search);
        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field hides the results again.
                mSearchRecyclerView.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
                // Every edit reruns the filter with the whole current text, an empty one included;
                // Android's Filter works off the UI thread and publishes its results later.
                searchRecyclerAdapter.getFilter().filter(s.toString());
            }
        });
        mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action opens BrowseActivity, but true is returned for every
                // action, so other actions such as Done are consumed and do nothing.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Intent intent = new Intent(MainActivity.this, BrowseActivity.class);
                    // The text is sent as typed, with no check that it is non-empty.
                    intent.putExtra(Constants.INTENT_EXTRA_SEARCH_TEXT_KEY, mSearchEditText.getText().toString());
                    startActivity(intent);
                }
                return true;
            }
        });

        // Checked in every onCreate, so the dialog also comes back after a rotation until the
        // preference reports it hidden.
        if (!new LocalPreferences(this).getDisclaimerHidden()) {
            showDisclaimer();
        }
    }

    private void showDisclaimer() {
        final CustomDialog dialog = new CustomDialog(this, getString(R.string.disclaimer_title),
                getString(R.string.disclaimer_message), getString(android.R.string.ok), "",
                CustomDialog.DialogType.DISCLAIMER);
        // Only the positive handler saves the preference and calls hideDialog; the negative one
        // does nothing.
        dialog.setCallBackListener(new CustomDialog.CallBackListener() {
            @Override
            public void onPositiveButtonPressed(CustomDialog.DialogType actionType) {
                new LocalPreferences(MainActivity.this).saveInitMessageShown();
                dialog.hideDialog();
            }

            @Override
            public void onNegativeButtonPressed(CustomDialog.DialogType actionType) {
            }
        });
        dialog.showDialog();
    }

    /**
     * 123 shows the search progress, 124 hides it. The search adapter calls this from its filter's
     * worker thread too.
     */
    public void toggleSearchProgress(final int action) {
        // Views may be changed only on the UI thread; runOnUiThread runs the Runnable at once when
        // already there and posts it otherwise, which is why action has to be final to be
        // captured.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSearchProgress.setVisibility(action == SHOW_SEARCH_PROGRESS ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Any source type other than the KickAss one checks the YTS item.
        boolean kickAss = RequestManager.getSourceType(this) == RequestManager.SourceType.KICK_ASS_TORRENT_SOURCES;
        menu.findItem(kickAss ? R.id.action_source_kickass : R.id.action_source_yts).setChecked(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_source_yts || id == R.id.action_source_kickass) {
            item.setChecked(true);
            // The KickAss item is stored as 1 and the YTS item as 0; the tests pick the KickAss
            // source the same way, with saveSourceID(1).
            new LocalPreferences(this).saveSourceID(id == R.id.action_source_kickass ? 1 : 0);
            searchRecyclerAdapter.updateSource();
            // New fragments, so the lists of the old source don't come back.
            mViewPager.setAdapter(new MoviesPagerAdapter(getSupportFragmentManager()));
            return true;
        }
        // Any other item falls to the default handling and returns its result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Two fixed pages, Latest at position 0 and Popular at 1. As a state pager adapter it keeps
     * only saved state for pages off screen and calls getItem again to rebuild their fragments.
     */
    private class MoviesPagerAdapter extends FragmentStatePagerAdapter {

        MoviesPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Each call makes a new fragment; any position other than 0 gives Popular.
            return position == 0 ? new LatestMoviesFragment() : new PopularMoviesFragment();
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Must follow the same position order as getItem.
            return position == 0 ? "Latest" : "Popular";
        }
    }
}
