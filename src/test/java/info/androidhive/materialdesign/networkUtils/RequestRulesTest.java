/*
 * Tests request-building rules without any screen. It covers how a stored source id maps to a
 * SourceType, the YTS browse URL and its sort order, the KickAss search path, the location check
 * shared by three managers, and the delivery of a shortened URL. URLs are read from the request's
 * getUrl(), or for KickAss from the last message logged under the KickAss-URL tag. Only the
 * KickAss test starts StubSites, and it is the only one here that waits for a site to answer.
 */
package info.androidhive.materialdesign.networkUtils;

import static info.androidhive.materialdesign.TestSupport.logged;
import static info.androidhive.materialdesign.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

import com.android.volley.ExecutorDelivery;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.codehaus.jackson.JsonNode;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import info.androidhive.materialdesign.serverUtils.APIRequestsManager;
import info.androidhive.materialdesign.utils.LocalPreferences;

@RunWith(RobolectricTestRunner.class)
public class RequestRulesTest {

    @Test
    public void theStoredSourceIdMapsToItsSource() {
        assertEquals(RequestManager.SourceType.YTS_SOURCES, RequestManager.getSourceType(0));
        assertEquals(RequestManager.SourceType.KICK_ASS_TORRENT_SOURCES, RequestManager.getSourceType(1));
        // Any id other than 0 or 1, such as 2, maps to RES_NOT_AVAILIBLE.
        assertEquals(RequestManager.SourceType.RES_NOT_AVAILIBLE, RequestManager.getSourceType(2));

        Context app = RuntimeEnvironment.getApplication();
        // With nothing saved yet, the context overload gives YTS, the same result as id 0.
        assertEquals(RequestManager.SourceType.YTS_SOURCES, RequestManager.getSourceType(app));
        new LocalPreferences(app).saveSourceID(1);
        assertEquals(RequestManager.SourceType.KICK_ASS_TORRENT_SOURCES, RequestManager.getSourceType(app));
    }

    @Test
    public void ytsBrowseSortsAscendingOnlyByTitleAndOldest() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        YTSAPIRequestManager manager = new YTSAPIRequestManager(activity, new RecordingListener());
        // Each pair is a sort_by value and the order_by expected with it: "title" and "oldest" go
        // ascending, and the others go descending.
        String[][] cases = {{"title", "asc"}, {"oldest", "asc"}, {"latest", "desc"}, {"rating", "desc"}};
        for (String[] sortAndOrder : cases) {
            String url = manager.browseMoviesRequest("iron man", "3D", 7, "sci-fi", sortAndOrder[0], 2).getUrl();
            // The query text is form-encoded ("iron man" becomes "iron+man"), and order_by comes
            // last, after page.
            assertEquals("https://yts.ag/api/v2/list_movies.json?query_term=iron+man&quality=3D&minimum_rating=7"
                    + "&genre=sci-fi&sort_by=" + sortAndOrder[0] + "&page=2&order_by=" + sortAndOrder[1], url);
        }
    }

    @Test
    public void kickAssSearchPathCarriesTextCategoryAndOnlyTheFiltersChosen() {
        stubs.StubSites.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecordingListener listener = new RecordingListener();
        KickAssWebsiteRequestManager manager = new KickAssWebsiteRequestManager(activity, listener);
        // Each case holds text, category, verified flag, seeds filter, page and the expected path
        // tail. Spaces become %20, verified:1 appears only for flag 1, and seeds:N appears only
        // when the filter is not "all". The third case shows that empty text still leaves a
        // leading %20.
        String[][] cases = {
                {"glass harbor", "movies", "0", "all", "2", "glass%20harbor%20category:movies/2/"},
                {"harbor", "tv", "1", "all", "1", "harbor%20category:tv%20verified:1/1/"},
                {"", "movies", "0", "4000", "1", "%20category:movies%20seeds:4000%20/1/"}};
        for (String[] c : cases) {
            // Reset so that waitFor sees this search's answer and not the previous one's.
            listener.response = null;
            manager.browseMoviesRequest(c[0], c[1], Integer.parseInt(c[2]), c[3], "", Integer.parseInt(c[4]));
            waitFor(() -> listener.response != null);
            // The last line logged under KickAss-URL is the URL this search requested.
            String url = logged("KickAss-URL").get(logged("KickAss-URL").size() - 1);
            assertEquals(KickAssWebsiteRequestManager.BASE_URL + "/usearch/" + c[5], url);
        }
        // the last search: movies with at least 4000 seeds, as the site answered
        assertTrue((String) listener.response, ((String) listener.response).contains("\"seed\":\"Seeders: 4960\""));
    }

    @Test
    public void locationServicesAreReadFromTheDevice() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only the GPS provider is enabled, and that is enough for all three managers to report
        // location services as on.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(new YTSAPIRequestManager(activity, new RecordingListener()).checkLocationServices());
        assertTrue(new EXTWebsiteRequestManager(activity, new RecordingListener()).checkLocationServices());
        assertTrue(new APIRequestsManager(activity, new RecordingListener()).checkLocationServices());
    }

    @Test
    public void aShortenedUrlReachesTheListenerAsATree() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecordingListener listener = new RecordingListener();
        EXTWebsiteRequestManager ext = new EXTWebsiteRequestManager(activity, listener);
        JsonObjectRequest request = ext.shortenUrl("https://yts.ag/movie/1");
        ext.addToRequestQueue(request);
        // ExecutorDelivery with Runnable::run posts the success at once on this thread, as if the
        // network had answered; the manager hands the JSONObject to the listener as a Jackson
        // JsonNode.
        new ExecutorDelivery(Runnable::run).postResponse(request, Response.success(new JSONObject("{\"id\":\"https://goo.gl/a\"}"), null));
        assertEquals("https://goo.gl/a", ((JsonNode) listener.response).get("id").getTextValue());

        // The same listener is reused, so its response is overwritten by the second delivery.
        APIRequestsManager api = new APIRequestsManager(activity, listener);
        request = api.shortenUrl("https://yts.ag/movie/2");
        api.addToRequestQueue(request);
        new ExecutorDelivery(Runnable::run).postResponse(request, Response.success(new JSONObject("{\"id\":\"https://goo.gl/b\"}"), null));
        assertEquals("https://goo.gl/b", ((JsonNode) listener.response).get("id").getTextValue());
    }
}
