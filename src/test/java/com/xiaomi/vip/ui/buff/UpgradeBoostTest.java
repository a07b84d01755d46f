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

/** Speed boost: the buffs are listed and one not yet received is expired on the backend. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeBoostTest {

    @Test
    public void listsBuffsAndExpiresOne() throws Exception {
        BackendServer backend = TestHost.prepare();
        UpgradeBoostActivity boost = Robolectric.buildActivity(UpgradeBoostActivity.class).setup().get();
        ListView list = boost.findViewById(R.id.buff_list);
        assertTrue(TestHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 5000));
        TextView second = list.getAdapter().getView(1, null, list).findViewById(R.id.buff_name);
        assertEquals("Lucky draw", second.getText().toString());
        list.getAdapter().getView(1, null, list).findViewById(R.id.btn).performClick();
        assertTrue(TestHost.waitFor(() -> backend.requests().contains("/user/expirebuff"), 5000));
    }
}
