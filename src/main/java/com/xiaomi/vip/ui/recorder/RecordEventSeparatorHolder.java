/*
 * Builds and binds separator rows for record lists. createView lets an adapter obtain a row on
 * event_data_separator_item, then initialize looks up its text view and updateUI writes the item's
 * separator text.
 */
package com.xiaomi.vip.ui.recorder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.model.recorder.RecordItem;
import com.xiaomi.vip.ui.BaseListAdapter;
import com.xiaomi.vip.utils.ViewHolderCreator;

public class RecordEventSeparatorHolder {
    private TextView mSeparatorText;

    /**
     * Handed to createItemView so the row's tag holds a RecordEventSeparatorHolder, which
     * createView then casts back.
     */
    public static final BaseListAdapter.IHolderFactory FACTORY = ViewHolderCreator.createForStaticClass(RecordEventSeparatorHolder.class);
    
    public static View createView(BaseListAdapter adapter, RecordItem recordItem, View view, ViewGroup parent, int position) {
        View newView = adapter.createItemView(view, FACTORY, R.layout.event_data_separator_item, parent);
        RecordEventSeparatorHolder holder = (RecordEventSeparatorHolder) newView.getTag();
        holder.initialize(newView, position);
        holder.updateUI(recordItem);
        return newView;
    }

    public void initialize(View view, int position) {
        mSeparatorText = (TextView) view.findViewById(R.id.text_separator);
    }

    public void updateUI(RecordItem item) {
        // A null item leaves whatever text the row already showed.
        if (item != null) {
            mSeparatorText.setText(item.separatorText);
        }
    }
}
