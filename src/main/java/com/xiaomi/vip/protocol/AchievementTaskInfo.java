/*
 * Describes the task behind a badge award; taskStatus is a string to compare with the three status
 * constants, and getAwardName returns taskName as the award's name.
 */
package com.xiaomi.vip.protocol;

import java.io.Serializable;

public class AchievementTaskInfo implements Serializable, IProtocol {
    public static final String STATUS_PENDING = "PendingAward";
    public static final String STATUS_FINISHED = "Finished";
    public static final String STATUS_EXPIRED = "Expired";

    public long taskId;
    public String taskName;
    public String taskStatus;

    public String getAwardName() {
        return taskName;
    }
}
