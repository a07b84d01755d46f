/*
 * Adapter over RecordItem rows that sends each row to a gap, separator or detail holder according
 * to its type. The view type is the item type's enum value, so ListView recycles views only
 * between rows of the same kind.
 */
package com.xiaomi.vip.ui.recorder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.vip.model.recorder.RecordItem;
import com.xiaomi.vip.ui.BaseListAdapter;
import com.xiaomi.vip.utils.ContainerUtil;

import java.util.ArrayList;
import java.util.List;

public class RecordEventDetailAdapter extends BaseListAdapter {

    private List<RecordItem> items = new ArrayList<>();

    public RecordEventDetailAdapter(Context ctx) {
        super(ctx);
    }

    public void setData(List<RecordItem> list) {
        // A null or empty list clears the current rows; any other list replaces them by keeping
        // the caller's list reference.
        if (ContainerUtil.isEmpty(list)) {
            items.clear();
        } else {
            items = list;
        }
        notifyDataSetChanged();
    }

    @Override
    public RecordItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // ListView expects view types from 0 to getViewTypeCount()-1, so every ItemType value must
        // fall within that range.
        return getItem(position).type.getValue();
    }

    @Override
    public int getViewTypeCount() {
        return RecordItem.ItemType.values().length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecordItem item = items.get(position);
        return item.type == RecordItem.ItemType.Gap ? RecordEventGapHolder.createView(this, convertView, parent) :
                item.type == RecordItem.ItemType.Separator ? RecordEventSeparatorHolder.createView(this, item, convertView, parent, position) :
                        RecordEventDetailHolder.createView(this, item, convertView, parent, position);
    }
}
