package info.androidhive.materialdesign;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import info.androidhive.materialdesign.activity.MainActivity;
import info.androidhive.materialdesign.fragments.LatestMoviesFragment;
import info.androidhive.materialdesign.fragments.PopularMoviesFragment;
import info.androidhive.materialdesign.networkUtils.JsonNodeRequest;
import info.androidhive.materialdesign.networkUtils.VolleySingleton;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * What the tests share: the main looper run until the network's answers are in, the rows a list
 * shows, the dialogs on screen and the URLs the app asked for.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper until the condition holds; fails after 30 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper, animations included. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The list of one of the main screen's tabs. */
    public static RecyclerView tabList(MainActivity main, Class<? extends Fragment> tab) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment) && fragment.getView() != null) {
                return fragment.getView().findViewById(R.id.movie_recycleView);
            }
        }
        return null;
    }

    /** Runs the main looper until both of the main screen's tabs list rows. */
    public static void waitForBothTabs(MainActivity main) {
        waitFor(() -> rowCount(tabList(main, LatestMoviesFragment.class)) > 0
                && rowCount(tabList(main, PopularMoviesFragment.class)) > 0);
    }

    /** Fails the YTS requests still waiting for their answer, each with this error. */
    public static void failPendingRequests(VolleyError error) throws ReflectiveOperationException {
        Field queue = VolleySingleton.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        List<Request<?>> pending = new ArrayList<>();
        ((RequestQueue) queue.get(YTSApplication.instance)).cancelAll(
                request -> request instanceof JsonNodeRequest && pending.add(request));
        for (Request<?> request : pending) {
            request.deliverError(error);
        }
    }

    public static int rowCount(RecyclerView list) {
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** The text of one view of a row, as the list's adapter binds it. */
    @SuppressWarnings("unchecked")
    public static String rowText(RecyclerView list, int position, int viewId) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(viewId)).getText().toString();
    }

    public static List<String> rowTexts(RecyclerView list, int viewId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rowCount(list); i++) {
            texts.add(rowText(list, i, viewId));
        }
        return texts;
    }

    /** The alert dialog on screen with this message, or null. */
    public static AlertDialog shownAlert(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                TextView text = dialog.findViewById(android.R.id.message);
                if (text != null && message.equals(text.getText().toString())) {
                    return (AlertDialog) dialog;
                }
            }
        }
        return null;
    }

    /** The messages logged under a tag, such as the URLs the managers ask for. */
    public static List<String> logged(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
