/*
 * Drives the badge screens against the backend replacement. openFirstBadge opens the wall, waits
 * for its list, checks the badge in row 1, clicks it, and returns the intent the wall started.
 * redeemShown opens a separate detail by badge id 301 and waits until the first award row's redeem
 * view shows a given label. The test builds a detail from the clicked intent and takes the
 * package. It confirms the award in VipModel and sees the package marked redeemed on a freshly
 * read detail. It then clicks a view from before the take and expects the refusal toast.
 */
package com.xiaomi.vip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.TestHost;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.protocol.AwardInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The badge wall, a badge's detail and taking its awarded package. */
@RunWith(RobolectricTestRunner.class)
public class AchievementScreensTest {

    @Before
    public void setUp() throws Exception {
        TestHost.prepare();
    }

    /** Opens the wall, clicks the first owned badge and answers the detail's intent. */
    private Intent openFirstBadge() {
        AchievementActivity wall = Robolectric.buildActivity(AchievementActivity.class).setup().get();
        ListView list = wall.findViewById(R.id.listview);
        assertTrue(TestHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1, 5000));
        // The wait for more than one row guarantees position 1 exists; its first child is the
        // badge that is checked and clicked.
        ViewGroup row = (ViewGroup) list.getAdapter().getView(1, null, list);
        assertEquals("Early bird", ((TextView) row.getChildAt(0).findViewById(R.id.name)).getText().toString());
        row.getChildAt(0).performClick();
        // The intent the click started becomes the launch intent of the detail built in the test.
        return shadowOf(wall).getNextStartedActivity();
    }

    /** The package's redeem label on a detail opened by badge id (as a push does) and read from the backend. */
    private static TextView redeemShown(int label) {
        Intent byId = new Intent("com.xiaomi.vip.action.VIP_ACHIEVEMENT_DETAIL").putExtra("badgeId", "301");
        AchievementDetailActivity detail = Robolectric.buildActivity(AchievementDetailActivity.class, byId).setup().get();
        ListView awards = detail.findViewById(R.id.awards_list);
        String text = detail.getString(label);
        // The one-element array lets the lambda hand back the redeem view from the last successful
        // check.
        TextView[] redeem = new TextView[1];
        assertTrue(TestHost.waitFor(() -> awards.getAdapter() != null && awards.getAdapter().getCount() > 0 && text.contentEquals(
                (redeem[0] = awards.getAdapter().getView(0, null, awards).findViewById(R.id.redeem)).getText()), 5000));
        return redeem[0];
    }

    @Test
    public void badgeDetailTakesAwardedPackage() {
        AchievementDetailActivity detail = Robolectric.buildActivity(AchievementDetailActivity.class, openFirstBadge()).setup().get();
        assertEquals("Early bird", ((TextView) detail.findViewById(R.id.achievement_name)).getText().toString());
        // Kept from before the take; this view still shows the redeem label and is clicked at the
        // end.
        TextView stale = redeemShown(R.string.redeem);
        // A new detail is opened for the click, so the kept view stays in its state from before
        // the take.
        redeemShown(R.string.redeem).performClick();
        assertTrue(TestHost.waitFor(() -> hasAward("Reader frame"), 5000));
        // read again from the backend, the taken package stays redeemed
        redeemShown(R.string.awarded_package_was_redeemed);

        // a detail shown before the take still offers it: the backend refuses
        stale.performClick();
        String refused = RuntimeEnvironment.getApplication().getString(R.string.take_awarded_package_failed);
        assertTrue(TestHost.waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    private static boolean hasAward(String name) {
        List<AwardInfo> awards = VipModel.getAwards();
        // A null award list counts as no match.
        for (int i = 0; awards != null && i < awards.size(); i++) {
            if (name.equals(awards.get(i).name)) {
                return true;
            }
        }
        return false;
    }
}
