/*
 * Handles task pushes with the detail subtype. A notification is posted unless the top activity is
 * a web delegate hosting a TaskDetailActivity for the pushed taskId, and a tab switch is never
 * requested. Tapping opens the task detail action with the task and group ids, and the same
 * content match decides when the notification is cancelled.
 */
package com.xiaomi.vip.push;

import android.content.Context;
import android.content.Intent;

import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.service.WebActDelegate;
import com.xiaomi.vip.ui.ActivityInterface;
import com.xiaomi.vip.ui.web.TaskDetailActivity;
import com.xiaomi.vip.utils.MvLog;

public class TaskDetailPushExecutor extends GenericTaskPushExecutor {
    /** 记录最后一次通知的参数信息 */
    private SwitchTabInfo mSwitchInfo = new SwitchTabInfo();

    protected TaskDetailPushExecutor(PushNotify pushNotify) {
        super(pushNotify);
    }

    @Override
    public void recordNotification(PushNotify pushNotify, SwitchTabInfo switchInfo) {
        mSwitchInfo.copyFrom(switchInfo);
    }

    @Override
    public void onNoNotification(Context context, PushNotify pushNotify) {
    }

    @Override
    protected boolean isNeedNotification(SwitchTabInfo switchInfo, PushNotify pushNotify) {
        boolean need;
        ActivityInterface topAct = VipModel.getTopAct();
        // Reset so no switch is requested, whatever switchInfo held before.
        switchInfo.needSwitch = false;
        if (topAct == null) {
            need = true;
        } else{
            need = !isContentMatched(pushNotify, topAct);
        }
        return need;
    }

    private boolean isContentMatched(PushNotify pushNotify, ActivityInterface topAct) {
        // The order of checks matters: the web delegate check guards the first cast, and the
        // TaskDetailActivity check guards the second.
        return isCaredActivity(topAct)
                && ((WebActDelegate) topAct).getWebActivity() instanceof TaskDetailActivity
                && pushNotify.taskId == ((TaskDetailActivity) ((WebActDelegate) topAct).getWebActivity()).getTaskIdentifier();
    }

    @Override
    public String getAction() {
        return "com.xiaomi.vip.action.VIP_TASK_DETAIL";
    }

    @Override
    public boolean shouldCancelNotificationOn(PushNotify pushNotify, ActivityInterface act) {
        return pushNotify != null && isContentMatched(pushNotify, act);
    }

    private boolean isCaredActivity(ActivityInterface act) {
        return act instanceof WebActDelegate;
    }

    @Override
    public Intent createIntent(PushNotify pushNotify) {
        Intent intent = null;
        // Returns null for a push of another subtype or with taskId 0; sendNotification then falls
        // back to an intent with the same action from getAction but without the task extras.
        if (!isTaskDetail(pushNotify)) {
            MvLog.error(this, "Mismatched type for task detail %s", pushNotify);
        } else {
            intent = new Intent();
            intent.setAction("com.xiaomi.vip.action.VIP_TASK_DETAIL");
            if (pushNotify.taskId == 0) {
                MvLog.error(this, "Invalid task Id for task detail activity.");
                intent = null;
            } else {
                intent.putExtra("task", pushNotify.taskId);
                intent.putExtra("group", pushNotify.groupId);
                MvLog.info(this, "create intent for task %s detail activity", pushNotify.taskId);
            }
        }
        return intent;
    }

    private boolean isTaskDetail(PushNotify pushNotify) {
        return PassThroughPushHelper.isTaskDetail(pushNotify);
    }

}
