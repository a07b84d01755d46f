/*
 * Derives display values for targets and their finish rules: background and foreground colors,
 * button text, award text and remaining-time strings, plus navigation when a rule is tapped.
 * Colors start from a resource default and are replaced by the target's extension color or a
 * server-configured finished color. Foreground colors come from shifting the background's hue,
 * saturation and value in HSV space. Remaining time is counted from the target's expireTime
 * against the current clock. It also rewrites the cached task-group list so that a group's
 * taskCount matches a freshly loaded task list.
 */
package com.xiaomi.vip.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.R;
import com.xiaomi.vip.data.CacheManager;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.protocol.GroupTaskListInfo;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.SysConfig;
import com.xiaomi.vip.protocol.TargetGroupListInfo;
import com.xiaomi.vip.protocol.TargetGroupListInfo.TargetGroupInfo;
import com.xiaomi.vip.protocol.TargetInfo;
import com.xiaomi.vip.protocol.TargetInfo.TargetExtensionInfo;
import com.xiaomi.vip.protocol.TargetInfo.TargetFinishRule;
import com.xiaomi.vip.protocol.TaskInfo;
import com.xiaomi.vip.protocol.UserTasks;
import com.xiaomi.vip.ui.tabs.BaseTabActivity;
import com.xiaomi.vip.ui.tasklist.TaskListActivity;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class TargetUtils {

    private static final String TAG = "TargetUtils";

    /** 一天的秒数 */
    public static final long DAY_SEC = TimeUnit.DAYS.toSeconds(1);

    public static final long HOUR_SEC = TimeUnit.HOURS.toSeconds(1);

    public static final long MINUTE_SEC = TimeUnit.MINUTES.toSeconds(1);

    /**
     * Value and saturation shifts are in percent, since transformColor divides them by 100: -30
     * lowers HSV value by 0.3, and 60 raises saturation by 0.6.
     */
    public static final int DEFAULT_INC_V = -30;  // 明度

    public static final int DEFAULT_INC_S = 60;  // 饱和度

    private static SparseIntArray sTransformColorCache = new SparseIntArray();

    private TargetUtils() {

    }

    /**
     * index must lie within targetFinishRules. A finished rule wins over the extension color, and
     * the current color is passed as UiUtils.parseColor's fallback.
     */
    public static int getBackgroundColor(TargetInfo target, int index) {
        TargetFinishRule rule = target.targetFinishRules[index];
        int color = getDefaultBgColor();
        if (isFinished(rule)) {
            color = getTaskFinishedBgColor();
        } else if (target.extension != null) {
            color = UiUtils.parseColor(target.extension.color, color);
        }

        return color;
    }

    /** 获取默认的任务颜色 */
    private static int getDefaultBgColor() {
        return MiVipAppDelegate.getApp().getResources().getColor(R.color.list_item_color_blue);
    }

    public static int getBackgroundColor(TargetInfo target) {
        int color = getDefaultBgColor();
        if (target.extension != null) {
            color = UiUtils.parseColor(target.extension.color, color);
        }

        return color;
    }

    public static boolean isFinished(TargetFinishRule rule) {
        // A rule counts as finished once finishCount reaches targetCount, so a targetCount of 0 is
        // finished from the start.
        return rule.finishCount >= rule.targetCount;
    }

    public static boolean isFinished(TargetInfo target) {
        // This is target-level status, separate from the rule counts: only status 2 means
        // finished.
        return target.status == 2;
    }


    public static int getTaskFinishedBgColor() {
        SysConfig sysConfig = VipModel.getSysConfig();
        int c = MiVipAppDelegate.getApp().getResources().getColor(R.color.black_alpha_10);
        // The SysConfig color replaces the resource color only when the config is loaded and its
        // string has data.
        if (sysConfig != null && ContainerUtil.hasData(sysConfig.targetFinishedColor)) {
            c = UiUtils.parseColor(sysConfig.targetFinishedColor, c);
        }

        return c;
    }

    public static int getTaskFinishedFgColor() {
        return MiVipAppDelegate.getApp().getResources().getColor(R.color.text_color_gray_1);
    }

    public static String getButtonText(TargetFinishRule rule) {
        String text;
        if (isFinished(rule)) {
            text = rule.extension != null && ContainerUtil.hasData(rule.extension.doneBtnTxt)
                    ? rule.extension.doneBtnTxt
                    : MiVipAppDelegate.getApp().getString(R.string.done);
        } else {
            // Unfinished rules show progress: finishCount 3 and targetCount 5 give "3/5".
            text = rule.finishCount + "/" + rule.targetCount;
        }

        return text;
    }

    public static void handleFinishRuleAction(Context context, TargetFinishRule rule) {
        // A tap on a null or already-finished rule does nothing.
        if (rule == null || isFinished(rule)) {
            return;
        }

        // Group rules open the task list for that group id; other rules open the task detail for
        // the rule's task.
        if (rule.isGroup()) {
            Intent intent = new Intent(context, TaskListActivity.class);
            intent.putExtra("group", rule.groupId);
            VipUtils.startActivity(context, intent);
        } else {
            TaskUtils.startTaskDetailActivityByGroupId(context, rule.taskId, rule.groupId);
        }
    }

    public static int calcForegroundColor(TargetInfo target) {
        int defaultInch = 0;
        int incS = DEFAULT_INC_S;
        int incV = DEFAULT_INC_V;
        if (target.extension != null) {
            TargetExtensionInfo ext = target.extension;
            // Custom shifts apply only when all three are non-zero. If any one is 0, the defaults
            // are kept for all three, with a hue shift of 0.
            if (ext.incH != 0 && ext.incS != 0 && ext.incV != 0) {
                defaultInch = ext.incH;
                incS = ext.incS;
                incV = ext.incV;
            }
        }

        int defaultBgColor = getBackgroundColor(target);
        return calForegroundColor(target, defaultBgColor, defaultInch, incS, incV);
    }

    /**
     * Example: pure red is HSV (0, 1.0, 1.0). Saturation +0.6 gives 1.6, clamped to 1.0, and value
     * -0.3 gives 0.7, a darker red.
     */
    public static int calcForegroundColor(int color) {
        return transformColor(0, DEFAULT_INC_S, DEFAULT_INC_V, color);
    }

    public static int calForegroundColor(TargetInfo target, int defaultBgColor, int incH,
                                         int incS, int incV) {
        int color = defaultBgColor;
        if (target.extension != null && ContainerUtil.hasData(target.extension.color)) {
            color = UiUtils.parseColor(target.extension.color, color);
        }

        return transformColor(incH, incS, incV, color);
    }

    /**
     * Hue is shifted in degrees, while saturation and value are shifted in hundredths.
     * Out-of-range results are first logged by checkHSV and then clamped, hue to 0..360 and the
     * other two to 0..1.
     */
    private static int transformColor(int incH, int incS, int incV, int color) {
        int nc = sTransformColorCache.get(color);
        if (nc == 0) {
            float hsv[] = new float[3];
            Color.colorToHSV(color, hsv);
            hsv[0] += incH;
            hsv[1] += 1.0f * incS / 100;
            hsv[2] += 1.0f * incV / 100;
            checkHSV(hsv);

            // Hue is clamped rather than wrapped: 350 shifted by 20 gives 360, not 10.
            hsv[0] = correct(hsv[0], 0.0f, 360.0f);
            hsv[1] = correct(hsv[1], 0.0f, 1.0f);
            hsv[2] = correct(hsv[2], 0.0f, 1.0f);

            int result = Color.HSVToColor(hsv);
            sTransformColorCache.put(color, nc);
            nc = result;
        }

        return nc;
    }

    private static float correct(float value, float min, float max) {
        return Math.min(max, Math.max(min, value));
    }

    private static void checkHSV(float[] hsv) {
        if (isOutOfBound(hsv[0], 0.0f, 360.0f)
                || isOutOfBound(hsv[1], 0.0f, 1.0f)
                || isOutOfBound(hsv[2], 0.0f, 1.0f)) {
            MvLog.warn(TAG, "Hue invalid Hue %s, Saturation %s, Value %s", hsv[0], hsv[1], hsv[2]);
        }
    }

    private static boolean isOutOfBound(float value, float min, float max) {
        return value < min || value > max;
    }
    public static boolean hasAwards(TargetInfo targetInfo) {
        return ContainerUtil.hasData(targetInfo.awardNameList);
    }

    public static String getAwards(TargetInfo target) {
        // Award names are joined with single spaces; a target with no awards gives an empty
        // string.
        return hasAwards(target) ? TextUtils.join(" ", target.awardNameList) : "";
    }

    /** 剩余多少毫秒 */
    public static long getLeftMillis(TargetInfo target) {
        long left = target.expireTime - System.currentTimeMillis();
        // Expired targets report 0 rather than a negative count.
        return Math.max(0, left);
    }

    /** 剩余多少秒 */
    public static long getLeftSeconds(TargetInfo target) {
        long leftMillis = getLeftMillis(target);
        return TimeUnit.MILLISECONDS.toSeconds(leftMillis);
    }

    /**
     * 人性化的文本展示
     */
    public static String getReadableLeftTime(TargetInfo target) {
        String leftTimeText;
        long left = getLeftSeconds(target);  // 剩余多少秒
        // Zero seconds left, including any expired target, yields no text.
        if (left == 0) {
            leftTimeText = "";
        } else if (left > DAY_SEC) {
            int leftDays = (int) (left / DAY_SEC);   // 剩余多少天
            leftTimeText = MiVipAppDelegate.getApp().getResources().getQuantityString(R.plurals.refresh_in_duration_x_day, leftDays, leftDays);
        } else {
            long hour = left / HOUR_SEC;  // 剩余多少小时
            // Example: 3725 seconds gives hour 1, min (3725 - 3600) / 60 = 2, and second 3725 % 60
            // = 5.
            long min = (left - (hour * HOUR_SEC)) / MINUTE_SEC;  // 剩余多少分钟
            long second = left % MINUTE_SEC;
            leftTimeText = MiVipAppDelegate.getApp().getString(R.string.refresh_in_duration_x_sec, hour, min, second);
        }

        return leftTimeText;
    }


    public static boolean shouldDiscardAwardPopups(BaseTabActivity targetActivity, int tabId) {
        // True when the activity is not the app's top activity, is null, is destroyed, or shows
        // another tab. The null check comes before isDestroyed(), so a null activity never reaches
        // that call.
        return VipModel.getAppTopAct() != targetActivity
                || targetActivity == null
                || targetActivity.isDestroyed()
                || targetActivity.getCurrentTabId() != tabId;
    }

    /** 更新任务组缓存 */
    public static void updateTargetGroupCache(UserTasks taskResult, List<TaskInfo> result) {
        // Only group task lists touch the cache. The matching group's taskCount becomes
        // result.size(), and the whole group list is written back under TASK_GROUPS even when no
        // group id matched.
        if (taskResult instanceof GroupTaskListInfo) {
            GroupTaskListInfo groupTaskList = (GroupTaskListInfo) taskResult;
            TargetGroupListInfo groupListInfo = VipModel.getTaskGroups();  // 获取任务组
            if (groupListInfo != null && !ContainerUtil.isEmpty(groupListInfo.groups)) {
                for (TargetGroupInfo group: groupListInfo.groups) {
                    if (group.groupId == groupTaskList.groupId) {
                        // 更新任务数目
                        group.taskCount = result.size();
                        break;
                    }
                }
                CacheManager.cacheData(RequestType.TASK_GROUPS, groupListInfo, null);
            }
        }
    }
}
