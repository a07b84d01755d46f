/*
 * Groups tasks under one class identifier with a main and a sub title; the array is kept as
 * received and filtered only when display tasks are asked for.
 */
package com.xiaomi.vip.protocol;

import com.xiaomi.vip.utils.TaskUtils;

import java.util.Arrays;
import java.util.List;

public class ClassifiedTasks implements IProtocol {
    public TaskInfo[] taskList;
    public String mainTitle;
    public String subTitle;
    public long classId;

    /**
     * Delegates to TaskUtils on each call, so the list is rebuilt from taskList every time rather
     * than cached.
     */
    public List<TaskInfo> getDisplayTasks() {
        return TaskUtils.getDisplayTasks(taskList);
    }

    @Override
    public String toString() {
        return "ClassifiedTasks{" +
                "taskList=" + Arrays.toString(taskList) +
                ", mainTitle='" + mainTitle + '\'' +
                ", subTitle='" + subTitle + '\'' +
                ", classId=" + classId +
                '}';
    }
}
