/*
 * Shared base for list rows that wrap one TaskInfo, with a divider flag that defaults to shown.
 */
package com.xiaomi.vip.ui.tasklist;

import com.xiaomi.vip.protocol.TaskInfo;

abstract class BasicTaskItemInfo extends ItemInfo {
    public TaskInfo task;
    public boolean showDivider = true;

    BasicTaskItemInfo(TaskInfo task) {
        this.task = task;
    }
}
