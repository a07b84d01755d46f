/*
 * Handles traffic pushes: a notification is posted only while a TrafficMallActivity is on top,
 * otherwise the message is shown as a toast when it has data; the notification counts as covered
 * whenever any TrafficMallActivity is shown.
 */
package com.xiaomi.vip.push;

import android.content.Context;
import android.content.Intent;

import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.ui.ActivityInterface;
import com.xiaomi.vip.ui.trafficmall.TrafficMallActivity;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.ToastUtil;

public class TrafficMallPushExecutor extends AbsPushExecutor {
    public static final String ACTION = "com.xiaomi.vip.action.VIP_TRAFFIC_MALL";

    public TrafficMallPushExecutor(PushNotify pushNotify) {
        super(pushNotify);
    }

    @Override
    public boolean needNotification(Context context, PushNotify pushNotify, SwitchTabInfo switchInfo) {
        ActivityInterface topAct = VipModel.getTopAct();
        // switchInfo is never filled, so onPush never switches tabs for this type.
        return topAct instanceof TrafficMallActivity;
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
        return act instanceof TrafficMallActivity;
    }

    @Override
    public Intent createIntent(PushNotify pushNotify) {
        // Null makes sendNotification build its fallback intent from ACTION with NEW_TASK.
        return null;
    }
}
