package com.xiaomi.vip.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.xiaomi.vip.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShortcutUtilsTest {

    /** The launcher has no shortcut of the app: it gets one that opens the home page. */
    @Test
    public void createShortcutOnLauncher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("com.android.launcher.permission.INSTALL_SHORTCUT");
        TestHost.prepare();
        ShortcutUtils.deleteShortcut(app);
        ShortcutUtils.createShortcut();
        assertTrue(TestHost.waitFor(() -> installs(app) != null, 5000));
        Intent target = installs(app).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("com.xiaomi.vip.ui.indexpage.IndexPageActivity",
                app.getPackageManager().resolveActivity(target, 0).activityInfo.name);
    }

    private static Intent installs(Application app) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }
}
