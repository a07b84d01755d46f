/*
 * Custom task row of type 2, inherited from its base, that inflates task_list_custom_item and
 * binds its task through the CustomItemViewHolder read from the view's tag.
 */
package com.xiaomi.vip.ui.tasklist;

import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.vip.R;
import com.xiaomi.vip.protocol.TaskInfo;

class CustomTaskItemInfo extends AbsCustomTaskItemInfo {
    /**
     * Holder from the last getView; null until the row is first drawn.
     */
    CustomItemViewHolder holder;

    CustomTaskItemInfo(TaskInfo taskInfo) {
        super(taskInfo);
    }

    @Override
    public View getView(TaskListAdapter adapter, View view, ViewGroup parent) {
        view = adapter.createItemView(view, CustomItemViewHolder.FACTORY,
                R.layout.task_list_custom_item, parent);
        holder = (CustomItemViewHolder) view.getTag();
        holder.updateUI(adapter.getImageLoader(), this);
        return view;
    }
}
