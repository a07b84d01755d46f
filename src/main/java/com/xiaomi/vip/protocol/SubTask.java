/*
 * One sub-task of a TaskCondition, with progress given as finishCount out of targetCount plus
 * optional extension and task details; toString leaves out taskInfo.
 */
package com.xiaomi.vip.protocol;

public class SubTask implements IProtocol {

    public long taskId;
    public String taskType;
    public String description;
    public int targetCount;
    public int finishCount;
    public TaskExtInfo cExt;
    public TaskInfo taskInfo;

    @Override
    public String toString() {
        return "SubTask{" +
            "taskId=" + taskId +
            ", taskType='" + taskType + '\'' +
            ", description='" + description + '\'' +
            ", targetCount=" + targetCount +
            ", finishCount=" + finishCount +
            ", cExt=" + cExt +
            '}';
    }

}
