/*
 * Reports ad-task view and click events to the analytics tracker configured under CONFIG_KEY.
 * reportView and reportClick both go through report. report proceeds only for a non-null ad task
 * whose stat is 0, unless the caller forces it. It attaches that action's monitor URLs, parsed
 * from a single-quoted JSON array, and then tracks the action with version, event, timestamp and
 * ad extra params.
 */
package com.xiaomi.vip.utils;

import android.content.Context;

import com.xiaomi.analytics.Actions;
import com.xiaomi.analytics.AdAction;
import com.xiaomi.analytics.Analytics;
import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.protocol.JsonParser;
import com.xiaomi.vip.protocol.TaskInfo;

import java.util.Arrays;
import java.util.List;

public class AnalyticUtils {

    static final String TAG = "AnalyticUtils";
    static final String ACTION_VIEW = "VIEW";
    static final String ACTION_CLICK = "CLICK";
    static final String CONFIG_KEY = "xiaomivip_adevent";

    private AnalyticUtils() {}

    /**
     * Task is displayed to user.
     * @param taskInfo Should be {@link TaskUtils#isAdTask ad task}
     * @see #report(String, TaskInfo, boolean)
     */
    public static void reportView(TaskInfo taskInfo) {
        report(ACTION_VIEW, taskInfo, false);
    }

    /**
     * User clicks on a task.
     * @param taskInfo Should be {@link TaskUtils#isAdTask ad task}
     * @param runByFormalMethod report even if the task's stat is not 0
     * @see #report(String, TaskInfo, boolean)
     */
    public static void reportClick(TaskInfo taskInfo, boolean runByFormalMethod) {
        report(ACTION_CLICK, taskInfo, runByFormalMethod);
    }

    static void report(final String action, TaskInfo taskInfo, boolean runByFormalMethod) {
        // Views are reported only when stat is 0, because reportView always passes false. Clicks
        // can skip that check with runByFormalMethod.
        if (taskInfo != null && (runByFormalMethod || taskInfo.stat == 0)) {
            if (TaskUtils.isAdTask(taskInfo.id)) {
                String ex = taskInfo.cExt.adEx;
                MvLog.debug(TAG, "AnalyticUtils.report, action = %s, taskId = %d, name = %s, ex = %s",
                        action, taskInfo.id, taskInfo.name, ex);
                Context ctx = MiVipAppDelegate.getApp().getApplicationContext();
                Analytics analytics = Analytics.getInstance(ctx);
                AdAction adAction = Actions.newAdAction(action);
                String urlStr = null;
                // For any other action urlStr stays null, and addMonitorUrls only logs.
                if (StringUtils.equals(action, ACTION_VIEW)) {
                    urlStr = taskInfo.cExt.viewMonitorUrls;
                } else if (StringUtils.equals(action, ACTION_CLICK)) {
                    urlStr = taskInfo.cExt.clickMonitorUrls;
                }
                addMonitorUrls(adAction, action, urlStr);
                // "t" is the client clock in milliseconds at the moment of reporting.
                analytics.getTracker(CONFIG_KEY).track(
                        adAction.addParam("v", "sdk_1.0")
                                .addParam("e", action)
                                .addParam("t", System.currentTimeMillis())
                                .addParam("ex", ex));
            }
        }
    }

    static void addMonitorUrls(AdAction adAction, String action, String strUrls) {
        // A null or empty string adds no monitors and is only logged.
        if (!StringUtils.hasData(strUrls)) {
            MvLog.debug(TAG, "no monitor urls for %s", action);
        } else {
            // FORMAT: single-quoted JSON array, e.g. ['url1', 'url2']
            String jsonStr = strUrls.replace("'", "\"");
            List<String> monitorUrls = JsonParser.parseJsonArrayAsList(jsonStr, String.class);
            MvLog.debug(TAG, "add monitor urls for %s: %s",
                    action, Arrays.toString(monitorUrls.toArray()));
            adAction.addAdMonitor(monitorUrls);
        }
    }
}
