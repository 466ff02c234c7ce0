/*
 * Tests the detail screen by reaching it the way a user does. A BrowseActivity is built with
 * search text, its first result row is tapped, and the intent that tap started is used to build
 * DetailActivity. The tests then read the screen's text views and tap its IMDb, Share and Download
 * controls. They check the intents those taps start, the ad requests logged on return, and the
 * dialog shown when no app handles a magnet link. The stored source id picks which site's row is
 * opened, so one test saves id 1 before browsing.
 */
package info.androidhive.materialdesign.activity;

import static info.androidhive.materialdesign.TestSupport.logged;
import static info.androidhive.materialdesign.TestSupport.rowCount;
import static info.androidhive.materialdesign.TestSupport.shownAlert;
import static info.androidhive.materialdesign.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import info.androidhive.materialdesign.Constants;
import info.androidhive.materialdesign.R;
import info.androidhive.materialdesign.TestSupport;
import info.androidhive.materialdesign.utils.LocalPreferences;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    /**
     * Info hashes expected after "btih:" in the magnet links built for the 720p and 1080p choices.
     */
    private static final String HASH_720P = "FD32FC2D831A2391556E92890C17A25378D37864";
    private static final String HASH_1080P = "4290C63B8B2DD3026C93E0ABDBE51789FDD2C19D";

    @Before
    public void startSites() {
        // Runs before each test and ahead of any activity being built, since BrowseActivity sends
        // its search as soon as it is set up.
        stubs.StubSites.start();
    }

    /** Browses for the text, taps the first row and opens the detail screen it starts. */
    private static ActivityController<DetailActivity> openFirstFound(String text) {
        Intent search = new Intent().putExtra(Constants.INTENT_EXTRA_SEARCH_TEXT_KEY, text);
        // setup() drives the activity through create, start and resume, so the search has already
        // been sent when get() returns.
        BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class, search).setup().get();
        RecyclerView list = browse.findViewById(R.id.recyclerView_browseActvity);
        // Answers arrive asynchronously, so waitFor polls until at least one row is bound; without
        // it, findViewHolderForAdapterPosition(0) below could return null.
        waitFor(() -> rowCount(list) > 0);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Robolectric records the started intent instead of launching it. The intent is taken here
        // and used to build a new DetailActivity, so the detail screen gets exactly the extras
        // browse put in it.
        Intent detail = shadowOf(browse).getNextStartedActivity();
        return Robolectric.buildActivity(DetailActivity.class, detail).setup();
    }

    private static String text(DetailActivity detail, int id) {
        // The cast assumes the id names a TextView; a missing id throws a NullPointerException
        // instead of failing an assertion.
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    /** Opens the quality popup from a button of the screen and taps one quality in it. */
    private static void chooseQuality(DetailActivity detail, String button, int quality) {
        ArrayList<View> buttons = new ArrayList<>();
        // Buttons are found by their visible text, not by an id, so a changed label breaks this
        // lookup; the first match is clicked.
        detail.getWindow().getDecorView().findViewsWithText(buttons, button, View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        // Idles the main looper so the popup opened by the click is shown before it is looked up.
        TestSupport.idle();
        // The application shadow's latest PopupWindow is the one the click just opened.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(quality).performClick();
    }

    @Test
    public void showsTheYtsMovie() {
        DetailActivity detail = openFirstFound("glass harbor").get();
        assertEquals("The Glass Harbor", text(detail, R.id.txt_get_list));
        assertEquals("2014", text(detail, R.id.txt_year_value));
        assertEquals("7.2", text(detail, R.id.txt_rating_value));
        assertEquals("English", text(detail, R.id.txt_lang_value));
        assertEquals("PG-13", text(detail, R.id.txt_mpa_value));
        assertEquals("Drama, Mystery", text(detail, R.id.txt_genre_value));
        assertEquals("118 mins", text(detail, R.id.txt_runtime_value));
        // With the default source id 0 the row comes from YTS, whose qualities are joined with a
        // comma and a space.
        assertEquals("720p, 1080p", text(detail, R.id.txt_available_in_value));
        assertNotNull(detail.findViewById(R.id.adView));
    }

    @Test
    public void aKickAssRowOpensWithWhatItsPageGave() {
        // Source id 1 selects KickAss. It is saved before browsing so that both the search and the
        // detail screen read it.
        new LocalPreferences(RuntimeEnvironment.getApplication()).saveSourceID(1);
        DetailActivity detail = openFirstFound("glass harbor").get();
        assertEquals("The Glass Harbor 2014 1080p BluRay x264", text(detail, R.id.txt_get_list));
        // For this source the rating text has a leading space and the vote count, and the
        // qualities line stays empty.
        assertEquals(" 7.2 (44009 votes)", text(detail, R.id.txt_rating_value));
        assertEquals("Drama, Mystery", text(detail, R.id.txt_genre_value));
        assertEquals("", text(detail, R.id.txt_available_in_value));
    }

    @Test
    public void imdbOpensTheTitlePageOnce() {
        DetailActivity detail = openFirstFound("glass harbor").get();
        detail.findViewById(R.id.txt_imdb).performClick();
        Intent imdb = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, imdb.getAction());
        assertEquals("http://www.imdb.com/title/tt9900101/", imdb.getDataString());
        // A second poll returning null proves the click started exactly one activity.
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void shareSendsTheMagnetLinkOfTheQualityTapped() {
        DetailActivity detail = openFirstFound("glass harbor").get();
        // Taps Share, then the 1080p entry of the popup; the send intent that follows must carry
        // that quality's hash.
        chooseQuality(detail, "Share", R.id.txt_1080p_popup);
        Intent share = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("magnet:?xt=urn:btih:" + HASH_1080P + "&dn="));
        assertTrue(text, text.contains(" in 1080p."));
    }

    @Test
    public void downloadOpensTheMagnetLinkThenOneAdOnReturn() {
        ActivityController<DetailActivity> controller = openFirstFound("glass harbor");
        DetailActivity detail = controller.get();
        chooseQuality(detail, "Download", R.id.txt_720p_popup);
        Intent download = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertTrue(download.getDataString().startsWith("magnet:?xt=urn:btih:" + HASH_720P + "&dn="));

        // back from the magnet link's app: one interstitial is requested, and only once
        ShadowLog.clear();
        // Walks the activity back to the foreground, as on return from the app that opened the
        // magnet link. ShadowLog was cleared first, so only logs from this return are counted.
        controller.pause().stop().restart().start().resume();
        TestSupport.idle();
        // Only messages starting with "Starting" are compared, so other Ads log lines do not
        // matter; exactly one ad request must be logged.
        assertEquals(Collections.singletonList("Starting ad request."), logged("Ads").stream()
                .filter(message -> message.startsWith("Starting")).collect(Collectors.toList()));
        ShadowLog.clear();
        // A second pause and resume, with no download in between, must log nothing under the Ads
        // tag.
        controller.pause().resume();
        TestSupport.idle();
        assertTrue(logged("Ads").isEmpty());
    }

    @Test
    public void withNoAppForMagnetLinksTheDialogOffersAnInstall() {
        DetailActivity detail = openFirstFound("glass harbor").get();
        // With checkActivities(true), startActivity throws when no activity resolves the intent,
        // so the magnet link finds no handler and the screen shows its dialog instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        chooseQuality(detail, "Download", R.id.txt_720p_popup);
        android.support.v7.app.AlertDialog dialog = shownAlert(detail.getString(R.string.no_app_found_message));
        assertNotNull(dialog);

        // Turned off again before the negative button is clicked, so the store intent it starts is
        // recorded instead of throwing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        Intent store = shadowOf(detail).getNextStartedActivity();
        assertEquals("https://play.google.com/store/search?q=torrent", store.getDataString());
    }
}
