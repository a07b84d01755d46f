/*
 * Logs diagnostic snapshots through MvLog at debug or info level. For task lists, each task is
 * printed with its index, the caller's label and its id, state and grey fields, followed by the
 * list size. For an ARGB colour, it prints the colour in hex and then each channel. The UserTasks
 * overload only forwards its normal task list to the list version.
 */
package com.xiaomi.vip.utils;

import android.graphics.Color;

import com.xiaomi.vip.protocol.TaskInfo;
import com.xiaomi.vip.protocol.UserTasks;
import com.xiaomi.vip.ui.tasklist.TaskItemsDataPreprocessor;

import java.util.List;

/**
 * 调试单元
 */

public class DebugUtils {
    private static final Object TAG = DebugUtils.class.getSimpleName();

    private DebugUtils() {

    }

    /**
     * 调试任务状态用
     */
    public static void printTaskStates(UserTasks data, String from) {
        // A null UserTasks logs nothing, unlike an empty list, which logs a zero size.
        if (data != null) {
            printTaskStates(data.getNormalTaskList(), from);
        }
    }

    /**
     * 遍历任务列表中任务的状态，打印信息到log
     */
    public static void printTaskStates(List<TaskInfo> tasks, String from) {
        // Here a null label is replaced by an empty string. printTaskShowInfoStates does not do
        // this.
        if (from == null) {
            from = "";
        }
        if (ContainerUtil.isEmpty(tasks)) {
            MvLog.debug(TAG, "%s tasks size is 0", from);
        } else {
            int size = ContainerUtil.getSize(tasks);
            for (int i = 0; i < size; i++) {
                TaskInfo t = tasks.get(i);
                // The identity-based hashCode helps tell apart TaskInfo objects whose fields print
                // the same.
                MvLog.debug(TAG, "%s %s normal task %s state %s, position %s, grey %s, %s, syshash %s", i, from, t.id, t.stat, t.getPosition(), t.grey, t.name, t.hashCode());
            }
            MvLog.debug(TAG, "%s normal task size is %s", from, size);
        }
    }

    public static void printTaskShowInfoStates(List<TaskItemsDataPreprocessor.TaskShowInfo> tasks, String from) {
        if (ContainerUtil.isEmpty(tasks)) {
            MvLog.debug(TAG, "%s taskshowinfo size is 0", from);
        } else {
            int size = ContainerUtil.getSize(tasks);
            for (int i = 0; i < size; i++) {
                TaskItemsDataPreprocessor.TaskShowInfo t = tasks.get(i);
                MvLog.debug(TAG, "%s %s task %s state %s, grey %s, %s", i, from, t.id, t.stat, t.grey, t.name);
            }
            MvLog.debug(TAG, "%s task size is %s", from, size);
        }
    }

    public static void printRGB(int color, String tag) {
        // For example, 0x80FF0000 logs hex 80ff0000 with A 128, R 255, G 0 and B 0.
        MvLog.info(TAG, "%s color %s, A %s, R %s, G %s, B %s", tag, Integer.toHexString(color), Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color));
    }
}
