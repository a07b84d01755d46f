package com.xiaomi.vip.ui.targetlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.TestHost;
import com.xiaomi.vip.backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The task screens from the start: tabs, begin, award, give up, a group's tasks, a target's detail. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class TaskScreensTest {
    private BackendServer mBackend;

    @Before
    public void setUp() throws Exception {
        mBackend = TestHost.prepare();
    }

    /** The view showing {@code text} under {@code root}, or null. */
    static TextView find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static TextView waitText(Activity act, String text) {
        TestHost.waitFor(() -> find(act.getWindow().getDecorView(), text) != null, 10000);
        return find(act.getWindow().getDecorView(), text);
    }

    @Test
    public void tabsShowSeedData() {
        Intent intent = new Intent("com.xiaomi.vip.action.VIP_TASK_LIST");
        assertEquals(TargetListActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name);
        ActivityController<TargetListActivity> controller = Robolectric.buildActivity(TargetListActivity.class, intent).setup();
        TargetListActivity act = controller.get();
        assertNotNull(waitText(act, "Week of reading"));
        controller.newIntent(new Intent(intent).putExtra("Tab", "task"));
        assertEquals(TargetListActivity.TAB_TASK, act.getCurrentTabId());
        assertNotNull(waitText(act, "Sign in today"));
        controller.newIntent(new Intent(intent).putExtra("Tab", "Group"));
        assertEquals(TargetListActivity.TAB_CATEGORY, act.getCurrentTabId());
        assertNotNull(waitText(act, "Getting started"));
    }
}
