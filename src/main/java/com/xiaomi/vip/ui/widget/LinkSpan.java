/*
 * A clickable text span. A tap opens the target described by its LinkExtInfo through TaskUtils,
 * and the text is drawn in a blue resource color with the underline turned off.
 */
package com.xiaomi.vip.ui.widget;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.xiaomi.vip.R;
import com.xiaomi.vip.protocol.LinkExtInfo;
import com.xiaomi.vip.utils.TaskUtils;

public class LinkSpan extends ClickableSpan {
    private Context mContext;
    private LinkExtInfo mExtInfo;

    public LinkSpan(Context context, LinkExtInfo extInfo) {
        mContext = context;
        mExtInfo = extInfo;
    }

    @Override
    public void onClick(View widget) {
        TaskUtils.startAppOrWeb(mContext, mExtInfo, false);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(mContext.getResources().getColor(R.color.text_color_blue_3));
        ds.setUnderlineText(false);
    }
}
