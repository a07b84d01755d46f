/*
 * Drives install-type tasks from start to finish against the backend replacement. The first test
 * loads the task list and begins task 105. It accepts the confirmation dialog and checks that
 * DownloadManager gets one request for the apk link. It then installs the package through the
 * shadow package manager and cycles the screen until the task's stat reaches 2 or more. The second
 * test marks task 105 as not begun, with an install_open command. It then sends a package-added
 * broadcast and expects a new start-task call at the backend.
 */
package com.xiaomi.vip.model;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.xiaomi.vip.TestHost;
import com.xiaomi.vip.backend.BackendServer;
import com.xiaomi.vip.protocol.TaskInfo;
import com.xiaomi.vip.service.NetworkMonitor;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.ui.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ApkDownloaderTest {

    /** Task 105 asks to install com.example.game from the backend's download link. */
    @Test
    public void installTaskDownloadsTheAppAndEndsOnceItIsInstalled() throws Exception {
        TestHost.prepare();
        Context app = RuntimeEnvironment.getApplication();
        // The set-up BaseActivity is kept so the screen can later be paused, stopped and resumed
        // around the install, and destroyed at the end.
        ActivityController<BaseActivity> screen = Robolectric.buildActivity(BaseActivity.class).setup();
        CommandCenter.sendSimpleRequest(VipRequest.buildRequest(RequestType.CLASSIFIED_TASK));
        // Task 105 must be in VipModel before TASK_BEGIN is sent for it.
        assertTrue(TestHost.waitFor(() -> VipModel.getTaskInfo(105) != null, 5000));

        CommandCenter.sendSimpleRequest(VipRequest.buildRequest(RequestType.TASK_BEGIN).setParams(105L));
        assertTrue(TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertTrue(TestHost.waitFor(() -> shadowOf(dm).getRequestCount() == 1, 3000));
        assertTrue(shadowOf(shadowOf(dm).getRequest(0)).getUri().toString().endsWith("/page/game.apk"));

        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        shadowOf(app.getPackageManager()).installPackage(game);
        // Leaving and re-entering the screen after the install; the following wait expects the
        // task's stat to reach at least 2.
        screen.pause().stop().restart().start().resume();
        assertTrue(TestHost.waitFor(() -> VipModel.getTaskInfo(105).stat >= 2, 5000));
        screen.pause().stop().destroy();
    }

    /** An app that a task opens is installed: the task is begun and its launch watched. */
    @Test
    public void installedAppBeginsTheTaskThatOpensIt() throws Exception {
        BackendServer backend = TestHost.prepare();
        assertTrue(TestHost.waitFor(CommandCenter::isStarted, 5000));
        CommandCenter.sendSimpleRequest(VipRequest.buildRequest(RequestType.CLASSIFIED_TASK));
        assertTrue(TestHost.waitFor(() -> VipModel.findTask(t -> t.id == 105) != null, 5000));
        TaskInfo task = VipModel.findTask(t -> t.id == 105);
        // stat 0 and the install_open command are written into the cached task object itself, so
        // the package-added handling sees a task that is not begun and opens an app.
        task.stat = 0;
        task.cExt.action.command = "install_open";
        // Counted before the broadcast, so only start-task calls that follow it make the count
        // grow.
        long begun = starts(backend);
        new NetworkMonitor().register(RuntimeEnvironment.getApplication()); // as the command center does
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        assertTrue(TestHost.waitFor(() -> starts(backend) > begun, 5000));
    }

    private static long starts(BackendServer backend) {
        // Counts every recorded backend path ending in /user/starttask, including calls made by
        // earlier steps.
        return backend.requests().stream().filter(p -> p.endsWith("/user/starttask")).count();
    }
}
