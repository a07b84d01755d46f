/*
 * Wraps one task and its description lines as a message-list entry. It supplies the title, icon
 * URL, button caption and button state, and names TaskMessageViewHolder's factory and layout for
 * drawing it. The descriptions come from the task when it has its own, and otherwise from the ones
 * passed in. If both are empty, getDescriptions builds one description from the task's display
 * text and keeps it.
 */
package com.xiaomi.vip.ui.indexpage;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.R;
import com.xiaomi.vip.model.TaskConstraint;
import com.xiaomi.vip.protocol.DescriptionInfo;
import com.xiaomi.vip.protocol.ExtInfo;
import com.xiaomi.vip.protocol.IndexPageMessageInfo;
import com.xiaomi.vip.protocol.TaskInfo;
import com.xiaomi.vip.ui.BaseListAdapter;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.TaskUtils;

import java.util.Arrays;

/**
 * Entity of task type messages.
 */
public class TaskMessageInfo extends MessageBase {
    protected TaskInfo mTaskInfo;
    protected DescriptionInfo[] mDescriptionInfos;
    /**
     * TaskMessageViewHolder compares this case-insensitively with "dynamic-item" and "client-task"
     * to pick the click action.
     */
    private String mType;

    public TaskMessageInfo(final TaskInfo taskInfo, final DescriptionInfo[] descriptionInfos, final String type) {
        this.mTaskInfo = taskInfo;
        // The task's own descriptions win. The descriptionInfos parameter is used only when the
        // task or its descriptions are null.
        mDescriptionInfos = (mTaskInfo == null || mTaskInfo.descriptions == null? descriptionInfos: mTaskInfo.descriptions);
        this.mType = type;
    }

    public TaskMessageInfo(final IndexPageMessageInfo messageInfo) {
        // messageInfo must be non-null, since its fields are read directly.
        this(messageInfo.flattenedTask, messageInfo.descriptions, messageInfo.type);
    }

    public String getEntityType() {
        return mType;
    }

    @Override
    public String getTitle() {
        return mTaskInfo == null? null: mTaskInfo.name;
    }

    @Override
    public String getButtonCaption() {
        return TaskUtils.getTaskButtonCaption(mTaskInfo);
    }

    public TaskUtils.TaskButtonInfo getButtonInfo(final TaskConstraint taskConstraint) {
        return TaskUtils.getTaskButtonInfo(mTaskInfo, taskConstraint);
    }

    @Override
    public int getLayoutId() {
        return R.layout.index_page_swipe_message_list_item;
    }

    @Override
    public int getRelatedHolderType() {
        return 0;
    }

    @Override
    public BaseListAdapter.IHolderFactory getHolderFactory() {
        return TaskMessageViewHolder.FACTORY;
    }

    @Override
    public String getIconUrl() {
        // Returns null when there is no task or its image string is empty.
        return mTaskInfo != null && ContainerUtil.hasData(mTaskInfo.cImg)? mTaskInfo.cImg : null;
    }

    public DescriptionInfo[] getDescriptions() {
        // When empty, this replaces mDescriptionInfos with a one-element array built from the
        // task's display text. Later calls return that same cached array, so later changes to the
        // task do not show up here.
        if (ContainerUtil.isEmpty(mDescriptionInfos)) {
            mDescriptionInfos = new DescriptionInfo[1];
            DescriptionInfo description = new DescriptionInfo();
            description.text = TaskUtils.getTaskDisplayInfo(MiVipAppDelegate.getApp(), mTaskInfo);
            mDescriptionInfos[0] = description;
        }
        return mDescriptionInfos;
    }

    public ExtInfo getExtension() {
        // Returns null without a task; the holder passes it as is to TaskUtils.startAppOrWeb.
        return mTaskInfo != null? mTaskInfo.cExt: null;
    }


    public TaskInfo getTask() {
        return this.mTaskInfo;
    }

    @Override
    public String toString() {
        return "TaskMessageInfo{" +
                "mTaskInfo=" + mTaskInfo +
                ", mDescriptionInfos=" + Arrays.toString(mDescriptionInfos) +
                ", mType='" + mType + '\'' +
                '}';
    }
}
