/*
 * Reports a new stat for one task id, together with an array of class ids. toString prints the
 * array contents through Arrays.toString.
 */
package com.xiaomi.vip.protocol;

import java.util.Arrays;

public class UpdatedTaskInfo implements IProtocol {
    public long taskId;
    public long[] classIds;
    public int stat;

    @Override
    public String toString() {
        return "UpdatedTaskInfo{" +
                "taskId=" + taskId +
                ", stat=" + stat +
                ", classIds=" + Arrays.toString(classIds) +
                '}';
    }
}
