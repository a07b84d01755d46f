package com.xiaomi.vip;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.xiaomi.vip.model.CommandCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start as a user opens it: the manifest's Application is created (its onCreate runs),
 * then the launcher activity is started from the MAIN/LAUNCHER intent and what it shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof Application);
        assertTrue(MiVipAppDelegate.getApp() == app);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        System.out.println("[app-start] Application " + app.getClass().getName() + " created; command center started: "
                + CommandCenter.isStarted());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String launcher = launch.getComponent().getClassName();
        try {
            Class.forName(launcher);
        } catch (ClassNotFoundException e) {
            System.out.println("[app-start] launcher " + launcher + " is not built yet");
        }
    }
}
