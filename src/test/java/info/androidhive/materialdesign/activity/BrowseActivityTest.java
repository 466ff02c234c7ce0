/*
 * Drives BrowseActivity under Robolectric against stub sites started before each test. The tests
 * cover search by the opening text and by typing, page loading on scroll and its retry,
 * pull-to-refresh, the filter panels of both sources, the empty message, screen turns and the back
 * key. Each test opens the activity with an intent that carries the search text, then runs the
 * main looper until rows or the empty message appear. Requests are observed through the log, YTS
 * ones under the JsonNodeRequest tag and KickAss URLs under KickAss-URL, and rows are read by
 * binding them through the list's own adapter.
 */
package info.androidhive.materialdesign.activity;

import static info.androidhive.materialdesign.TestSupport.idle;
import static info.androidhive.materialdesign.TestSupport.logged;
import static info.androidhive.materialdesign.TestSupport.rowCount;
import static info.androidhive.materialdesign.TestSupport.rowTexts;
import static info.androidhive.materialdesign.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.volley.NoConnectionError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import info.androidhive.materialdesign.Constants;
import info.androidhive.materialdesign.R;
import info.androidhive.materialdesign.TestSupport;
import info.androidhive.materialdesign.utils.LocalPreferences;

@RunWith(RobolectricTestRunner.class)
public class BrowseActivityTest {

    @Before
    public void startSites() {
        // Runs before every test, and the exact row and request counts asserted below depend on
        // the data these stubs serve.
        stubs.StubSites.start();
    }

    private static ActivityController<BrowseActivity> open(String text) {
        Intent intent = new Intent().putExtra(Constants.INTENT_EXTRA_SEARCH_TEXT_KEY, text);
        // setup() takes the activity through create, start and resume, so the first search has
        // been sent by the time waitForRows starts running the looper.
        ActivityController<BrowseActivity> controller = Robolectric.buildActivity(BrowseActivity.class, intent).setup();
        waitForRows(controller.get());
        return controller;
    }

    private static RecyclerView list(BrowseActivity browse) {
        return browse.findViewById(R.id.recyclerView_browseActvity);
    }

    private static void waitForRows(BrowseActivity browse) {
        // Either condition ends the wait, so an empty result returns as soon as the message shows;
        // a search that never answers fails after waitFor's 30 seconds.
        waitFor(() -> rowCount(list(browse)) > 0
                || browse.findViewById(R.id.txt_empty_list_msg).getVisibility() == View.VISIBLE);
    }

    private static List<String> titles(BrowseActivity browse) {
        return rowTexts(list(browse), R.id.txt_movie_name);
    }

    /** The YTS requests sent so far. */
    private static List<String> ytsRequests() {
        // Counts only the lines that log a request URL; the same tag's raw-response lines are what
        // waitForYtsAnswers counts.
        return logged("JsonNodeRequest").stream().filter(message -> message.startsWith("Request URL: "))
                .collect(Collectors.toList());
    }

    /** Waits until the YTS server has answered this many requests. */
    private static void waitForYtsAnswers(int count) {
        waitFor(() -> logged("JsonNodeRequest").stream().filter(m -> m.startsWith("Raw network response")).count() >= count);
        // One more looper pass, so the activity has handled the last answer before the test checks
        // anything.
        idle();
    }

    /** Scrolls the list up a little, then down to its end, as a person would. */
    private static void scrollToEnd(BrowseActivity browse) {
        // Going up first makes the scroll down always move the list, even when it already sat at
        // the end, so every call reaches the list's scroll handling.
        list(browse).scrollBy(0, -500);
        list(browse).scrollBy(0, 100000);
    }

    private static void clickText(BrowseActivity browse, String text) {
        ArrayList<View> views = new ArrayList<>();
        browse.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches any view whose text contains this text, ignoring case, and the
        // first match is clicked; with no match, get(0) throws.
        views.get(0).performClick();
    }

    private static void openFilter(BrowseActivity browse) {
        browse.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));
        idle();
        assertEquals(View.VISIBLE, browse.findViewById(R.id.reveal_items).getVisibility());
    }

    private static void selectByText(Spinner spinner, String text) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(text)) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError(text);
    }

    /** A touch on the rating bar, over the star of this rating. */
    private static void touchRating(BrowseActivity browse, int rating) {
        View bar = browse.findViewById(R.id.ll_ratingBar);
        // The bar is treated as nine equal parts, and x falls in the middle of part number rating;
        // for rating 7 on a 900-pixel bar at x 0, x = 7.5 * 900 / 9 = 750.
        float x = bar.getX() + (rating + 0.5f) * bar.getWidth() / 9;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap; y 5 lies near the bar's top.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
    }

    @Test
    public void searchesForTheTextItOpensWithThenForWhatIsTyped() {
        BrowseActivity browse = open("the").get();
        assertEquals("the", ((EditText) browse.findViewById(R.id.editText_search)).getText().toString());
        assertEquals(6, rowCount(list(browse)));
        for (String title : titles(browse)) {
            assertTrue(title, title.toLowerCase().contains("the"));
        }

        EditText field = browse.findViewById(R.id.editText_search);
        field.setText("salt");
        // Calling onEditorAction with the search action stands in for the keyboard key; afterwards
        // the list holds only the one match, with none of the earlier rows.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> titles(browse).equals(Collections.singletonList("The Salt Road")));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageUntilAnEmptyOne() {
        BrowseActivity browse = open("").get();
        // The first page gives 20 rows and the second adds 10, which makes the 30 waited for
        // below.
        assertEquals(20, rowCount(list(browse)));

        scrollToEnd(browse);
        waitFor(() -> rowCount(list(browse)) == 30);

        // page 3 is empty: the rows stay, and no further page is asked for
        scrollToEnd(browse);
        // Waiting for the third answer makes sure the empty page has arrived before the last
        // scroll, which must then send no fourth request.
        waitForYtsAnswers(3);
        scrollToEnd(browse);
        idle();
        List<String> requests = ytsRequests();
        assertEquals(3, requests.size());
        // The page number sits inside the query, so it is matched together with the ampersands
        // around it.
        assertTrue(requests.get(2), requests.get(2).contains("&page=3&"));
        assertEquals(30, rowCount(list(browse)));
        assertEquals(View.VISIBLE, list(browse).getVisibility());
    }

    @Test
    public void aFailedNextPageIsAskedForAgain() throws Exception {
        BrowseActivity browse = open("").get();
        scrollToEnd(browse);
        // Fails the page-2 request in flight as a lost connection; the next scroll asks for page 2
        // again, which is the third request after page 1 and the failed one.
        TestSupport.failPendingRequests(new NoConnectionError());
        idle();
        scrollToEnd(browse);
        waitFor(() -> rowCount(list(browse)) == 30);
        assertTrue(ytsRequests().get(2), ytsRequests().get(2).contains("&page=2&"));
    }

    @Test
    public void pullToRefreshStartsAgainAndClearEmptiesTheField() {
        BrowseActivity browse = open("").get();
        scrollToEnd(browse);
        waitFor(() -> rowCount(list(browse)) == 30);

        // the rows go at once, and the list can still be scrolled while page 1 is on its way
        browse.onRefresh();
        list(browse).scrollBy(0, -500);
        waitFor(() -> rowCount(list(browse)) == 20);
        // The third request is the refresh, asking for page 1 again after pages 1 and 2.
        assertTrue(ytsRequests().get(2).contains("&page=1&"));

        browse.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear));
        assertEquals("", ((EditText) browse.findViewById(R.id.editText_search)).getText().toString());
        // Clearing the field leaves the 20 rows of the refreshed first page on screen.
        assertEquals(20, rowCount(list(browse)));
    }

    @Test
    public void ytsFiltersApplyQualityRatingGenreAndOrderAndOutlastATurn() {
        ActivityController<BrowseActivity> controller = open("");
        BrowseActivity browse = controller.get();
        openFilter(browse);
        // No source is saved in this test, and the activity shows the YTS filter items and hides
        // the KickAss ones.
        assertEquals(View.VISIBLE, browse.findViewById(R.id.yifi_search_items).getVisibility());
        assertEquals(View.GONE, browse.findViewById(R.id.kick_search_items).getVisibility());

        browse.findViewById(R.id.txt_quality_3d).performClick();
        assertTrue(browse.findViewById(R.id.txt_quality_3d).isSelected());
        assertFalse(browse.findViewById(R.id.txt_quality_all).isSelected());
        touchRating(browse, 7);
        assertTrue(browse.findViewById(R.id.rating_star_7).isSelected());
        assertFalse(browse.findViewById(R.id.rating_star_8).isSelected());
        selectByText(browse.findViewById(R.id.spinner_genre), "Sci-Fi");
        selectByText(browse.findViewById(R.id.spinner_order_by), "Alphabetical");
        clickText(browse, "Apply");

        // Rows are awaited along with the second request, because the list may be empty between
        // sending it and its answer.
        waitFor(() -> ytsRequests().size() == 2 && rowCount(list(browse)) > 0);
        // The whole query tail is compared: quality, minimum rating, the genre in lower case,
        // Alphabetical sent as sort_by=title with ascending order, and the page back at 1.
        assertTrue(ytsRequests().get(1), ytsRequests().get(1).endsWith(
                "query_term=&quality=3D&minimum_rating=7&genre=sci-fi&sort_by=title&page=1&order_by=asc"));
        assertEquals(Collections.singletonList("Iron Meridian"), titles(browse));
        idle();
        // Applying also closes the panel, which ends up INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, browse.findViewById(R.id.reveal_items).getVisibility());

        // after the screen turns, the spinners keep the choices and Apply sends them again
        BrowseActivity turned = controller.recreate().get();
        idle();
        assertEquals("Sci-Fi", ((Spinner) turned.findViewById(R.id.spinner_genre)).getSelectedItem());
        assertEquals("Alphabetical", ((Spinner) turned.findViewById(R.id.spinner_order_by)).getSelectedItem());
        openFilter(turned);
        clickText(turned, "Apply");
        waitFor(() -> ytsRequests().size() == 3);
        // Getting the same tail as before the turn shows that quality and rating survive too,
        // although only the spinners are checked directly.
        assertTrue(ytsRequests().get(2), ytsRequests().get(2).endsWith(
                "query_term=&quality=3D&minimum_rating=7&genre=sci-fi&sort_by=title&page=1&order_by=asc"));
    }

    @Test
    public void kickAssFiltersApplyCategorySeedsAndVerified() {
        // Saved before the activity opens, so its first search already uses the KickAss source and
        // gives 25 rows.
        new LocalPreferences(RuntimeEnvironment.getApplication()).saveSourceID(1);
        BrowseActivity browse = open("").get();
        assertEquals(25, rowCount(list(browse)));
        openFilter(browse);
        assertEquals(View.GONE, browse.findViewById(R.id.yifi_search_items).getVisibility());
        assertEquals(View.VISIBLE, browse.findViewById(R.id.kick_search_items).getVisibility());

        selectByText(browse.findViewById(R.id.spinner_cate), "movies");
        selectByText(browse.findViewById(R.id.spinner_min_seeds), "3000");
        ((CheckBox) browse.findViewById(R.id.checkBox)).setChecked(true);
        clickText(browse, "Apply");

        waitFor(() -> logged("KickAss-URL").size() == 2 && rowCount(list(browse)) > 0);
        // The filters travel in the path, joined with %20, with page 1 at the end.
        assertEquals("https://kickass.cd//usearch/%20category:movies%20seeds:3000%20%20verified:1/1/",
                logged("KickAss-URL").get(1));
        List<String> seeds = rowTexts(list(browse), R.id.txt_movie_rating);
        assertEquals(10, seeds.size());
        for (String seed : seeds) {
            // A seed cell reads 'Seeders: N'; every row of the filtered page must show at least
            // the chosen 3000.
            assertTrue(seed, Integer.parseInt(seed.replace("Seeders: ", "")) >= 3000);
        }

        // the next page is empty: the rows loaded so far stay on screen
        scrollToEnd(browse);
        // Waits for the third KickAss URL and for no dialog to be showing, so any dialog shown
        // during that load has closed before the rows are counted.
        waitFor(() -> logged("KickAss-URL").size() == 3
                && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertEquals(10, rowCount(list(browse)));
        assertEquals(View.VISIBLE, list(browse).getVisibility());
    }

    @Test
    public void aSearchWithNoResultShowsTheEmptyMessageOnBothSources() {
        // Each pass saves the source first and then opens a new activity.
        for (int source : Arrays.asList(0, 1)) {
            new LocalPreferences(RuntimeEnvironment.getApplication()).saveSourceID(source);
            BrowseActivity browse = open("nothing like this").get();
            assertEquals(View.VISIBLE, browse.findViewById(R.id.txt_empty_list_msg).getVisibility());
            assertEquals(View.INVISIBLE, list(browse).getVisibility());
        }
    }

    @Test
    public void turningTheScreenKeepsTheListPageAndFilters() {
        ActivityController<BrowseActivity> controller = open("");
        BrowseActivity browse = controller.get();
        openFilter(browse);
        browse.findViewById(R.id.txt_quality_1080p).performClick();
        clickText(browse, "Apply");
        waitFor(() -> ytsRequests().size() == 2 && rowCount(list(browse)) == 20);

        BrowseActivity turned = controller.recreate().get();
        idle();
        // The rows come back after the turn without a new request: the count of requests sent is
        // still two.
        assertEquals(20, rowCount(list(turned)));
        assertTrue(turned.findViewById(R.id.txt_quality_1080p).isSelected());
        assertEquals(2, ytsRequests().size());

        scrollToEnd(turned);
        // The stub's second 1080p page holds one row, which makes 21; the request must carry both
        // the kept quality and page 2.
        waitFor(() -> rowCount(list(turned)) == 21);
        assertTrue(ytsRequests().get(2), ytsRequests().get(2).contains("&quality=1080p&") && ytsRequests().get(2).contains("&page=2&"));
    }

    @Test
    public void backClosesTheFilterPanelFirst() {
        BrowseActivity browse = open("the").get();
        openFilter(browse);
        browse.onBackPressed();
        idle();
        assertEquals(View.INVISIBLE, browse.findViewById(R.id.reveal_items).getVisibility());
        // The first back press only closes the filter panel and leaves the activity running; the
        // second press finishes it.
        assertFalse(browse.isFinishing());

        browse.onBackPressed();
        assertTrue(browse.isFinishing());
    }
}
