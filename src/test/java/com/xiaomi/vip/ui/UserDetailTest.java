package com.xiaomi.vip.ui;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.TestHost;
import com.xiaomi.vip.protocol.RankInfoElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Another user's detail, opened with the rank row's element, filled from RANK_DETAIL. */
@RunWith(RobolectricTestRunner.class)
public class UserDetailTest {

    @Test
    public void showsAnotherUsersDetail() throws Exception {
        TestHost.prepare();
        RankInfoElement row = new RankInfoElement();
        row.userId = 10000002;
        row.userName = "Bob";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserDetailActivity.class).putExtra("RankInfo", row);
        UserDetailActivity detail = Robolectric.buildActivity(UserDetailActivity.class, intent).setup().get();
        TextView experience = detail.findViewById(R.id.experience);
        assertTrue("Bob".contentEquals(((TextView) detail.findViewById(R.id.name)).getText()));
        assertTrue(TestHost.waitFor(() -> experience.getText().toString().startsWith("600"), 5000));
    }
}
