/*
 * Spacer row of type 7 that inflates list_blank_item and binds no data.
 */
package com.xiaomi.vip.ui.tasklist;

import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.vip.R;

public class BlankItemInfo extends ItemInfo {
    private final long pos;

    public BlankItemInfo(long pos) {
        this.pos = pos;
    }

    @Override
    public int getType() {
        return 7;
    }

    @Override
    public View getView(TaskListAdapter adapter, View view, ViewGroup parent) {
        // The new or recycled view is returned as it is, since the blank layout has nothing to
        // fill.
        view = adapter.createItemView(view, BlankItemViewHolder.FACTORY, R.layout.list_blank_item, parent);
        return view;
    }
}
