/*
 * Holds the title, subtitle and value views of one record event row and fills them from a
 * RecordEvent. It hides the subtitle when it is empty and renders the value as tagged text in a
 * color derived from the user level.
 */
package com.xiaomi.vip.ui.recorder;

import android.view.View;
import android.widget.TextView;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.R;
import com.xiaomi.vip.protocol.RecordEvent;
import com.xiaomi.vip.ui.BaseListAdapter;
import com.xiaomi.vip.ui.textutils.TaggedTextParser;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.ViewHolderCreator;
import com.xiaomi.vip.utils.VipUtils;

public class RecordEventViewHolder {

    private TextView mTitleText;
    private TextView mValueText;
    private TextView mSubtitle;
    private int mColor;

    public static final BaseListAdapter.IHolderFactory FACTORY = ViewHolderCreator.createForStaticClass(RecordEventViewHolder.class);

    /**
     * The value color is taken once here from the current user level, so a holder keeps that color
     * even if the level changes later.
     */
    public RecordEventViewHolder() {
        this.mColor = VipUtils.getTabColorValue(MiVipAppDelegate.getApp(), VipUtils.getUserLevel());
    }

    public void initialize(View view) {
        mTitleText = (TextView) view.findViewById(R.id.title);
        mSubtitle = (TextView) view.findViewById(R.id.sub_title);
        mValueText = (TextView) view.findViewById(R.id.value);
    }

    public void updateUI(RecordEvent event) {
        if (event != null) {
            mTitleText.setText(event.title);
            mSubtitle.setText(event.subTitle);
            // An empty subtitle is set to GONE, so the row reserves no space for it.
            mSubtitle.setVisibility(ContainerUtil.isEmpty(event.subTitle) ? View.GONE : View.VISIBLE);
            // The value string is parsed as tagged text rather than set as plain text, then
            // recolored with the level color.
            TaggedTextParser.setTaggedText(mValueText, event.value); 
            mValueText.setTextColor(mColor);
        }
    }
}
