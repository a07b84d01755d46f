package com.xiaomi.vip.ui.indexpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IndexPageActivityTest {

    private IndexPageActivity mActivity;

    @Before
    public void setUp() throws Exception {
        TestHost.prepare();
    }

    private IndexPageActivity open() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<IndexPageActivity> c = Robolectric.buildActivity(IndexPageActivity.class, launch);
        mActivity = c.setup().get();
        return mActivity;
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsHeaderMessagesAndMenusFromBackend() {
        open();
        final ListView list = (ListView) mActivity.findViewById(R.id.message_list);
        assertTrue(TestHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2
                && text(R.id.level_value).length() > 0, 10000));
        System.out.println("[index] name=" + text(R.id.user_name) + " level=" + text(R.id.level_value)
                + " exp=" + text(R.id.exp_info));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.index_page_content).getVisibility());
    }
}
