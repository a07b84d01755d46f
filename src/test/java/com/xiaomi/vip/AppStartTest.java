/*
 * A single test checks that Robolectric built the app's own Application and that MiVipAppDelegate
 * holds it. It then prepares the host through TestHost and waits for the app's start to reach a
 * started command center and a cached user. Finally it starts the launcher activity and gathers
 * every visible text once the screen has filled in.
 */
package com.xiaomi.vip;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.vip.model.CommandCenter;
import com.xiaomi.vip.model.VipModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start as a user opens it (the README's start command): the manifest's Application is
 * created (its onCreate runs), the host signs an account in and serves the backend replacement,
 * then the launcher activity is started from the MAIN/LAUNCHER intent and what it shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Fails if Robolectric created a different Application class than the app's own.
        assertTrue(app instanceof Application);
        // Identity check: the delegate must hold this very instance.
        assertTrue(MiVipAppDelegate.getApp() == app);
        TestHost.prepare();
        // The app's threads are real, so each milestone is polled: up to 5 s for the command
        // center, then up to 10 s for the user info.
        assertTrue("command center started", TestHost.waitFor(CommandCenter::isStarted, 5000));
        assertTrue("seed user cached", TestHost.waitFor(() -> VipModel.getUserInfo() != null, 10000));
        System.out.println("[app-start] Application " + app.getClass().getName() + " created; user "
                + VipModel.getUserInfo().userId + " at level " + VipModel.getUserInfo().level);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        // asSubclass throws ClassCastException when the launcher component is not an Activity.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible in order, as a user launch
        // would.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).setup();
        Activity activity = controller.get();
        List<String> texts = new ArrayList<>();
        // Each poll clears and recollects, so texts always holds one snapshot. The result is
        // ignored, so after 10 s whatever is shown gets printed anyway.
        TestHost.waitFor(() -> {
            texts.clear();
            collectTexts(activity.getWindow().getDecorView(), texts);
            return texts.size() > 8;
        }, 10000);
        System.out.println("[app-start] " + cls.getName() + " shows: " + texts);
        // Takes the activity through the rest of its lifecycle so its work stops before the next
        // test.
        controller.pause().stop().destroy();
    }

    private static void collectTexts(View view, List<String> out) {
        // A hidden or gone view is skipped together with its whole subtree, so texts inside an
        // invisible group are never listed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty TextViews are left out and do not count toward the more-than-8 threshold.
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first in child order, so texts appear in layout order.
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }
}
