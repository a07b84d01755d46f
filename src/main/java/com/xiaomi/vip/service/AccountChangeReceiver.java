/*
 * Reacts to account add or remove broadcasts by refreshing the stored current user id and then
 * telling CommandCenter which change happened.
 */
package com.xiaomi.vip.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.xiaomi.vip.model.CommandCenter;
import com.xiaomi.vip.utils.AccountHelper;
import com.xiaomi.vip.utils.MvLog;

public class AccountChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "AccountChangeReceiver";

    public static final String EXTRA_UPDATE_TYPE = "extra_update_type";
    public static final String LOGIN_ACCOUNTS_POST_CHANGED_ACTION =
            "android.accounts.LOGIN_ACCOUNTS_POST_CHANGED";
    public static final String LOGIN_ACCOUNTS_PRE_CHANGED_ACTION =
            "android.accounts.LOGIN_ACCOUNTS_PRE_CHANGED";

    public static final int TYPE_REMOVE = 1;
    public static final int TYPE_ADD = 2;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives 0, which matches neither TYPE_REMOVE nor TYPE_ADD; the value is
        // passed on unchanged.
        int type = intent.getIntExtra(EXTRA_UPDATE_TYPE, 0);
        MvLog.debug(TAG, "AccountChangeReceiver.onReceive, type = %s", type);

        // Runs before onAccountChange so the refreshed user id is in place when the change is
        // dispatched.
        AccountHelper.setCurUserId();
        CommandCenter.onAccountChange(type);
    }
}
