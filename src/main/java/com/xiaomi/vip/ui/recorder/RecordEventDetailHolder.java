/*
 * Builds and fills a title/subtitle row for a RecordItem. createView gets a recycled or new view
 * from the adapter using FACTORY, takes the holder from the view's tag, finds the text views again
 * and sets the item's text.
 */
package com.xiaomi.vip.ui.recorder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.model.recorder.RecordItem;
import com.xiaomi.vip.ui.BaseListAdapter;
import com.xiaomi.vip.utils.ViewHolderCreator;

public class RecordEventDetailHolder {

    public static final BaseListAdapter.IHolderFactory FACTORY = ViewHolderCreator.createForStaticClass(RecordEventDetailHolder.class);

    private TextView mTitleText;
    private TextView mSubtitleText;

    public static View createView(BaseListAdapter adapter, RecordItem item, View convertView, ViewGroup parent, int position) {
        View newView = adapter.createItemView(convertView, FACTORY, R.layout.event_data_detail_item, parent);
        // This expects the view's tag to be a RecordEventDetailHolder; any other holder type makes
        // the cast throw a ClassCastException.
        RecordEventDetailHolder holder = (RecordEventDetailHolder) newView.getTag();
        // initialize runs on every bind, including for recycled views, so the view lookups are
        // repeated each time.
        holder.initialize(newView, position);
        holder.updateUI(item);
        return newView;
    }

    public void initialize(View root, int position) {
        mTitleText = (TextView) root.findViewById(R.id.title);
        mSubtitleText = (TextView) root.findViewById(R.id.sub_title);
    }

    public void updateUI(RecordItem item) {
        if (item != null) {
            mTitleText.setText(item.title);
            mSubtitleText.setText(item.data);
        }
    }

}
