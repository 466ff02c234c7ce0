/*
 * Tests how request failures reach the user and the listener. It covers the internet-error dialog
 * shown with no active network and its Retry button, the site-down popups for YTS and KickAss
 * failures, and the "Server Problem" alert of APIRequestsManager. Requests are either driven
 * through a real BrowseActivity or made directly on a request manager with a RecordingListener,
 * whose error and response fields the tests read. Errors are injected by calling deliverError on a
 * built request, or by asking the KickAss site for a page it refuses.
 */
package info.androidhive.materialdesign.networkUtils;

import static info.androidhive.materialdesign.TestSupport.idle;
import static info.androidhive.materialdesign.TestSupport.rowCount;
import static info.androidhive.materialdesign.TestSupport.shownAlert;
import static info.androidhive.materialdesign.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.ServerError;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import info.androidhive.materialdesign.Constants;
import info.androidhive.materialdesign.R;
import info.androidhive.materialdesign.activity.BrowseActivity;
import info.androidhive.materialdesign.serverUtils.APIRequestsManager;
import info.androidhive.materialdesign.utils.LocalPreferences;

@RunWith(RobolectricTestRunner.class)
public class ErrorsTest {

    /**
     * Exact popup messages; shownAlert matches on the full text, so any change in wording breaks
     * these lookups.
     */
    private static final String YTS_DOWN = "YTS is down at the moment, please try any other source.";
    private static final String KICKASS_DOWN = "KickAss is down at the moment, please try any other source.";

    @Before
    public void startSites() {
        stubs.StubSites.start();
    }

    @Test
    public void withNoNetworkTheInternetErrorShowsAndRetrySendsAgain() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The same flow runs for source id 0 (YTS) and id 1 (KickAss), each time starting with no
        // active network.
        for (int source : Arrays.asList(0, 1)) {
            new LocalPreferences(app).saveSourceID(source);
            // With a null active network, the screen's request shows the "Internet Error" dialog
            // instead of rows.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            Intent intent = new Intent().putExtra(Constants.INTENT_EXTRA_SEARCH_TEXT_KEY, "harbor");
            BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class, intent).setup().get();
            AlertDialog internetError = shownAlert("Internet Error");
            assertNotNull(internetError);
            assertEquals("Retry", internetError.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            assertEquals("Cancel", internetError.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

            // The network is restored before Retry is clicked, so the repeated request goes out
            // and rows arrive.
            shadowOf(connectivity).setActiveNetworkInfo(network);
            internetError.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            RecyclerView list = browse.findViewById(R.id.recyclerView_browseActvity);
            waitFor(() -> rowCount(list) > 0);
        }
    }

    @Test
    public void ytsServerAndParseErrorsShowItsPopupAndEveryErrorGoesToTheScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecordingListener listener = new RecordingListener();
        JsonNodeRequest request = new YTSAPIRequestManager(activity, listener).homeMoviesRequest("latest", 1);

        // deliverError is called directly, without a queue. The YTS manager both shows its popup
        // and passes the same error object to the listener.
        request.deliverError(new ServerError());
        AlertDialog popup = shownAlert(YTS_DOWN);
        assertNotNull(popup);
        assertTrue(listener.error instanceof ServerError);
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After the positive button is clicked the popup is gone, so the next check sees a new
        // popup and not this one.
        assertNull(shownAlert(YTS_DOWN));

        // The body "<html>" fails parsing: parseNetworkResponse returns a Response whose error is
        // a ParseError, which is then delivered like any other error.
        request.deliverError(request.parseNetworkResponse(new NetworkResponse("<html>".getBytes())).error);
        assertNotNull(shownAlert(YTS_DOWN));
        assertTrue(listener.error instanceof ParseError);

        String refused = "{\"status\":\"error\",\"status_message\":\"Invalid page\"}";
        // A JSON answer with status "error" becomes an error whose message is its status_message,
        // here "Invalid page".
        request.deliverError(request.parseNetworkResponse(new NetworkResponse(refused.getBytes())).error);
        assertEquals("Invalid page", listener.error.getMessage());
    }

    @Test
    public void kickAssServerErrorsShowItsPopupExceptInABrowseSearch() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecordingListener listener = new RecordingListener();
        KickAssWebsiteRequestManager manager = new KickAssWebsiteRequestManager(activity, listener);

        // The path is appended to BASE_URL. The site refuses it, and the manager raises its popup
        // and reports a ServerError to the listener.
        manager.getAllListsFromURL(KickAssWebsiteRequestManager.BASE_URL + "no-such-page/");
        waitFor(() -> shownAlert(KICKASS_DOWN) != null);
        assertTrue(listener.error instanceof ServerError);

        // after a browse search no popup shows: the screen hears of a page the site refuses
        listener.error = null;
        // A browse search is made first; after it, the same refused page must still reach the
        // listener as a ServerError, so the wait is on the listener instead of a popup.
        manager.browseMoviesRequest("nothing like this", "movies", 0, "all", "", 1);
        manager.getAllListsFromURL(KickAssWebsiteRequestManager.BASE_URL + "no-such-page/");
        waitFor(() -> listener.error != null);
        assertTrue(listener.error instanceof ServerError);
    }

    @Test
    public void aKickAssPageWhoseRatingHasNoVotesStillCompletesTheList() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecordingListener listener = new RecordingListener();
        // Searches for a page whose rating carries no vote count; the listener must still receive
        // the whole list as a String holding the title and the language.
        new KickAssWebsiteRequestManager(activity, listener).browseMoviesRequest("ferryman", "movies", 0, "all", "", 1);
        waitFor(() -> listener.response != null);
        String list = (String) listener.response;
        assertTrue(list, list.contains("The Winter Ferryman 2017 720p WEBRip x264") && list.contains("Norwegian"));
    }

    @Test
    public void aFailedServerRequestHidesItsProgressAndTellsTheListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecordingListener listener = new RecordingListener();
        APIRequestsManager manager = new APIRequestsManager(activity, listener);
        info.androidhive.materialdesign.serverUtils.JsonNodeRequest request = manager.homeMoviesRequest("latest", 1);
        // addToRequestQueue shows a progress dialog, which is then the latest dialog ShadowDialog
        // has recorded.
        manager.addToRequestQueue(request);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // A ServerError must close that progress dialog, show "Server Problem" and reach the
        // listener.
        request.deliverError(new ServerError());
        assertNotNull(shownAlert("Server Problem"));
        assertFalse(progress.isShowing());
        assertTrue(listener.error instanceof ServerError);
    }
}
