/*
 * Holds the views of one task row and fills them from a CommonTaskItemInfo: name, display info,
 * optional ad tag, icon, divider and action button. The button's caption, color and enablement
 * come from TaskUtils using the adapter's TaskConstraint. When the button is enabled, the adapter
 * becomes its click listener and the holder becomes its tag. A loading spinner replaces the
 * caption while QueryMonitorManager holds any monitored request type for the task.
 */
package com.xiaomi.vip.ui.tasklist;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.R;
import com.xiaomi.vip.model.QueryMonitorManager;
import com.xiaomi.vip.model.TaskConstraint;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.TaskInfo;
import com.xiaomi.vip.ui.BaseListAdapter;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.TaskUtils;
import com.xiaomi.vip.utils.UiUtils;
import com.xiaomi.vip.utils.ViewHolderCreator;

import java.util.Set;

class TaskViewHolder {
    public static final BaseListAdapter.IHolderFactory FACTORY = new ViewHolderCreator(TaskViewHolder.class);

    ImageView icon;
    TextView desc;
    TextView info;
    Button button;
    View progress;

    TextView ads;

    TaskInfo task;

    View divider, itemView;

    public TaskViewHolder(View view) {
        itemView = view;
        icon = (ImageView)view.findViewById(R.id.icon);
        desc = (TextView)view.findViewById(R.id.desc);
        info = (TextView)view.findViewById(R.id.info);
        button = (Button)view.findViewById(R.id.btn);
        progress = view.findViewById(R.id.btn_loading);
        ads = (TextView)view.findViewById(R.id.ads_identifier);

        // After layout, the button's touch area is grown by large_margin on every side within
        // itemView, because a negative inset enlarges the rect. For example, a 100×40 button with
        // a 16px margin becomes 132×72.
        UiUtils.waitLayoutComplete(new UiUtils.OnLayoutCompleteListener() {
            @Override
            public void onLayoutComplete(boolean success) {
                UiUtils.enlargeHitRect(button, itemView, new UiUtils.EnlargeHitRectListener() {
                    @Override
                    public Rect getExpandedHitRect(View smallView, View parentView, Rect srcRect) {
                        Resources res = MiVipAppDelegate.getApp().getResources();
                        srcRect.inset(-res.getDimensionPixelSize(R.dimen.large_margin), -res.getDimensionPixelSize(R.dimen.large_margin));
                        return srcRect;
                    }
                });
            }
        }, button, itemView, view);

        divider = view.findViewById(R.id.item_divider);
    }

    /**
     * Makes icon, texts and button invisible while they keep their layout space. Progress, ads and
     * divider are not touched.
     */
    void hide() {
        icon.setVisibility(View.INVISIBLE);
        desc.setVisibility(View.INVISIBLE);
        info.setVisibility(View.INVISIBLE);
        button.setVisibility(View.INVISIBLE);
    }

    public View updateUI(TaskListAdapter adapter, CommonTaskItemInfo item) {
        View view = itemView;

        // Compared by reference. When the holder was last bound to a different task object, the
        // mismatch is logged and the item's task is adopted.
        if (task != item.task) {
            MvLog.error(this, "Inconsistent %s != %s", task.id, item.task.id);
            task = item.task;
        }

        TaskUtils.monitorDownloadProgressIfNeed(task);

        desc.setText(task.name);
        info.setText(TaskUtils.getTaskDisplayInfo(adapter.getContext(), task));

        // Advertisement id update
        if (ads != null) {
            TaskUtils.AdsInfoHolder holder = adapter.getAdsHolder();
            TaskUtils.AdsInfo.updateAdsView(MiVipAppDelegate.getApp(), holder, task, ads);
        }

        setButton(adapter);

        adapter.setTaskIcon(task, icon);

        divider.setVisibility(!item.showDivider ? View.GONE : View.VISIBLE);

        return view;
    }

    public void setButton(TaskListAdapter adapter) {
        // The button is shown again because hide may have made it invisible on a reused row.
        button.setVisibility(View.VISIBLE);

        TaskUtils.TaskButtonInfo btn = TaskUtils.getTaskButtonInfo(task, adapter.getTaskConstraint());
        // With no button info, the caption and color from the previous bind stay on the button.
        if (btn != null) {
            button.setTextColor(btn.color);
            button.setText(btn.caption);
        } else {
            MvLog.warn(this, "failed to get task button caption %s %s %s %s", task.id, task.name, task.getPosition(), task.stat);
        }

        // Not focusable, so the button does not take focus away from the list row.
        button.setFocusable(false);

        //set button click
        if (TaskUtils.isButtonEnabled(task, adapter.getTaskConstraint())) {
            button.setOnClickListener(adapter);
            button.setTag(this);
        } else {
            button.setTextColor(TaskUtils.getTaskButtonColor().grayColor);
            button.setOnClickListener(null);
        }

        // 显示查询中菊花（开启显示PRG bar）
        Set<RequestType> monitor = QueryMonitorManager.getMonitorType(task.id);
        // The spinner shows whenever any request type is being monitored for this task id.
        showButtonProgress(ContainerUtil.hasData(monitor), adapter.getTaskConstraint());
    }

    /**
     * Acts only on visibility changes. Showing clears the caption only if the spinner was GONE,
     * and hiding restores the caption and color only if it was VISIBLE, so repeated calls with the
     * same flag do nothing.
     */
    public void showButtonProgress(boolean show, TaskConstraint constraint) {
        if (show) {
            if (progress.getVisibility() == View.GONE) {
                button.setText(null);
                progress.setVisibility(View.VISIBLE); // 需要显示进度
            }
        } else {
            if (progress.getVisibility() == View.VISIBLE) {
                TaskUtils.TaskButtonInfo btn = TaskUtils.getTaskButtonInfo(task, constraint);
                if (btn != null) {
                    button.setText(btn.caption);
                    button.setTextColor(btn.color);
                    MvLog.info(this, "set button caption to %s for  %s %s %s %s color 0x%08x", btn.caption, task.id, task.name, task.getPosition(), task.stat, btn.color);
                } else {
                    MvLog.warn(this, "failed to get task button caption %s %s %s %s", task.id, task.name, task.getPosition(), task.stat);
                }
                progress.setVisibility(View.GONE);
            }
        }
    }


    // Debug.
    @Override
    public String toString() {
        return "taskId : " + task.id + ", " + task.name + ", state " + task.stat;
    }
}
