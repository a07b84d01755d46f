/*
 * Presents one task group as UserTasks, overriding the normal-task hooks so the display list and
 * selector lookups both come from this group's own array.
 */
package com.xiaomi.vip.protocol;

import com.xiaomi.vip.model.ITaskSelector;
import com.xiaomi.vip.utils.TaskUtils;

import java.util.Arrays;
import java.util.List;

public class GroupTaskListInfo extends UserTasks {
    public TaskInfo[] taskList;
    public long groupId;
    public String name;

    @Override
    public List<TaskInfo> getNormalTaskList() {
        return TaskUtils.getDisplayTasks(taskList);
    }

    @Override
    public TaskInfo findInNormalTask(ITaskSelector selector) {
        return findInArray(taskList, selector);
    }

    @Override
    public String toString() {
        return "GroupTaskListInfo{" +
                "taskList=" + Arrays.toString(taskList) +
                ", groupId=" + groupId +
                ", name=" + name +
                ", banners=" + Arrays.toString(banners) +
                '}';
    }
}
