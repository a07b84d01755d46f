package com.xiaomi.vip.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.xiaomi.vip.TestHost;
import com.xiaomi.vip.model.CommandCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountChangeReceiverTest {

    private static void broadcast(Context app, int type) {
        app.sendBroadcast(new Intent("android.accounts.LOGIN_ACCOUNTS_POST_CHANGED").putExtra("extra_update_type", type));
    }

    @Test
    public void accountRemovedStopsAndAddedStartsTheCommandCenter() throws Exception {
        TestHost.prepare();
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(TestHost.waitFor(CommandCenter::isStarted, 5000));

        AccountManager.get(app).removeAccountExplicitly(new Account(TestHost.ACCOUNT_NAME, "com.xiaomi"));
        broadcast(app, 1);
        TestHost.waitFor(() -> false, 500);
        assertFalse(CommandCenter.isStarted());

        TestHost.signIn();
        broadcast(app, 2);
        assertTrue(TestHost.waitFor(CommandCenter::isStarted, 5000));
    }
}
