// Stand-in for a device: the start command's host. It starts the stand-in sites and, under
// Robolectric, the app (YTSApplication, then MainActivity), lets the first page load and prints
// what the main screen lists. Run it with: mvn -q test -Dtest=AppHost
package stubs;

import static info.androidhive.materialdesign.TestSupport.rowCount;
import static info.androidhive.materialdesign.TestSupport.rowText;
import static info.androidhive.materialdesign.TestSupport.tabList;
import static info.androidhive.materialdesign.TestSupport.waitForBothTabs;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import info.androidhive.materialdesign.R;
import info.androidhive.materialdesign.activity.MainActivity;
import info.androidhive.materialdesign.fragments.LatestMoviesFragment;
import info.androidhive.materialdesign.fragments.PopularMoviesFragment;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() {
        StubSites.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = main.findViewById(R.id.tabs);
        List<Class<? extends Fragment>> tabFragments = Arrays.asList(LatestMoviesFragment.class, PopularMoviesFragment.class);
        waitForBothTabs(main);
        for (int tab = 0; tab < tabFragments.size(); tab++) {
            System.out.println("== " + tabs.getTabAt(tab).getText());
            RecyclerView list = tabList(main, tabFragments.get(tab));
            for (int row = 0; row < rowCount(list); row++) {
                System.out.println(rowText(list, row, R.id.txt_movie_name) + " | "
                        + rowText(list, row, R.id.txt_movie_line2).replace('\n', ' '));
            }
        }
    }
}
