/*
 * Wraps the SubTask array that makes up a task's condition, with a toString that lists each entry.
 */
package com.xiaomi.vip.protocol;

import java.util.Arrays;

public class TaskCondition implements IProtocol {

    public SubTask[] subTaskList;

    @Override
    public String toString() {
        return "TaskCondition{" +
            "subTaskList=" + Arrays.toString(subTaskList) +
            '}';
    }
}
