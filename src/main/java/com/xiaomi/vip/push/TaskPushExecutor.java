/*
 * Handles task pushes whose subtype is neither groupTasks nor detail; these target a tab of
 * TargetListActivity. The tab name is mapped to an integer id and compared with the current tab of
 * the top activity. A matching tab suppresses the notification, while a switchTab push to a shown
 * TargetListActivity on another tab asks PassThroughPushHelper to switch tabs instead. Tapping
 * opens the task list action with the raw tab string as an extra.
 */
package com.xiaomi.vip.push;

import android.content.Context;
import android.content.Intent;

import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.ui.ActivityInterface;
import com.xiaomi.vip.ui.targetlist.TargetListActivity;
import com.xiaomi.vip.utils.CaseInsensitiveString;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;

import java.util.Map;

public class TaskPushExecutor extends GenericTaskPushExecutor {

    /**
     * Sentinel id for an unknown tab or a non-target activity; isEqualsTabId treats it as unequal
     * to anything, itself included.
     */
    private static final int NEVER_EQ = -2147483647;
    private static final Map<CaseInsensitiveString, Integer> TAB_STRING_TO_ID = ContainerUtil.createMap(0);
    static {
        TAB_STRING_TO_ID.put(TargetListActivity.TAB_VALUE_TASKS, 0);
        TAB_STRING_TO_ID.put(TargetListActivity.TAB_VALUE_TARGETS, 1);
        TAB_STRING_TO_ID.put(TargetListActivity.TAB_VALUE_GROUPS, 2);
        // A null or empty tab gets id 1, the same as TAB_VALUE_TARGETS.
        TAB_STRING_TO_ID.put(null, 1); // 默认值。
        TAB_STRING_TO_ID.put(CaseInsensitiveString.getEmpty(), 1); // 默认值。
    }

    /** 记录最后一次Target List的参数信息 */
    private SwitchTabInfo mSwitchInfo = new SwitchTabInfo();

    protected TaskPushExecutor(PushNotify pushNotify) {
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
    public boolean isNeedNotification(SwitchTabInfo switchInfo, PushNotify pushNotify) {
        // Cases: with no top activity it notifies; with switchTab and a shown TargetListActivity
        // on another tab it switches instead; without switchTab, a top activity already on the
        // pushed tab suppresses it, e.g. a push mapped to id 2 while the list shows tab 2 returns
        // false.
        boolean need = true;
        ActivityInterface topAct = VipModel.getTopAct();
        switchInfo.needSwitch = false;
        if (topAct != null) {
            if (pushNotify.switchTab) {
                if (isTargetActivityShowing() && !isTabMatched(pushNotify, topAct)) {
                    switchInfo.needSwitch = true;
                    switchInfo.tab = pushNotify.tab;
                    need = false;
                }
            }
            else {
                if (isTabMatched(pushNotify, topAct)) {
                    need = false;
                }
            }
        }
        return need;
    }

    private boolean isTargetActivityShowing() {
        ActivityInterface topActivity = VipModel.getTopAct();
        // isShown is checked too, so a target list that is on top but not shown does not trigger a
        // switch.
        return topActivity instanceof TargetListActivity && topActivity.isShown();
    }

    private boolean isTabMatched(PushNotify pushNotify, ActivityInterface topAct) {
        return isEqualsTabId(getActivityInterfaceId(pushNotify), getCurrentActivityInterfaceId(topAct));
    }

    @Override
    public String getAction() {
        return "com.xiaomi.vip.action.VIP_TASK_LIST";
    }

    @Override
    public boolean shouldCancelNotificationOn(PushNotify pushNotify, ActivityInterface act) {
        return pushNotify != null && isTabMatched(pushNotify, act);
    }

    /**
     * Only pushes this executor handles are looked up; a tab missing from the map is logged and
     * stays NEVER_EQ, so it never matches.
     */
    private int getActivityInterfaceId(PushNotify pushNotify) {
        int id = NEVER_EQ;
        if (isCaredNotify(pushNotify)) {
            Integer result = TAB_STRING_TO_ID.get(CaseInsensitiveString.createCaseInsensitiveString(pushNotify.tab));
            if (result == null) {
                MvLog.warn(this, "Tab %s not contained in TAB_STRING_TO_ID, notify %s", pushNotify.tab, pushNotify);
            }
            if (result != null)
                id = result;
        }
        return id;
    }

    private int getCurrentActivityInterfaceId(ActivityInterface iActivity) {
        int id;
        if (!(iActivity instanceof TargetListActivity))  {
            id = NEVER_EQ;
        }
        else {
            TargetListActivity activity = (TargetListActivity) iActivity;
            id = activity.getCurrentTabId();
        }
        return id;
    }

    private boolean isEqualsTabId(int id1, int id2) {
        // Both ids must be real: two sentinels compare as false, so a non-target activity never
        // matches an unknown tab.
        return NEVER_EQ != id1 && NEVER_EQ != id2 && id1 == id2;
    }

    @Override
    public Intent createIntent(PushNotify pushNotify) {
        Intent intent = null;
        // Null for other task subtypes or types; the caller then uses the getAction fallback,
        // which has the same action but no Tab extra.
        if (!isCaredNotify(pushNotify)) {
            MvLog.error(this, "Mismatched type for task %s", pushNotify.type);
        } else {
            intent = new Intent();
            intent.setAction("com.xiaomi.vip.action.VIP_TASK_LIST");
            intent.putExtra("Tab", pushNotify.tab);
            MvLog.info(this, "create intent for target list activity, subtype : %s, tab : %s", pushNotify.subtype, pushNotify.tab);
        }
        return intent;
    }

    private boolean isCaredNotify(PushNotify pushNotify) {
        return PassThroughPushHelper.isGenericTaskNotify(pushNotify) &&
                !PassThroughPushHelper.isGroupTasksNotify(pushNotify) &&
                !PassThroughPushHelper.isTaskDetail(pushNotify);
    }
}
