/*
 * Receives Mi Push callbacks. Pass-through messages go to a single shared PassThroughPushHelper.
 * The result of the register command is fed back to XiaomiVipPushManager, which sets the account
 * alias on success. The same helper is exposed so screens can cancel notifications aimed at them.
 */
package com.xiaomi.vip.push;

import android.app.Activity;
import android.content.Context;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.xiaomi.vip.ui.ActivityInterface;
import com.xiaomi.vip.ui.tabs.BaseFragment;
import com.xiaomi.vip.utils.MvLog;

public class XiaomiVipPushReceiver extends PushMessageReceiver {
    private static final String TAG = "XiaomiVipPushReceiver";
    private static final PassThroughPushHelper sHelper = new PassThroughPushHelper();

    public static PassThroughPushHelper getHelper() {
        return sHelper;
    }

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        MvLog.debug(TAG, "onReceiveMessage is called.");
        if (message != null) {
            MvLog.debug(TAG, "onReceiveMessage, content = %s", message.getContent());
            sHelper.onPush(context, message);
            MvLog.debug(TAG, "helper instance %s", sHelper);
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        MvLog.debug(TAG, "onCommandResult is called, command: %s, resultCode: %s, " +
                        "reason: %s, category: %s",
                message.getCommand(), message.getResultCode(), message.getReason(),
                message.getCategory());

        long resCode = message.getResultCode();
        // A result code of zero means success; any other code counts as failure. Only the register
        // command is acted on, and results of other commands are just logged.
        boolean success = resCode == 0L;
        String cmd = message.getCommand();
        if ("register".equals(cmd)) {
            XiaomiVipPushManager.setRegisterStatus(success);
            if (success) {
                MvLog.debug(TAG, "success to register push");
                XiaomiVipPushManager.subscribePush();
            } else {
                MvLog.warn(TAG, "fail to register push, code = %d", resCode);
            }
        }
    }

    /**
     * When given a fragment, this uses the hosting activity if that activity implements
     * ActivityInterface, so the target check runs against the activity. Otherwise the fragment
     * itself is passed on.
     */
    public static void cancelNotificationIfIsTarget(ActivityInterface act) {
        if (act instanceof BaseFragment) {
            Activity f = ((BaseFragment) act).getActivity();
            if (f instanceof ActivityInterface) {
                act = (ActivityInterface) f;
            }
        }

        sHelper.cancelNotificationIfIsTarget(act);
    }
}
