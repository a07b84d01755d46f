/*
 * Marks tasks the device cannot do as unavailable by setting their stat to -1, and can report them
 * to the server. filterInvalidTasks walks the normal task list and checks each task that has cExt
 * and a stat of 0. It first checks the referenced app's availability and version range, then
 * whether a shortcut task's shortcut already exists. IDs invalidated by the app checks are joined
 * with commas and sent in one HIDE_TASK request when the constructor flag is set.
 */
package com.xiaomi.vip.utils;

import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.model.CommandCenter;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.TaskInfo;
import com.xiaomi.vip.protocol.TaskType;
import com.xiaomi.vip.protocol.UserTasks;

import java.util.List;

public class TaskFilter {
    private static final String COMMA = ",";
    private static final Object TAG = "TaskFilter";

    /**
     * When false, tasks are still marked unavailable locally, but no IDs are collected or sent.
     */
    private final  boolean mSentHideTaskCommand;

    public TaskFilter(boolean sendHideTaskCmdIfNeed) {
        this.mSentHideTaskCommand = sendHideTaskCmdIfNeed;
    }

    public void filterInvalidTasks(UserTasks taskResult) {

        List<TaskInfo> taskList = taskResult.getNormalTaskList();  // 获取普通的任务

        if (!ContainerUtil.isEmpty(taskList)) {
            StringBuilder invalidTaskIds = new StringBuilder();
            for (TaskInfo task: taskList) {
                // Tasks without cExt, or whose stat is already non-zero, are skipped.
                if (task.cExt != null && task.stat == 0) {
                    filterTaskByApp(task, invalidTaskIds);   // 过滤App
                    filterShortcutTask(task);  // 过滤快捷方式
                }
            }

            // Shortcut tasks set to -1 are never added to invalidTaskIds, so they are hidden only
            // locally.
            if (mSentHideTaskCommand && invalidTaskIds.length() > 0) {
                CommandCenter.sendSimpleRequest(VipRequest.buildRequest(RequestType.HIDE_TASK)
                        .setParams(invalidTaskIds.toString()));
            }
        }
    }

    /**
     * Only tasks that name an app are checked. The version range is checked only if the
     * availability check left the task valid.
     */
    private void filterTaskByApp(TaskInfo task, StringBuilder invalidTaskIds) {
        if (!TextUtils.isEmpty(task.cExt.app)) {
            PackageInfo pkgInfo = VipUtils.getPackageInfo(task.cExt.app);
            filterTaskAvailability(task, pkgInfo); // 过滤不可用的任务
            if (task.isValid()) {
                filterAppVersion(task, pkgInfo);  // 过滤 App version
            }

            if (mSentHideTaskCommand && !task.isValid()) {
                // Example: invalid ids 12 and 15 build "12,15"; a comma goes only before each
                // later id.
                if (invalidTaskIds.length() > 0) {
                    invalidTaskIds.append(COMMA);
                }
                invalidTaskIds.append(task.id);
            }
        }
    }

    private void filterShortcutTask(TaskInfo task) {
        if (TaskType.isTaskTypeMatch(task, "shortcut")) {
            ShortcutUtils.ShortCutInfo shortcut = ShortcutUtils.checkShortcut(MiVipAppDelegate.getApp());
            if (shortcut.existed) {
                logUpdateState(task, -1, "Make unavailable for short existed");
                task.stat = -1;
            }
        }
    }

    private void filterTaskAvailability(TaskInfo task, PackageInfo pkgInfo) {
        if (TaskUtils.isTaskUnavailable(task, pkgInfo != null)) {
            logUpdateState(task, -1, "Task not available");
            task.stat = -1;
        }
    }

    private void filterAppVersion(TaskInfo task, PackageInfo pkgInfo) {
        int appVersion = 0;
        if (task.isValid() && pkgInfo != null
                && (task.cExt.appVersionFrom != 0 || task.cExt.appVersionTo != 0)) {
            appVersion = pkgInfo.versionCode;
            // A bound of 0 or less means no limit on that side. Example: from 100 and to 0 rejects
            // versionCode 99 and accepts any code of 100 or more.
            if ((task.cExt.appVersionFrom > 0 && appVersion < task.cExt.appVersionFrom)
                    || (task.cExt.appVersionTo > 0 && appVersion > task.cExt.appVersionTo)) {
                logUpdateState(task, -1, "Make unavailable for version invalid");
                task.stat = -1;
            }
        }
    }


    public static void logUpdateState(TaskInfo task, int state, String reason) {
        // Called before the stat changes, so task.stat still shows the old value in the log.
        MvLog.info(TAG, "%s Update task %s %s state from %s to %s", reason == null ? "" : reason, task.id, task.name, task.stat, state);
    }

}
