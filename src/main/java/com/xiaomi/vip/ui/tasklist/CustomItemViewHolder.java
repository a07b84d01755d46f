/*
 * Binds a custom task row that has an icon, a brief description, and the shared title and
 * spannable header. The icon URL comes from the task's cImg field and is loaded only when it is
 * non-empty. The description is cExt.brief, or null when cExt is absent. The header part is filled
 * last, by the parent class.
 */
package com.xiaomi.vip.ui.tasklist;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.SimpleImageLoader;
import com.xiaomi.vip.protocol.TaskExtInfo;
import com.xiaomi.vip.ui.BaseListAdapter;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.ViewHolderCreator;

class CustomItemViewHolder extends CustomItemViewHolderHeader {
    public static final BaseListAdapter.IHolderFactory FACTORY = new ViewHolderCreator(CustomItemViewHolder.class);

    TextView description;
    ImageView icon;

    public CustomItemViewHolder(View view) {
        super(view);
        icon = (ImageView) view.findViewById(R.id.icon);
        description = (TextView) view.findViewById(R.id.description);
    }

    public void updateUI(SimpleImageLoader imageLoader, CustomTaskItemInfo taskItemInfo) {
        String iconUrl = getIconUrl(taskItemInfo);
        if (ContainerUtil.hasData(iconUrl)) {
            imageLoader.load(iconUrl, icon);
        }
        description.setText(getDescription(taskItemInfo));
        super.updateUI(taskItemInfo.task);
    }

    /**
     * A null cExt yields null, which TextView.setText shows as empty text.
     */
    String getDescription(CustomTaskItemInfo taskItemInfo) {
        TaskExtInfo ext = taskItemInfo.task.cExt;
        return ext == null ? null : ext.brief;
    }

    String getIconUrl(CustomTaskItemInfo taskItemInfo) {
        return taskItemInfo.task.cImg;
    }
}
