/*
 * Result of TASK_GROUPS: an array of groups, each with an id, name, icon, task count, extension
 * text and position.
 */
package com.xiaomi.vip.protocol;

public class TargetGroupListInfo implements IProtocol {

    public TargetGroupInfo[] groups;

    public static class TargetGroupInfo implements IProtocol {
        public long groupId;
        public String groupName;
        public String iconUrl;
        public int taskCount;
        public String extension;
        public int position;
    }

}
