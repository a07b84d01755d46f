/*
 * Custom task row with a banner image that inflates task_list_custom_image_item and binds through
 * a CustomItemWithImageViewHolder.
 */
package com.xiaomi.vip.ui.tasklist;

import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.vip.R;
import com.xiaomi.vip.protocol.TaskInfo;

class CustomTaskWithImageTaskItemInfo extends AbsCustomTaskItemInfo {
    CustomItemWithImageViewHolder holder;

    CustomTaskWithImageTaskItemInfo(TaskInfo task) {
        super(task);
    }

    @Override
    public View getView(TaskListAdapter adapter, View view, ViewGroup parent) {
        view = adapter.createItemView(view, CustomItemWithImageViewHolder.FACTORY,
                R.layout.task_list_custom_image_item, parent);
        holder = (CustomItemWithImageViewHolder) view.getTag();
        holder.updateUI(adapter.getImageLoader(), this);
        return view;
    }

    /**
     * Overrides the inherited type 2 with 3, because this row uses a different layout and holder
     * from CustomTaskItemInfo.
     */
    @Override
    public int getType() {
        return 3;
    }

}
