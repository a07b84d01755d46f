/*
 * Delivers system broadcasts and broadcasts from other apps to the app's receivers. The first test
 * removes the signed-in account and broadcasts an account change of type 1, expecting the command
 * center to stop. It then signs in again and sends type 2, expecting the command center to start.
 * The second test loads the task list and marks task 102 as in progress, waiting for a given app
 * and event. It then sends that app event straight to AppEventReceiver and expects a new end-task
 * call at the backend.
 */
package com.xiaomi.vip.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.xiaomi.vip.TestHost;
import com.xiaomi.vip.backend.BackendServer;
import com.xiaomi.vip.model.CommandCenter;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.TaskInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
/** Broadcasts from the system and other apps to the app's receivers. */
public class ReceiversTest {

    private static void broadcast(Context app, int type) {
        // Account-change broadcast carrying the update type in extra_update_type; the tests below
        // send 1 after removing the account and 2 after signing in.
        app.sendBroadcast(new Intent("android.accounts.LOGIN_ACCOUNTS_POST_CHANGED").putExtra("extra_update_type", type));
    }

    @Test
    public void accountRemovedStopsAndAddedStartsTheCommandCenter() throws Exception {
        TestHost.prepare();
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(TestHost.waitFor(CommandCenter::isStarted, 5000));

        AccountManager.get(app).removeAccountExplicitly(new Account(TestHost.ACCOUNT_NAME, "com.xiaomi"));
        broadcast(app, 1);
        // The condition is never true, so this just lets 500 ms pass for the stop to take effect
        // before the negative check.
        TestHost.waitFor(() -> false, 500);
        assertFalse(CommandCenter.isStarted());

        TestHost.signIn();
        broadcast(app, 2);
        assertTrue(TestHost.waitFor(CommandCenter::isStarted, 5000));
    }

    /** Another app reports an event of its own: the ongoing task waiting for it is ended. */
    @Test
    public void appEventEndsTheTaskWaitingForIt() throws Exception {
        BackendServer backend = TestHost.prepare();
        Context app = RuntimeEnvironment.getApplication();
        CommandCenter.sendSimpleRequest(VipRequest.buildRequest(RequestType.CLASSIFIED_TASK));
        assertTrue(TestHost.waitFor(() -> VipModel.findTask(t -> t.id == 102) != null, 5000));
        TaskInfo task = VipModel.findTask(t -> t.id == 102);
        // stat 1 and the app and event pair are written into the cached task, so the reported
        // event matches an ongoing task.
        task.stat = 1;
        task.cExt.app = "com.example.news";
        task.cExt.event = "read3";
        // Counted before the broadcast, so only an end-task call that follows it makes the count
        // grow.
        long ends = backend.requests().stream().filter(p -> p.endsWith("/user/endtask")).count();
        // The intent names AppEventReceiver's class directly and carries no action; the package
        // and event values match the task set above.
        app.sendBroadcast(new Intent().setClassName(app, AppEventReceiver.class.getName())
                .putExtra("VIP_APP_PACKAGE_NAME", "com.example.news").putExtra("VIP_APP_EVENT_VALUE", "read3"));
        assertTrue(TestHost.waitFor(() -> backend.requests().stream().filter(p -> p.endsWith("/user/endtask")).count() > ends, 5000));
    }
}
