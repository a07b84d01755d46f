/*
 * Handles specialDetail pushes: a notification is always requested, tapping it opens the special
 * detail action with specialId as a string extra, and it counts as covered once a
 * SpecialsDetailActivity for the same special id is shown.
 */
package com.xiaomi.vip.push;

import android.content.Context;
import android.content.Intent;

import com.xiaomi.vip.ui.ActivityInterface;
import com.xiaomi.vip.ui.special.SpecialsDetailActivity;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.ToastUtil;

public class SpecialDetailPushExecutor extends AbsPushExecutor {
    private static final String ACTION = "com.xiaomi.vip.action.VIP_SPECIAL_DETAIL";


    public SpecialDetailPushExecutor(PushNotify pushNotify) {
        super(pushNotify);
    }

    @Override
    public boolean needNotification(Context context, PushNotify pushNotify, SwitchTabInfo switchInfo) {
        // Always true, so onPush never takes the no-notification branch for this executor, and the
        // toast in onNoNotification is not reached from there.
        return true;
    }

    @Override
    public void recordNotification(PushNotify pushNotify, SwitchTabInfo switchInfo) {

    }

    @Override
    public void onNoNotification(Context context, PushNotify pushNotify) {
        if (ContainerUtil.hasData(pushNotify.msg)){
            ToastUtil.show(pushNotify.msg);
        }
    }

    @Override
    public String getAction() {
        return ACTION;
    }

    @Override
    public boolean shouldCancelNotificationOn(PushNotify pushNotify, ActivityInterface act) {
        return act instanceof SpecialsDetailActivity &&
                pushNotify.specialId == ((SpecialsDetailActivity) act).getSpecialId();
    }

    @Override
    public Intent createIntent(PushNotify pushNotify) {
        Intent intent = null;
        if (pushNotify != null) {
            intent = new Intent(getAction());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // specialId travels as a String rather than an int; e.g. 42 becomes "42".
            intent.putExtra("specialId", String.valueOf(pushNotify.specialId));
        }
        return intent;
    }
}
