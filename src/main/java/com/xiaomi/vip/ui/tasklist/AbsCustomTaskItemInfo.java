/*
 * Base for custom-styled task rows, reporting view type 2 unless a subclass overrides getType.
 */
package com.xiaomi.vip.ui.tasklist;

import com.xiaomi.vip.protocol.TaskInfo;

abstract class AbsCustomTaskItemInfo extends BasicTaskItemInfo {
    AbsCustomTaskItemInfo(TaskInfo task) {
        super(task);
    }

    @Override
    public int getType() {
        return 2;
    }

}
