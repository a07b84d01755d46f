/*
 * Names the taskType strings a task can carry and compares a task's type with one of them. A
 * normal task has the empty string.
 */
package com.xiaomi.vip.protocol;

import android.text.TextUtils;

/**
 * toString reports the group score via getScore, not the score field.
 */
public class TaskType {
    public static final String TYPE_NORMAL   = ""; // normal task has empty taskType.
    public static final String TYPE_ADS      = "AD_TASK";
    public static final String TYPE_COMBINE  = "CombineTask";
    public static final String TYPE_SHORTCUT = "shortcut";

    public static boolean isTaskTypeMatch(TaskInfo task, String type) {
        // TextUtils.equals does not treat null and "" as equal, so a task whose taskType is null
        // does not match TYPE_NORMAL.
        return TextUtils.equals(task.taskType, type);
    }
}
