/*
 * Checks that three home-page menu items start the right screens. The page is opened from the
 * launcher intent and the grid is expanded once its items load. Each item is then tapped by title,
 * and the started intent is resolved through the package manager. The resolved activity class must
 * be the expected screen's class, so the check also passes for implicit intents.
 */
package com.xiaomi.vip.ui.indexpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.GridView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.TestHost;
import com.xiaomi.vip.protocol.MenuItemInfo;
import com.xiaomi.vip.ui.rank.RankActivity;
import com.xiaomi.vip.ui.setting.SettingsActivity;
import com.xiaomi.vip.ui.trafficmall.TrafficMallActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home page's menu opens the leaderboards, the traffic mall and the settings. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    /**
     * Clicks every item with a matching title, not only the first. With no match nothing is
     * clicked, and the next started intent is then null.
     */
    private static void tap(GridView menu, String title) {
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItemInfo) menu.getAdapter().getItem(i)).title)) {
                // The position is passed as both position and id, matching the adapter's item
                // order.
                menu.performItemClick(null, i, 0);
            }
        }
    }

    @Test
    public void menuOpensRankMallAndSettings() throws Exception {
        TestHost.prepare();
        Application app = RuntimeEnvironment.getApplication();
        IndexPageActivity home = Robolectric.buildActivity(IndexPageActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        GridView menu = home.findViewById(R.id.menu_grid);
        assertTrue(TestHost.waitFor(() -> menu.getAdapter() != null && menu.getAdapter().getCount() > 0, 10000));
        // The grid is expanded before the taps, as the home-page tests do before clicking a menu
        // item.
        home.findViewById(R.id.expand_collapse).performClick();
        String[][] expected = {{"Leaderboards", RankActivity.class.getName()},
                {"Traffic mall", TrafficMallActivity.class.getName()}, {"Settings", SettingsActivity.class.getName()}};
        for (String[] item : expected) {
            tap(menu, item[0]);
            Intent next = shadowOf(home).getNextStartedActivity();
            // Resolving the intent gives the activity that would handle it, whether the intent
            // names a class or only an action.
            assertEquals(item[1], app.getPackageManager().resolveActivity(next, 0).activityInfo.name);
        }
    }
}
