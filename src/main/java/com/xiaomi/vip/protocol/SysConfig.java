/*
 * Client configuration parsed for SYS_CONFIG: labels, colors, task page settings, tab and group
 * titles, ads and permission data. The two nested classes only hold title strings for the target
 * tabs and for the task state groups.
 */
package com.xiaomi.vip.protocol;

import java.util.Arrays;

public class SysConfig implements IProtocol {

    public String specialTasksLabel;
    /**
     * Default order of TaskExtInfo position flags, with values 8, 32, 2, 1 and 4, kept unless
     * something assigns another array; its entries are the same bits that TaskExtInfo.getPosition
     * masks for.
     */
    public long[] posOrder = {TaskExtInfo.POS_V2_CUSTOM, TaskExtInfo.POS_V2_TRAFFIC_PISCES, TaskExtInfo.POS_V2_SPECIAL_TASK, TaskExtInfo.POS_V2_LIMIT_TASK, TaskExtInfo.POS_V2_AUTO_COMPLETE};
    public String thumbBaseUrl;
    public String targetFinishedColor;
    public String defaultTaskPage;
    public String[] taskPageResource;
    public TargetTabTitles targetTabTitles;
    public TaskStateGroupTitles taskStateGroupTitles;
    public AdsConfig ads;
    public PermissionResult permission;

    @Override
    public String toString() {
        return "SysConfig{" +
            "specialTasksLabel='" + specialTasksLabel + '\'' +
            ", posOrder=" + Arrays.toString(posOrder) +
            ", thumbBaseUrl='" + thumbBaseUrl + '\'' +
            ", targetFinishedColor='" + targetFinishedColor + '\'' +
            ", defaultTaskPage='" + defaultTaskPage + '\'' +
            ", taskPageResource=" + Arrays.toString(taskPageResource) +
            ", targetTabTitles=" + targetTabTitles +
            ", taskStateGroupTitles=" + taskStateGroupTitles +
            ", ads=" + ads +
            ", permission=" + permission +
            '}';
    }

    public static class TargetTabTitles {
        public String suggests;
        public String targets;
        public String groups;
    }

    public static class TaskStateGroupTitles {
        public String ongoing;
        public String available;
        public String awardable;
    }
}
