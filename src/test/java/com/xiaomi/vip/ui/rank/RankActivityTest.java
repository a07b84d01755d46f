/*
 * Covers the leaderboard screen. It loads the weekly tab, switches to the overall tab and loads a
 * second page by flinging past the last row. It also opens my weekly history from the bottom bar
 * and the rules from the weekly header. listOf finds a tab's list through the pager fragment tag
 * and waits until it has rows. Each screen reached is built from the intent the previous click
 * started.
 */
package com.xiaomi.vip.ui.rank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.TestHost;
import com.xiaomi.vip.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The leaderboards: weekly and overall tabs, the next page, my weekly history and the rules. */
@RunWith(RobolectricTestRunner.class)
public class RankActivityTest {

    /**
     * Waits up to 10 s for the tab's list to have at least one row and returns it; the tab index
     * is the pager position used in the fragment tag.
     */
    private static ListView listOf(Activity activity, int tab) {
        ListView[] list = new ListView[1];
        assertTrue(TestHost.waitFor(() -> {
            Fragment f = activity.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
            list[0] = f == null || f.getView() == null ? null : f.getView().findViewById(R.id.list);
            return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getCount() > 0;
        }, 10000));
        return list[0];
    }

    @Test
    public void tabsAndNextPage() throws Exception {
        BackendServer backend = TestHost.prepare();
        RankActivity rank = Robolectric.buildActivity(RankActivity.class, new Intent("com.xiaomi.vip.action.VIP_RANK")).setup().get();
        listOf(rank, RankActivity.TAB_WEEKLY);
        assertTrue(backend.requests().contains("/weeklyrank/list"));

        ((ViewGroup) rank.getActionBar().getCustomView().findViewById(R.id.tabs)).getChildAt(1).performClick();
        ListView overall = listOf(rank, RankActivity.TAB_GLOBAL);
        // The first overall page holds exactly 100 rows.
        assertEquals(100, overall.getAdapter().getCount());
        // Selecting row 99 puts the last row on screen. After a short pause the fling asks for the
        // next page, which brings the count from 100 to 106.
        overall.setSelection(99);
        TestHost.waitFor(() -> false, 200);
        overall.fling(2000);
        assertTrue(TestHost.waitFor(() -> overall.getAdapter().getCount() == 106, 10000));
    }

    @Test
    public void weeklyHistoryAndRules() throws Exception {
        TestHost.prepare();
        RankActivity rank = Robolectric.buildActivity(RankActivity.class).setup().get();
        ListView weekly = listOf(rank, RankActivity.TAB_WEEKLY);
        ((ViewGroup) weekly.getParent().getParent()).findViewById(R.id.bottom_bar).performClick();
        Intent history = shadowOf(rank).getNextStartedActivity();
        WeeklyRankActivity weeklyRank = Robolectric.buildActivity(WeeklyRankActivity.class, history).setup().get();
        ListView historyList = weeklyRank.findViewById(R.id.rank_history_list);
        // History rows load in the history activity itself, so it gets its own wait.
        assertTrue(TestHost.waitFor(() -> historyList.getAdapter() != null && historyList.getAdapter().getCount() > 0, 10000));

        // The header arrives later than the rows, so the test waits for it. Position 0 is then the
        // header, and clicking it opens the rules.
        assertTrue(TestHost.waitFor(() -> weekly.getHeaderViewsCount() > 0, 10000));
        weekly.performItemClick(null, 0, 0);
        Intent rules = shadowOf(rank).getNextStartedActivity();
        RankAwardsDirectionsActivity directions = Robolectric.buildActivity(RankAwardsDirectionsActivity.class, rules).setup().get();
        TextView text = directions.findViewById(R.id.directions);
        // Only a phrase is checked, as the rules text loads after the screen opens.
        assertTrue(TestHost.waitFor(() -> text.getText().toString().contains("top three"), 10000));
    }
}
