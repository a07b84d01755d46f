/*
 * Supplies the spacer row for the detail list; createView gets a view for the gap layout from the
 * adapter using FACTORY and binds no data to it.
 */
package com.xiaomi.vip.ui.recorder;

import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.vip.R;
import com.xiaomi.vip.ui.BaseListAdapter;
import com.xiaomi.vip.utils.ViewHolderCreator;

public class RecordEventGapHolder {

    public static final BaseListAdapter.IHolderFactory FACTORY = ViewHolderCreator.createForStaticClass(RecordEventGapHolder.class);

    public static View createView(BaseListAdapter adapter, View convertView, ViewGroup parent) {
        View newView = adapter.createItemView(convertView, FACTORY, R.layout.event_data_gap_item, parent);
        return newView;
    }

}
