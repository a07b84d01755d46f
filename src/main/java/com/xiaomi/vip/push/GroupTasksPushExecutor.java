/*
 * Handles a push about a task group: for a non-zero group id it always requests a fresh
 * TASKS_OF_GROUP list and wants a notification unless the task list is on top. The notification
 * opens TaskListActivity for that group and counts as cancellable once that group's list is on
 * top.
 */
package com.xiaomi.vip.push;

import android.content.Context;
import android.content.Intent;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.model.CommandCenter;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.ui.ActivityInterface;
import com.xiaomi.vip.ui.tasklist.TaskListActivity;
import com.xiaomi.vip.utils.MvLog;

public class GroupTasksPushExecutor extends AbsPushExecutor {

    public GroupTasksPushExecutor(PushNotify notify) {
        super(notify);
    }

    @Override
    public boolean needNotification(Context context, PushNotify pushNotify, SwitchTabInfo switchInfo) {
        // A zero group id cannot be requested, so the push is dropped with no notification.
        if (pushNotify.groupId == 0) {
            MvLog.error(this, "Invalid groupId %s", pushNotify);
            return false;
        }
        CommandCenter.sendSimpleRequest(VipRequest.buildRequest(RequestType.TASKS_OF_GROUP)
                .setParams(pushNotify.groupId).setRef(this));
        // Show notification only if the top activity is not the task list
        return !(VipModel.getTopAct() instanceof TaskListActivity);
    }

    @Override
    public void recordNotification(PushNotify notify, SwitchTabInfo switchInfo) {
    }

    @Override
    public void onNoNotification(Context context, PushNotify pushNotify) {
    }

    @Override
    public String getAction() {
        // No action string; createIntent targets TaskListActivity by class instead.
        return null;
    }

    @Override
    public boolean shouldCancelNotificationOn(PushNotify notify, ActivityInterface activityInterface) {
        return activityInterface instanceof TaskListActivity
                && ((TaskListActivity) activityInterface).getCategoryId() == notify.groupId;
    }

    @Override
    public Intent createIntent(PushNotify notify) {
        Intent intent = new Intent();
        intent.setClass(MiVipAppDelegate.getApp(), TaskListActivity.class);
        // A zero group id is only logged; the intent is still built with it.
        if (notify.groupId == 0) {
            MvLog.warn(this, "group Id not set ? %s", notify);
        }
        intent.putExtra("group", notify.groupId);
        return intent;
    }

}
