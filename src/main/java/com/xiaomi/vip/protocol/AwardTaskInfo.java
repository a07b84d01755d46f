/*
 * Extends task score data with the user, the task id, an integer status, the list of prizes and
 * prompt info for one award task.
 */
package com.xiaomi.vip.protocol;

import java.util.Arrays;

/**
 * 奖品任务数据项
 */
public class AwardTaskInfo extends TaskScore {


    /**
     * Status values run from -1 to 4 and are compared against taskStatus; AwardPackage reuses -1,
     * 2, 3 and 4 for its own states.
     */
    public static final int STATUS_UNAVAILABLE = -1;
    public static final int STATUS_NEW = 0;
    public static final int STATUS_ONGOING = 1;
    public static final int STATUS_AWARD = 2;
    public static final int STATUS_EXPIRED = 3;
    public static final int STATUS_DONE = 4;

    public UserInfo userInfo;
    public long taskId;
    public int taskStatus;
    public AwardInfo[] awards;
    public PromptInfo pExt;

    public PromptInfo getPromptInfo() {
        return pExt;
    }

    @Override
    public String toString() {
        return "AwardTaskInfo{" +
                "userInfo=" + userInfo +
                ", taskId=" + taskId +
                ", taskStatus=" + taskStatus +
                ", awards=" + Arrays.toString(awards) +
                ", pExt=" + pExt +
                '}';
    }

}
