/*
 * Backs a list of record event history rows. setData swaps in the events and notifies the list,
 * getCount and getItem read that list, and getView binds each position's event through an
 * EventHistoryViewHolder on the event_history_list_item layout.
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

public class RecordEventHistoryAdapter extends BaseListAdapter {

    /**
     * Starts empty, so getCount returns 0 before any setData; setData either clears this list in
     * place or replaces the reference.
     */
    private List<RecordEvent> items = new ArrayList<RecordEvent>();
    
    public RecordEventHistoryAdapter(Context context) {
        super(context);
    }

    /**
     * A null or empty array clears the list; otherwise the array is copied into a new list.
     */
    public void setData(RecordEvent[] items) {
        if (ContainerUtil.isEmpty(items)) {
            this.items.clear();
        } else {
            this.items = new ArrayList<RecordEvent>(Arrays.asList(items));
        }
        
        notifyDataSetChanged();
    }
    
    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The cast below requires the view's tag to be the holder made by
        // EventHistoryViewHolder.FACTORY; initialize runs on every call, so a reused row re-finds
        // its child views before updateUI.
        View newView = createItemView(view, EventHistoryViewHolder.FACTORY, R.layout.event_history_list_item, parent);
        EventHistoryViewHolder holder = (EventHistoryViewHolder) newView.getTag();
        holder.initialize(newView);
        holder.updateUI(items.get(position));
        return newView;
    }
}
