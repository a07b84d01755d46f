/*
 * Checks that tapping a row of the overall leaderboard opens the detail screen of that row's user.
 * The leaderboard starts on its overall tab through the "Tab" extra, and the test waits for the
 * list inside the pager fragment to fill. The detail activity is then built from the intent the
 * click started. It must show the row's user name at once and, once its data arrives, an
 * experience text that begins with the row's score.
 */
package com.xiaomi.vip.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.TestHost;
import com.xiaomi.vip.protocol.RankInfoElement;
import com.xiaomi.vip.ui.rank.RankActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Another user's detail, opened from a row of the overall leaderboard and filled from RANK_DETAIL. */
@RunWith(RobolectricTestRunner.class)
public class UserDetailTest {

    @Test
    public void rankRowOpensAnotherUsersDetail() throws Exception {
        TestHost.prepare();
        RankActivity rank = Robolectric.buildActivity(RankActivity.class,
                new Intent("com.xiaomi.vip.action.VIP_RANK").putExtra("Tab", "Overall")).setup().get();
        // Pager fragment adapters tag each page "android:switcher:<pager id>:<position>", so this
        // tag finds the overall tab's fragment.
        String tag = "android:switcher:" + R.id.pager + ":" + RankActivity.TAB_GLOBAL;
        ListView[] list = new ListView[1];
        // The one-element array lets the lambda hand the list it found back out of the wait.
        assertTrue(TestHost.waitFor(() -> {
            Fragment f = rank.getFragmentManager().findFragmentByTag(tag);
            list[0] = f == null || f.getView() == null ? null : f.getView().findViewById(R.id.list);
            return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getCount() > 1;
        }, 5000));
        // Skips the header rows and takes the second row after them, so with one header this is
        // position 2. The item is read and clicked at that same position, so the expected user is
        // the one the click opens.
        int row = list[0].getHeaderViewsCount() + 1;
        RankInfoElement other = (RankInfoElement) list[0].getAdapter().getItem(row);
        list[0].performItemClick(null, row, 0);

        Intent intent = shadowOf(rank).getNextStartedActivity();
        UserDetailActivity detail = Robolectric.buildActivity(UserDetailActivity.class, intent).setup().get();
        assertTrue(other.userName.contentEquals(((TextView) detail.findViewById(R.id.name)).getText()));
        TextView experience = detail.findViewById(R.id.experience);
        // Only the score prefix followed by a space is checked, because the rest of the text is
        // not fixed here.
        assertTrue(TestHost.waitFor(() -> experience.getText().toString().startsWith(other.userScore + " "), 5000));
    }
}
