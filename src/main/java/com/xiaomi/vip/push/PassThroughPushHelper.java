/*
 * Handles a pass-through push message. onPush parses the message's JSON content into a PushNotify,
 * picks an executor from its type and subtype, and asks that executor through needNotification
 * whether to post a system notification, switch a tab in the running UI, or do neither. Executors
 * that post or switch are kept in mRecordedNotifications under a PushSourceKind, which gives each
 * push type one fixed notification id, so a newer push of the same type replaces the stored
 * executor and reuses that id. cancelNotificationIfIsTarget later walks that map and cancels the
 * first recorded notification whose executor matches the activity now shown.
 */
package com.xiaomi.vip.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.text.TextUtils;

import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.R;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.protocol.JsonParser;
import com.xiaomi.vip.ui.ActivityInterface;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.SourceStatisticsHelper;
import com.xiaomi.vip.utils.StatisticsReporter;
import com.xiaomi.vip.utils.StringUtils;
import com.xiaomi.vip.utils.VipUtils;

import java.util.Iterator;
import java.util.Map;

public class PassThroughPushHelper {
    private static final String NOTIFICATION_ID_KEY = "NotificationId";
    private static final String TAG = "PushNotificationHelper";

    /**
     * One executor per push type, keyed by PushSourceKind, whose equality is its per-type id;
     * entries are added in onPush and removed only in cancelNotificationIfIsTarget.
     */
    private Map<PushSourceKind, AbsPushExecutor> mRecordedNotifications = ContainerUtil.createMap(0);

    public void onPush(Context context, MiPushMessage pushMessage) {
        MvLog.info(TAG, "onReceiveMessage, content = %s", pushMessage.getContent());
        // A null result means the content could not be parsed; the push is then only logged, and
        // no received report is sent.
        PushNotify pushNotify = JsonParser.parseJsonObject(pushMessage.getContent(), PushNotify.class);
        if (pushNotify == null) {
            MvLog.warn(this, "failed to parse json %s", pushMessage.getContent());
        } else {
            StatisticsReporter.sendPushReceivedReport(pushNotify);
            AbsPushExecutor pushExecutor = null;
            // Executor choice: type task is split by subtype into group tasks, task detail or the
            // plain task list; badge, traffic and specialDetail each have one executor; any other
            // type leaves pushExecutor null and is only logged.
            if (isGenericTaskNotify(pushNotify)) {
                if (isGroupTasksNotify(pushNotify)) {
                    pushExecutor = new GroupTasksPushExecutor(pushNotify);
                } else if (isTaskDetail(pushNotify)) {
                    pushExecutor = new TaskDetailPushExecutor(pushNotify);
                }
                else {
                    pushExecutor = new TaskPushExecutor(pushNotify);
                }
            }
            else if (StringUtils.equalsIgnoreCase(PushNotify.TYPE_BADGE, pushNotify.type)) {
                pushExecutor = new AchievementGotPushExecutor(pushNotify);
            } else if (StringUtils.equalsIgnoreCase(PushNotify.TYPE_TRAFFIC, pushNotify.type)) {
                pushExecutor = new TrafficMallPushExecutor(pushNotify);
            } else if (StringUtils.equalsIgnoreCase(PushNotify.TYPE_SPECIAL_DETAIL, pushNotify.type)) {
                pushExecutor = new SpecialDetailPushExecutor(pushNotify);
            }

            if (pushExecutor == null) {
                MvLog.warn(this, "failed to create push executor for %s", pushNotify);
            } else {
                SwitchTabInfo switchInfo = new SwitchTabInfo();
                // needNotification may fill switchInfo, so it must run before needSwitch is read
                // on the next line.
                boolean forNotification = pushExecutor.needNotification(context, pushNotify, switchInfo);
                boolean forSwitchTab = switchInfo.needSwitch;

                PushSourceKind pushSourKey = null;
                // Only pushes that post or switch get a key, so pushSourKey is non-null whenever
                // either branch below reads its notificationId.
                if (forNotification || forSwitchTab){
                    pushSourKey = new PushSourceKind(pushNotify.type);
                    AbsPushExecutor lastRecordPushExecutor = mRecordedNotifications.get(pushSourKey);
                    if (lastRecordPushExecutor != null) {
                        MvLog.info(this, "cancel last notification for same kind of push %s", lastRecordPushExecutor.getNotificationId());
                    }
                    // put replaces any earlier executor of the same type because the key compares
                    // by id; e.g. a second task push gets id 1 again and overwrites the first
                    // entry.
                    mRecordedNotifications.put(pushSourKey, pushExecutor);
                }

                // Notification takes precedence: if an executor asks for both, no tab switch
                // happens here.
                if (forNotification) {
                    MvLog.debug(this, "need notification");
                    pushExecutor.recordNotification(pushNotify, switchInfo);
                    sendNotification(pushNotify, pushExecutor, pushSourKey.notificationId);
                } else if (forSwitchTab) {
                    MvLog.debug(this, "to switch tab");
                    Intent intent = pushExecutor.createIntent(pushNotify);
                    setCommonFlagAndExtras(pushNotify, intent, pushSourKey.notificationId);
                    // setFlags replaces the flags that setCommonFlagAndExtras set, so this intent
                    // is started with single-top only.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    ActivityInterface topAct = VipModel.getTopAct();
                    // Starts from the top activity when it is a Context, otherwise from the
                    // application context.
                    VipUtils.startActivity(topAct instanceof Context ? (Context) topAct : MiVipAppDelegate.getApp(), intent);
                } else {
                    MvLog.debug(this, "on no notification");
                    // The executor handles the push itself, e.g. by showing its message as a
                    // toast.
                    pushExecutor.onNoNotification(context, pushNotify);
                }
            }
        }
    }

    /**
     * These predicates compare ignoring case; a task push with any subtype other than groupTasks
     * or detail goes to the plain task executor.
     */
    public static boolean isGroupTasksNotify(PushNotify pushNotify) {
        return StringUtils.equalsIgnoreCase(pushNotify.subtype, PushNotify.SUBTYPE_GROUP_TASKS_ACTIVITY);
    }

    public static boolean isGenericTaskNotify(PushNotify pushNotify) {
        return StringUtils.equalsIgnoreCase(PushNotify.TYPE_TASK, pushNotify.type);
    }

    public static boolean isTaskDetail(PushNotify pushNotify) {
        return StringUtils.equalsIgnoreCase(pushNotify.subtype, PushNotify.SUBTYPE_DETAIL_ACTIVITY);
    }

    /**
     * Called with the activity now in front; it asks each recorded executor whether that activity
     * already shows its push, and on the first match cancels the notification by the executor's
     * stored id and drops the entry.
     */
    public void cancelNotificationIfIsTarget(ActivityInterface currentActivity) {
        if (!ContainerUtil.isEmpty(mRecordedNotifications)) {
            NotificationManager notificationManger = (NotificationManager) MiVipAppDelegate.getApp().getSystemService(Context.NOTIFICATION_SERVICE);
            Iterator<Map.Entry<PushSourceKind, AbsPushExecutor>> iterator = mRecordedNotifications.entrySet().iterator();
            Map.Entry<PushSourceKind, AbsPushExecutor> entry;
            AbsPushExecutor tempPushExecutor;
            while (iterator.hasNext()) {
                entry = iterator.next();
                tempPushExecutor = entry.getValue();
                if (tempPushExecutor != null && tempPushExecutor.shouldCancelNotificationOn(currentActivity)) {
                    MvLog.debug(this, "cancel notification %s for %s", tempPushExecutor.getNotificationId(), currentActivity);
                    notificationManger.cancel(tempPushExecutor.getNotificationId());
                    mRecordedNotifications.remove(entry.getKey());
                    // Stopping at the first match cancels at most one notification per call, and
                    // the iterator is not advanced after remove has changed the map.
                    break;
                }
            }
        }
    }

    /**
     * Posts nothing unless both title and msg are non-empty; in that case the executor's
     * notification id is not set either.
     */
    private void sendNotification(PushNotify pushNotify, AbsPushExecutor pushExecutor, int notificationId) {
        if (!TextUtils.isEmpty(pushNotify.title) && !TextUtils.isEmpty(pushNotify.msg)) {
            Context context = MiVipAppDelegate.getApp();
            Intent pushIntent = pushExecutor.createIntent(pushNotify);
            // Executors whose createIntent returns null, such as traffic mall, fall back to a bare
            // intent with their getAction action.
            if (pushIntent == null) {
                pushIntent = new Intent(pushExecutor.getAction());
                pushIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // Runs after the fallback so both paths get the same extras; its setFlags replaces any
            // flags set on the intent before.
            setCommonFlagAndExtras(pushNotify, pushIntent, notificationId);
            PendingIntent pendingIntent = PendingIntent.getActivities(context, 0, new Intent[]{pushIntent}, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification sendNotification = (new Notification.Builder(context)).setSmallIcon(R.drawable.icon)
                    .setContentTitle(pushNotify.title).setContentText(pushNotify.msg).setAutoCancel(true)
                    .setOngoing(false).setSound(RingtoneManager.getDefaultUri(2)).setContentIntent(pendingIntent)
                    .build();

            NotificationManager mNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            MvLog.debug(this, "sendNotification by Id %s", notificationId);
            mNotificationManager.notify(notificationId, sendNotification);
            // Stored so that cancelNotificationIfIsTarget can later cancel this notification by
            // the same id.
            pushExecutor.setNotificationId(notificationId);
        }
    }

    /**
     * Adds the back-navigation value, the notification id and the tag, marks the source as the
     * push, and sets the request source only if none is set yet.
     */
    private void setCommonFlagAndExtras(PushNotify pushNotify, Intent intent, int notificationId) {
        intent.putExtra("ActivityOnBack", pushNotify.activityOnBack);
        intent.putExtra(NOTIFICATION_ID_KEY, notificationId);
        intent.putExtra("pushTag", pushNotify.tag);

        String sourceValuePush = "vipPush";
        intent.putExtra("originalSource", sourceValuePush);
        SourceStatisticsHelper.setRequestSourceIfNull(sourceValuePush);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * Map key for one push type: ids come from a static counter starting at 1 and are remembered
     * per type string, so equals and hashCode use only the id; e.g. the first task push gets 1, a
     * following badge push 2, and a later task push 1 again.
     */
    static class PushSourceKind {
        private static int sNotificationTypeCounter = 0;
        private static final Map<String, Integer> MAP_TYPE_INT = ContainerUtil.createMap(0);
        String type;
        int notificationId;

        PushSourceKind(String type) {
            this.type = type;
            this.notificationId = getIdForType(type);
        }

        @Override
        public boolean equals(Object o) {
            return o == this || ((o instanceof PushSourceKind) &&
                    notificationId == ((PushSourceKind) o).notificationId);
        }

        @Override
        public int hashCode() {
            return notificationId;
        }

        /**
         * Returns the stored id for a type seen before, otherwise takes the next counter value and
         * stores it; ids are never released.
         */
        static int getIdForType(String type) {
            int id;
            if (MAP_TYPE_INT.containsKey(type)) {
                id = MAP_TYPE_INT.get(type);
            } else {
                id = getNextNotificationId();
                MAP_TYPE_INT.put(type, id);
            }
            return id;
        }

        private static int getNextNotificationId() {
            return ++sNotificationTypeCounter;
        }

    }
}
