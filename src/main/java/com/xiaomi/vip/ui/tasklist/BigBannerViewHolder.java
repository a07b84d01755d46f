/*
 * Shows one full-width banner image and makes it clickable through the list adapter, with the
 * linker stored as the view's tag for the click handler.
 */
package com.xiaomi.vip.ui.tasklist;

import android.view.View;
import android.widget.ImageView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.SimpleImageLoader;
import com.xiaomi.vip.protocol.BannerLinker;
import com.xiaomi.vip.ui.BaseListAdapter;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.ViewHolderCreator;

class BigBannerViewHolder {
    public static final BaseListAdapter.IHolderFactory FACTORY = new ViewHolderCreator(BigBannerViewHolder.class);

    ImageView imageView;

    public BigBannerViewHolder(View view) {
        imageView = (ImageView) view.findViewById(R.id.big_banner);
    }

    public void updateUI(TaskListAdapter listAdapter, SimpleImageLoader imageLoader, BannerLinker bannerLinker) {
        String url = bannerLinker.getImageUrl();
        // With no URL the linker is only logged: no image is loaded, and the click listener and
        // tag are not set by this call.
        if (ContainerUtil.isEmpty(url)) {
            MvLog.error(this, "No url in banner linker %s", bannerLinker);
        } else {
            imageLoader.load(url, imageView);
            imageView.setOnClickListener(listAdapter);
            imageView.setTag(bannerLinker);
        }
    }

}
