/*
 * Base holder for custom task rows. It fills a title from the task name and a styled line parsed
 * from the task's chances string. Subclasses add their own views and call updateUI(TaskInfo) for
 * this shared part.
 */
package com.xiaomi.vip.ui.tasklist;

import android.text.Spannable;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.R;
import com.xiaomi.vip.protocol.TaskInfo;
import com.xiaomi.vip.ui.textutils.TaggedTextParser;
import com.xiaomi.vip.utils.ContainerUtil;

class CustomItemViewHolderHeader {
    TextView spannable;
    TextView title;

    public CustomItemViewHolderHeader(View view) {
        title = (TextView) view.findViewById(R.id.title);
        spannable = (TextView) view.findViewById(R.id.spannable);
    }

    public void updateUI(TaskInfo taskInfo) {
        title.setText(getTitle(taskInfo));

        Spannable spannable = getSpannable(taskInfo);
        if (spannable != null) {
            this.spannable.setText(spannable);
        } else {
            this.spannable.setText("");
        }
    }

    String getTitle(TaskInfo taskItemInfo) {
        return taskItemInfo.name;
    }

    /**
     * A null or empty chances string yields null, which updateUI turns into empty text.
     */
    Spannable getSpannable(TaskInfo taskItemInfo) {
        String s = taskItemInfo.chances;
        return ContainerUtil.isEmpty(s) ? null : TaggedTextParser.parseTaggedText(MiVipAppDelegate.getApp(), s);
    }

    String getDescription(TaskInfo taskItemInfo) {
        return taskItemInfo.cExt != null ? taskItemInfo.cExt.brief : null;
    }
}
