/*
 * Sends pass-through push messages to the app's push receiver as broadcasts and checks the
 * notification each one produces. push wraps the JSON in a MiPushMessage, broadcasts it to the
 * app's own package, and polls find. find looks through the shown notifications for a content
 * intent matching an action or a target class name. The test starts the app, removes the top
 * activity, then sends each push type and checks the extras. The traffic type shows no matching
 * notification and is checked through the latest toast instead.
 */
package com.xiaomi.vip.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.vip.TestHost;
import com.xiaomi.vip.model.CommandCenter;
import com.xiaomi.vip.model.VipModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Pass-through pushes delivered to the app's push receiver, one of each type, with no screen open.
 */
@RunWith(RobolectricTestRunner.class)
public class XiaomiVipPushReceiverTest {
    private final Context mApp = RuntimeEnvironment.getApplication();

    private Intent push(String json, String match) {
        MiPushMessage message = new MiPushMessage();
        message.setContent(json);
        // The broadcast is limited to the app's own package, and the message travels under the
        // key_message extra.
        mApp.sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(mApp.getPackageName())
                .putExtra("key_message", message));
        // The wait's result is ignored: if nothing matches within 3 seconds, find returns null to
        // the caller.
        TestHost.waitFor(() -> find(match) != null, 3000);
        return find(match);
    }

    /** The content intent of a shown notification whose action or target class is {@code match}. */
    private Intent find(String match) {
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // getSavedIntent gives the Intent that the notification's PendingIntent was created
            // from.
            Intent intent = shadowOf(n.contentIntent).getSavedIntent();
            // Both action and component class are compared, because some pushes open an activity
            // by class and others by action.
            if (match.equals(intent.getAction())
                    || (intent.getComponent() != null && match.equals(intent.getComponent().getClassName()))) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void eachPushTypeBuildsItsNotification() throws Exception {
        TestHost.prepare();
        assertTrue(TestHost.waitFor(CommandCenter::isStarted, 5000));
        VipModel.removeTopAct(VipModel.getTopAct()); // no screen of the app is open
        // Every push shares this title and msg prefix and then adds its own type fields.
        String head = "{\"title\":\"Vip\",\"msg\":\"News\",";

        Intent group = push(head + "\"type\":\"task\",\"subtype\":\"groupTasks\",\"groupId\":11}",
                "com.xiaomi.vip.ui.tasklist.TaskListActivity");
        // The numeric groupId comes out as a long "group" extra, while the badge and special ids
        // below come out as strings.
        assertEquals(11L, group.getLongExtra("group", 0));
        Intent detail = push(head + "\"type\":\"task\",\"subtype\":\"detail\",\"taskId\":102}",
                "com.xiaomi.vip.action.VIP_TASK_DETAIL");
        assertEquals(102L, detail.getLongExtra("task", 0));
        assertNotNull(push(head + "\"type\":\"task\",\"tab\":\"Task\",\"taskId\":102}",
                "com.xiaomi.vip.action.VIP_TASK_LIST"));
        Intent badge = push(head + "\"type\":\"badge\",\"badgeId\":301}",
                "com.xiaomi.vip.action.VIP_ACHIEVEMENT_DETAIL");
        assertEquals("301", badge.getStringExtra("badgeId"));
        Intent special = push(head + "\"type\":\"specialDetail\",\"specialId\":21}",
                "com.xiaomi.vip.action.VIP_SPECIAL_DETAIL");
        assertEquals("21", special.getStringExtra("specialId"));
        assertEquals("vipPush", special.getStringExtra("originalSource"));

        // "none" matches no action or class, so this call simply waits the full 3 seconds; the
        // traffic push is checked by its toast, whose text is the msg field.
        push(head + "\"type\":\"traffic\"}", "none");
        assertEquals("News", ShadowToast.getTextOfLatestToast());
    }
}
