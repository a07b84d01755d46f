/*
 * Data parsed from a push message's JSON content; type selects the executor, subtype refines task
 * pushes, and the tab and id fields feed each executor's matching and intent extras.
 */
package com.xiaomi.vip.push;

import com.xiaomi.vip.protocol.CommonTaskResult;
import com.xiaomi.vip.protocol.IProtocol;

public class PushNotify implements IProtocol {
    public String title;
    public String msg;
    public String type;
    public String subtype;
    public String tab;
    public long taskId;
    public int taskState;
    public long badgeId;
    public int specialId;
    public long groupId;
    public String activityOnBack;
    public boolean switchTab;
    public String tag;
    public CommonTaskResult endTaskResult;

    /**
     * Type values; PassThroughPushHelper compares them to type ignoring case, and a type matching
     * none of them gets no executor.
     */
    public static final String TYPE_TASK = "task";
    public static final String TYPE_BADGE = "badge";
    public static final String TYPE_TRAFFIC = "traffic";
    public static final String TYPE_SPECIAL_DETAIL = "specialDetail";

    /**
     * Subtypes are checked only when type is task; any other subtype, including none, selects the
     * task list executor.
     */
    public static final String SUBTYPE_DETAIL_ACTIVITY = "detail";
    public static final String SUBTYPE_GROUP_TASKS_ACTIVITY = "groupTasks";

    @Override
    public String toString() {
        return "PushNotify{" +
                "title='" + title + '\'' +
                ", msg='" + msg + '\'' +
                ", type='" + type + '\'' +
                ", subtype='" + subtype + '\'' +
                ", tab='" + tab + '\'' +
                ", taskId=" + taskId +
                ", taskState=" + taskState +
                ", badgeId=" + badgeId +
                ", specialId=" + specialId +
                ", groupId=" + groupId +
                ", activityOnBack='" + activityOnBack + '\'' +
                ", switchTab=" + switchTab +
                ", endTaskResult=" + endTaskResult +
                '}';
    }
}
