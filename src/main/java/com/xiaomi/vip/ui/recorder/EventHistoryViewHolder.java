/*
 * Holds and fills one title/value list row from a RecordEvent. FACTORY lets a list adapter build
 * the holder through ViewHolderCreator; initialize finds the two text views and updateUI sets
 * their content.
 */
package com.xiaomi.vip.ui.recorder;

import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.protocol.RecordEvent;
import com.xiaomi.vip.ui.BaseListAdapter;
import com.xiaomi.vip.ui.textutils.TaggedTextParser;
import com.xiaomi.vip.utils.StringUtils;
import com.xiaomi.vip.utils.ViewHolderCreator;

public class EventHistoryViewHolder {

    private static final String NO_RECORD = "- - -";
    private static final String ZERO = "0";

    public static final BaseListAdapter.IHolderFactory FACTORY = ViewHolderCreator.createForStaticClass(EventHistoryViewHolder.class);

    private TextView mTitleText;
    private TextView mValueText;

    public void initialize(View root) {
        mTitleText = (TextView) root.findViewById(R.id.title);
        mValueText = (TextView) root.findViewById(R.id.value);
    }

    public void updateUI(RecordEvent item) {
        if (item != null) {
            mTitleText.setText(item.title);
            // A value equal to the string "0" shows a dash placeholder at 15sp, and any other
            // value is rendered as tagged text at 13sp. Both branches set the size because
            // recycled rows keep whatever size was set last.
            if (StringUtils.equals(item.value, ZERO)) {
                mValueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                mValueText.setText(NO_RECORD);
            } else {
                mValueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                TaggedTextParser.setTaggedText(mValueText, item.value);
            }
        }
    }
}
