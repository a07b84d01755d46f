/*
 * Base for push executors: keeps the notification each executor was built for and an assignable
 * notification id, and routes check and the one-argument shouldCancelNotificationOn to the
 * two-argument form that subclasses implement.
 */
package com.xiaomi.vip.push;

import com.xiaomi.vip.ui.ActivityInterface;

public abstract class AbsPushExecutor implements PushExecutor {
    private int mNotificationId;
    protected final PushNotify mPushNotify;
    protected AbsPushExecutor(PushNotify notify) {
        mPushNotify = notify;
    }

    public void setNotificationId(int notificationId) {
        mNotificationId = notificationId;
    }

    public int getNotificationId() {
        return mNotificationId;
    }

    public boolean check(PushNotify notify, ActivityInterface activity) {
        return shouldCancelNotificationOn(notify, activity);
    }

    public boolean shouldCancelNotificationOn(ActivityInterface activityInterface) {
        return shouldCancelNotificationOn(mPushNotify, activityInterface);
    }

}
