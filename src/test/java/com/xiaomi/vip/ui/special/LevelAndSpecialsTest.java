/*
 * Opens the level list through its public action and checks that the manifest resolves that action
 * to this activity. It then clicks the first privilege and builds the detail screen from the
 * intent that click recorded. On the detail screen it waits for the privilege's name and takes the
 * award. The test passes once the backend sees the award request.
 */
package com.xiaomi.vip.ui.special;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.TestHost;
import com.xiaomi.vip.backend.BackendServer;
import com.xiaomi.vip.ui.widget.TitleDescriptionView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The privileges of the user's level, one privilege's detail, and taking it. */
@RunWith(RobolectricTestRunner.class)
public class LevelAndSpecialsTest {

    @Test
    public void levelPrivilegeDetailTakesPackage() throws Exception {
        BackendServer backend = TestHost.prepare();
        Intent action = new Intent("com.xiaomi.vip.action.VIP_LEVEL_LIST");
        // Resolving the action first shows that the manifest maps it to this activity, and not
        // merely that the class can be built.
        assertEquals(LevelAndSpecialsActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(action, 0).activityInfo.name);
        LevelAndSpecialsActivity levels = Robolectric.buildActivity(LevelAndSpecialsActivity.class, action).setup().get();
        ListView list = levels.findViewById(R.id.specials_list);
        assertTrue(TestHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 5000));
        // getView with a null convert view inflates a new row for position 0, and the adapter's
        // click listener on it opens the detail.
        list.getAdapter().getView(0, null, list).performClick();

        // Robolectric records a started intent instead of launching it, so the test builds the
        // detail screen from that recorded intent itself.
        Intent next = shadowOf(levels).getNextStartedActivity();
        SpecialsDetailActivity detail = Robolectric.buildActivity(SpecialsDetailActivity.class, next).setup().get();
        TextView name = detail.findViewById(R.id.name);
        assertTrue(TestHost.waitFor(() -> "Priority service".contentEquals(name.getText()), 5000));
        ((TitleDescriptionView) detail.findViewById(R.id.awards)).getTakeAwardView().performClick();
        assertTrue(TestHost.waitFor(() -> backend.requests().contains("/user/awardtask"), 5000));
    }
}
