/*
 * Contract each push type implements: needNotification chooses between posting, switching a tab or
 * neither; recordNotification and onNoNotification handle the chosen outcome; createIntent and
 * getAction build what the notification opens; shouldCancelNotificationOn says when a shown
 * activity already covers the push.
 */
package com.xiaomi.vip.push;

import android.content.Context;
import android.content.Intent;

import com.xiaomi.vip.ui.ActivityInterface;

public interface PushExecutor {
    /**
     * 指定通知是否应该出现，需要切换tab时设置switchInfo
     */
    boolean needNotification(Context context, PushNotify pushNotify, SwitchTabInfo switchInfo);
    /**
     * 当确定通知真的发给用户时，记录当前通知的相关参数
     */
    void recordNotification(PushNotify pushNotify, SwitchTabInfo switchInfo);
    /**
     * 当没有通知时的处理逻辑
     *
     */
    void onNoNotification(Context context, PushNotify pushNotify);
    /**
     *
     * @return 对应推送类型点击后跳转activity的action
     */
    String getAction();

    /**
     * 用于指定当前通知是否符合Push指定的扫尾条件
     */
    boolean shouldCancelNotificationOn(PushNotify pushNotify, ActivityInterface act);

    /**
     * 在逻辑允许的情况下，统一处理activity的创建
     */
    Intent createIntent(PushNotify pushNotify);
}
