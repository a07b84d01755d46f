/*
 * Binds a custom task row whose main visual is a banner image taken from the task's
 * cExt.bannerUrl, then fills the shared title and spannable header through the parent class.
 */
package com.xiaomi.vip.ui.tasklist;

import android.view.View;
import android.widget.ImageView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.SimpleImageLoader;
import com.xiaomi.vip.ui.BaseListAdapter;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.ViewHolderCreator;

class CustomItemWithImageViewHolder extends CustomItemViewHolderHeader {
    public static final BaseListAdapter.IHolderFactory FACTORY = new ViewHolderCreator(CustomItemWithImageViewHolder.class);

    ImageView banner;

    public CustomItemWithImageViewHolder(View view) {
        super(view);
        banner = (ImageView) view.findViewById(R.id.big_banner);
    }

    public void updateUI(SimpleImageLoader imageLoader, CustomTaskWithImageTaskItemInfo taskItemInfo) {
        String iconUrl = getBannerUrl(taskItemInfo);
        // An absent cExt or an empty URL skips loading and leaves the banner view as it was.
        if (ContainerUtil.hasData(iconUrl)) {
            imageLoader.load(iconUrl, banner);
        }
        super.updateUI(taskItemInfo.task);
    }

    String getBannerUrl(CustomTaskWithImageTaskItemInfo taskItemInfo) {
        return taskItemInfo.task.cExt != null ? taskItemInfo.task.cExt.bannerUrl : null;
    }
}
