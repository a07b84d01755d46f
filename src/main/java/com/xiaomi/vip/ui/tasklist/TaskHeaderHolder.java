/*
 * Fills a section header's title and optional subtitle from a HeaderItemInfo, rendering both as
 * tagged text.
 */
package com.xiaomi.vip.ui.tasklist;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.ui.BaseListAdapter;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.UiUtils;
import com.xiaomi.vip.utils.ViewHolderCreator;

class TaskHeaderHolder {
    public static final BaseListAdapter.IHolderFactory FACTORY = new ViewHolderCreator(TaskHeaderHolder.class);

    TextView titleView;
    TextView subTitleView;

    public TaskHeaderHolder(View view) {
        titleView = (TextView) view.findViewById(R.id.list_title);
        subTitleView = (TextView) view.findViewById(R.id.sub_title);
    }

    public void updateUI(Context context, HeaderItemInfo info) {
        UiUtils.setTaggedText(context, titleView, info.title, true);
        // A subtitle "Daily" is shown as " - Daily" after the title. A null or empty subtitle
        // clears the view, so a reused header shows no leftover subtitle.
        if (ContainerUtil.hasData(info.subTitle)) {
            String subTitle = " - " + info.subTitle;
            UiUtils.setTaggedText(context, subTitleView, subTitle, true);
        } else {
            subTitleView.setText("");
        }
    }
}
