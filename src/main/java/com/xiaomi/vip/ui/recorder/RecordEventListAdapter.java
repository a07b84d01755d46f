/*
 * Adapts an array of record events to list rows using RecordEventViewHolder and the
 * event_list_item layout. setData replaces the contents and triggers a redraw, and getView reads
 * the same list by position.
 */
package com.xiaomi.vip.ui.recorder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.vip.R;
import com.xiaomi.vip.protocol.RecordEvent;
import com.xiaomi.vip.ui.BaseListAdapter;
import com.xiaomi.vip.utils.ContainerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RecordEventListAdapter extends BaseListAdapter {

    /**
     * getItem and getView call get(position) directly, so a position outside 0..size-1 throws;
     * after setData with three events, getCount is 3.
     */
    private List<RecordEvent> mEvents = new ArrayList<RecordEvent>();

    public RecordEventListAdapter(Context context) {
        super(context);
    }

    /**
     * Null or empty input clears the list, while other input is copied into a new list.
     */
    public void setData(RecordEvent[] events) {
        if (ContainerUtil.isEmpty(events)) {
            mEvents.clear();
        } else {
            mEvents = new ArrayList<RecordEvent>(Arrays.asList(events));
        }

        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return mEvents.get(position);
    }

    @Override
    public int getCount() {
        return mEvents.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // Each call re-runs initialize and updateUI on the holder stored in the view's tag, so a
        // recycled row is fully rebound to the event at this position.
        View newView = createItemView(view, RecordEventViewHolder.FACTORY, R.layout.event_list_item, parent);
        RecordEventViewHolder holder = (RecordEventViewHolder) newView.getTag();
        holder.initialize(newView);
        holder.updateUI(mEvents.get(position));

        return newView;
    }
}
