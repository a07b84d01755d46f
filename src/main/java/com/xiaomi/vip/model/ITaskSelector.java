/*
 * Filter callback that returns true when the given task should be kept.
 */
package com.xiaomi.vip.model;

import com.xiaomi.vip.protocol.TaskInfo;

public interface ITaskSelector {
    public boolean select(TaskInfo taskInfo);
}
