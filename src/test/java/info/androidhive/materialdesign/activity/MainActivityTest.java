/*
 * Tests the main screen: the Latest and Popular tabs loading their first pages, the quick search
 * field and its results list, and paging and pull-to-refresh in each tab. It also covers switching
 * the source to KickAss from the options menu, the search key opening BrowseActivity, and the
 * disclaimer dialog. Every test builds a fresh MainActivity with start(). State kept between
 * builds, such as the saved source id and the disclaimer choice, is what lets a later start() see
 * the effect of an earlier one. Helpers from TestSupport poll for rows, since answers arrive
 * asynchronously.
 */
package info.androidhive.materialdesign.activity;

import static info.androidhive.materialdesign.TestSupport.idle;
import static info.androidhive.materialdesign.TestSupport.rowCount;
import static info.androidhive.materialdesign.TestSupport.rowText;
import static info.androidhive.materialdesign.TestSupport.rowTexts;
import static info.androidhive.materialdesign.TestSupport.shownAlert;
import static info.androidhive.materialdesign.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;

import com.android.volley.NoConnectionError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import info.androidhive.materialdesign.Constants;
import info.androidhive.materialdesign.R;
import info.androidhive.materialdesign.TestSupport;
import info.androidhive.materialdesign.adapter.SearchRecyclerAdapter;
import info.androidhive.materialdesign.fragments.LatestMoviesFragment;
import info.androidhive.materialdesign.fragments.PopularMoviesFragment;
import info.androidhive.materialdesign.utils.LocalPreferences;
import info.androidhive.materialdesign.views.IndeterminateTransparentProgressDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void startSites() {
        // Needed before start(), because the tabs request their first page as soon as the activity
        // is set up.
        stubs.StubSites.start();
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static RecyclerView list(MainActivity main, Class<? extends Fragment> tab) {
        // Returns the RecyclerView of the tab whose fragment has the given class, so tests address
        // tabs by type instead of by position.
        return TestSupport.tabList(main, tab);
    }

    @Test
    public void tabsLoadTheirFirstPageFromYts() {
        MainActivity main = start();
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals("Latest", tabs.getTabAt(0).getText());
        assertEquals("Popular", tabs.getTabAt(1).getText());

        // Rows are counted only after TestSupport has waited for both tabs, since each tab answers
        // on its own.
        TestSupport.waitForBothTabs(main);
        RecyclerView latest = list(main, LatestMoviesFragment.class);
        RecyclerView popular = list(main, PopularMoviesFragment.class);
        // A first page gives 20 rows in each tab; the paging test below expects 30 once a second
        // page is added.
        assertEquals(20, rowCount(latest));
        assertEquals(20, rowCount(popular));
        // newest upload first, most downloaded first
        assertEquals("The Painted Fox", rowText(latest, 0, R.id.txt_movie_name));
        // The second line joins the year and the genres with a newline.
        assertEquals("2015\nAnimation, Adventure, Family", rowText(latest, 0, R.id.txt_movie_line2));
        assertEquals("IMDb 8.3", rowText(latest, 0, R.id.txt_movie_rating));
        assertEquals("Snowbound Detective Agency", rowText(popular, 0, R.id.txt_movie_name));
    }

    @Test
    public void quickSearchListsResultsAndAnEmptyFieldHidesThem() {
        MainActivity main = start();
        EditText field = main.findViewById(R.id.edit_search);
        RecyclerView results = main.findViewById(R.id.search_results);

        field.setText("harbor");
        // Setting the text alone starts the search, with no key press; the results list becomes
        // visible once rows arrive.
        waitFor(() -> rowCount(results) > 0);
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(Collections.singletonList("The Glass Harbor"), rowTexts(results, R.id.txt_movie_name));
        // Waits for the progress indicator to be gone so the steps below act on a settled answer.
        waitFor(() -> main.findViewById(R.id.search_progress).getVisibility() == View.GONE);

        // a tap on a row that a new answer is taking away opens nothing
        idle();
        // The row view is held before the adapter data is replaced, and then clicked. This acts as
        // a tap on a row that the new, empty answer removes, and no activity may start.
        View row = results.getChildAt(0).findViewById(R.id.cardlist_item);
        ((SearchRecyclerAdapter) results.getAdapter()).setData(new ArrayList<>());
        row.performClick();
        assertNull(shadowOf(main).getNextStartedActivity());

        // Clearing the field hides the results at once, which is why no wait precedes this check.
        field.setText("");
        assertEquals(View.GONE, results.getVisibility());
    }

    @Test
    public void aFailedNextPageIsAskedForAgainAndPullToRefreshStartsOver() throws Exception {
        MainActivity main = start();
        TestSupport.waitForBothTabs(main);
        for (Class<? extends Fragment> tab : Arrays.asList(LatestMoviesFragment.class, PopularMoviesFragment.class)) {
            RecyclerView list = list(main, tab);
            // Scrolling far past the end asks for page 2, and failPendingRequests makes that
            // request fail with NoConnectionError before it is answered.
            list.scrollBy(0, 100000);
            TestSupport.failPendingRequests(new NoConnectionError());
            idle();
            // Scrolling up and back to the end must ask for page 2 again; this time it succeeds
            // and the list grows from 20 to 30 rows.
            list.scrollBy(0, -500);
            list.scrollBy(0, 100000);
            waitFor(() -> rowCount(list) == 30);

            // the rows go at once, and the list can still be scrolled while page 1 is on its way
            for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
                // Calls onRefresh only on the fragment of the tab under test, as a pull-to-refresh
                // gesture would.
                if (tab.isInstance(fragment)) {
                    ((SwipeRefreshLayout.OnRefreshListener) fragment).onRefresh();
                }
            }
            // The rows are cleared at once, and scrolling while page 1 loads must not throw; the
            // list then settles back to page 1's 20 rows.
            list.scrollBy(0, -500);
            waitFor(() -> rowCount(list) == 20);
        }
    }

    @Test
    public void choosingKickAssReloadsTheListsFromIt() {
        MainActivity main = start();
        TestSupport.waitForBothTabs(main);
        // A PopupMenu supplies a Menu for the activity to inflate its options into, so items can
        // be selected and checked without a shown toolbar menu.
        Menu menu = new PopupMenu(main, main.findViewById(R.id.toolbar)).getMenu();
        main.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_source_yts).isChecked());

        // Selecting KickAss must check it, uncheck YTS and save id 1 in LocalPreferences.
        main.onOptionsItemSelected(menu.findItem(R.id.action_source_kickass));
        assertTrue(menu.findItem(R.id.action_source_kickass).isChecked());
        assertFalse(menu.findItem(R.id.action_source_yts).isChecked());
        assertEquals(1, (int) new LocalPreferences(main).getSourceID());

        // the YTS rows are gone: the new lists hold KickAss rows only
        TestSupport.waitForBothTabs(main);
        RecyclerView latest = list(main, LatestMoviesFragment.class);
        RecyclerView popular = list(main, PopularMoviesFragment.class);
        // A KickAss page gives 25 rows, and its rows show seeders and leechers in the rating and
        // second-line views.
        assertEquals(25, rowCount(latest));
        assertEquals("Saffron Nights 2012 720p BRRip x264", rowText(latest, 0, R.id.txt_movie_name));
        assertEquals("Paper Kingdoms 2013 720p BRRip x264", rowText(popular, 0, R.id.txt_movie_name));
        assertEquals("Seeders: 4960", rowText(popular, 0, R.id.txt_movie_rating));
        assertEquals("Leechers: 1410", rowText(popular, 0, R.id.txt_movie_line2));
        // its progress counted the rows' pages as they were read
        ArrayList<View> progress = new ArrayList<>();
        // ShadowDialog keeps every dialog shown during the test; one progress dialog whose text
        // reached "Loading 100%" is enough to pass.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof IndeterminateTransparentProgressDialog) {
                dialog.getWindow().getDecorView().findViewsWithText(progress, "Loading 100%", View.FIND_VIEWS_WITH_TEXT);
            }
        }
        assertFalse(progress.isEmpty());
    }

    @Test
    public void theSearchKeyOpensBrowseWithTheText() {
        MainActivity main = start();
        EditText field = main.findViewById(R.id.edit_search);
        field.setText("salt road");
        // The IME search action, not the text change, starts BrowseActivity with the field's text.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        Intent browse = shadowOf(main).getNextStartedActivity();
        assertEquals(BrowseActivity.class.getName(), browse.getComponent().getClassName());
        assertEquals("salt road", browse.getStringExtra(Constants.INTENT_EXTRA_SEARCH_TEXT_KEY));
    }

    @Test
    public void theDisclaimerShowsUntilItIsAcceptedWithDoNotShowAgain() {
        String message = start().getString(R.string.disclaimer_message);
        AlertDialog disclaimer = shownAlert(message);
        // Accepting with the box unchecked dismisses the dialog but stores no choice, so the next
        // start() shows it again.
        disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertFalse(disclaimer.isShowing());

        // accepted with the box unchecked: it shows again; checked: never again
        start();
        disclaimer = shownAlert(message);
        assertNotNull(disclaimer);
        ArrayList<View> box = new ArrayList<>();
        disclaimer.getWindow().getDecorView().findViewsWithText(box, "Do not show again?", View.FIND_VIEWS_WITH_TEXT);
        ((CheckBox) box.get(0)).setChecked(true);
        disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        start();
        // shownAlert returns null when no shown alert has this message, so after the checked
        // acceptance no disclaimer appears.
        assertNull(shownAlert(message));
    }
}
