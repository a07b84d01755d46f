/*
 * Turns an IndexPageMessageInfo into a list message. Title, button caption, button color and
 * descriptions come from its dynamicDisplayItem, while the link and icon prefer the inherited
 * task's data and fall back to the dynamic item. The getters that read dynamicDisplayItem handle
 * its absence by returning an empty string, null, 0 or the default color.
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
import com.xiaomi.vip.utils.UiUtils;
import com.xiaomi.vip.utils.VipUtils;

@SuppressWarnings("UnusedDeclaration")
public class DynamicMessageInfo extends TaskMessageInfo {
    private IndexPageMessageInfo mInfo;
    private String mDragHint;
    private int mBtnDefaultColor;

    public DynamicMessageInfo(IndexPageMessageInfo messageInfo, String dragHint) {
        // Hands the flattened task and the message's own descriptions to the base class;
        // getDescriptions below returns the dynamic item's descriptions instead.
        super(messageInfo.flattenedTask, messageInfo.descriptions, "dynamic-item");
        mInfo = messageInfo;
        mDragHint = dragHint;
        // The default button color is read once, from the application's resources, when the object
        // is built.
        mBtnDefaultColor = MiVipAppDelegate.getApp().getResources().getColor(R.color.task_btn_color_default);
    }

    public String getDragHint() {
        return mDragHint;
    }

    @Override
    public String getTitle() {
        return mInfo.dynamicDisplayItem == null ? "": mInfo.dynamicDisplayItem.title;
    }

    @Override
    public String getButtonCaption() {
        return mInfo.dynamicDisplayItem == null ? "" : mInfo.dynamicDisplayItem.buttonTitle;
    }

    @Override
    public TaskUtils.TaskButtonInfo getButtonInfo(TaskConstraint constraint) {
        TaskUtils.TaskButtonInfo buttonInfo = new TaskUtils.TaskButtonInfo();
        buttonInfo.caption = getButtonCaption();
        // A non-empty buttonTxtColor is parsed, with the default color as the fallback if parsing
        // fails; when it is missing or empty, the default is used directly.
        buttonInfo.color = ((mInfo.dynamicDisplayItem != null && ContainerUtil.hasData(mInfo.dynamicDisplayItem.buttonTxtColor))
                ? UiUtils.parseColor(mInfo.dynamicDisplayItem.buttonTxtColor, mBtnDefaultColor)
                : mBtnDefaultColor);
        return buttonInfo;
    }

    @Override
    public BaseListAdapter.IHolderFactory getHolderFactory() {
        return DynamicMessageViewHolder.FACTORY;
    }

    @Override
    public int getLayoutId() {
        return R.layout.index_page_list_common_item;
    }

    @Override
    public DescriptionInfo[] getDescriptions() {
        return mInfo.dynamicDisplayItem != null ? mInfo.dynamicDisplayItem.description : null;
    }

    @Override
    public ExtInfo getExtension() {
        // The task's cExt wins when a task exists and its action is valid; otherwise the dynamic
        // item's buttonLink is used, or null when there is no dynamic item.
        return mTaskInfo != null && VipUtils.isValidAction(mTaskInfo.cExt)  ? mTaskInfo.cExt :
                (mInfo.dynamicDisplayItem != null ? mInfo.dynamicDisplayItem.buttonLink : null);
    }

    @Override
    public TaskInfo getTask() {
        return mTaskInfo;
    }

    @Override
    public int getRelatedHolderType() {
        return 1;
    }

    @Override
    public String getIconUrl() {
        // The task's image is used when it is non-empty; otherwise the dynamic item's iconUrl, or
        // null.
        return mTaskInfo != null && ContainerUtil.hasData(mTaskInfo.cImg)
                ? mTaskInfo.cImg : (mInfo.dynamicDisplayItem != null ? mInfo.dynamicDisplayItem.iconUrl
                : null);
    }

    public int getId() {
        // Returns 0 when there is no dynamic item.
        return mInfo.dynamicDisplayItem != null ? mInfo.dynamicDisplayItem.dynamicId : 0;
    }

    @Override
    public String toString() {
        return "DynamicMessageInfo:" + (mInfo == null ? "" : mInfo.toString());
    }
}
