/*
 * Opens the speed-boost screen and waits for exactly two buffs, the second named Lucky draw. It
 * taps that buff's button and waits for the expirebuff request to reach the backend. After a pause
 * and resume, that row's button must read the received text, so the list has to refresh on resume.
 */
package com.xiaomi.vip.ui.buff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.TestHost;
import com.xiaomi.vip.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Speed boost: the buffs are listed and one not yet received is received. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeBoostTest {

    @Test
    public void listsBuffsAndReceivesOne() throws Exception {
        BackendServer backend = TestHost.prepare();
        // The controller is kept so the test can pause and resume the same activity later.
        ActivityController<UpgradeBoostActivity> screen = Robolectric.buildActivity(UpgradeBoostActivity.class).setup();
        UpgradeBoostActivity boost = screen.get();
        ListView list = boost.findViewById(R.id.buff_list);
        assertTrue(TestHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 5000));
        // getView with no convertView builds a new row from the adapter's current data rather than
        // returning the row on screen; each check and the click use such a fresh view.
        TextView second = list.getAdapter().getView(1, null, list).findViewById(R.id.buff_name);
        assertEquals("Lucky draw", second.getText().toString());
        list.getAdapter().getView(1, null, list).findViewById(R.id.btn).performClick();
        assertTrue(TestHost.waitFor(() -> backend.requests().contains("/user/expirebuff"), 5000));
        // back on the screen, the refreshed list shows the buff received
        screen.pause().resume();
        // The expected text comes from the app's resources, so the check does not depend on the
        // locale's wording.
        String received = boost.getString(R.string.boost_received);
        assertTrue(TestHost.waitFor(() -> received.contentEquals(((TextView) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.btn)).getText()), 5000));
    }
}
