/*
 * Section header row of type 0 that copies a group's main title and subtitle at construction and
 * binds them through a TaskHeaderHolder.
 */
package com.xiaomi.vip.ui.tasklist;

import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.vip.R;

class HeaderItemInfo extends ItemInfo {
    public TaskHeaderHolder headerHolder;

    public String title;
    public String subTitle;

    HeaderItemInfo(TaskItemsDataPreprocessor.ItemGroup group) {
        title = group.mainTitle;
        subTitle = group.subTitle;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public View getView(TaskListAdapter adapter, View view, ViewGroup parent) {
        view = adapter.createItemView(view, TaskHeaderHolder.FACTORY, R.layout.task_list_header);
        // Binding is skipped when createItemView returns null, and the null is passed back to the
        // caller.
        if (view != null) {
            headerHolder = (TaskHeaderHolder) view.getTag();
            headerHolder.updateUI(adapter.getContext(), this);
        }
        return view;
    }
}
