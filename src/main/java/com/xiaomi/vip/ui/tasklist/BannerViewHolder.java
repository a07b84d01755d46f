/*
 * Binds a pair of banner linkers to the left and right image views of a two-banner row. For each
 * side it loads the linker's image, stores the linker as that view's tag and routes clicks to the
 * list adapter, so the adapter's click handler can read which linker was tapped from the tag. An
 * optional scale type in a linker's extension is applied to that side only.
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

class BannerViewHolder {
    /**
     * Factory handed to adapter.createItemView when inflating task_list_banner_item.
     */
    public static final BaseListAdapter.IHolderFactory FACTORY = new ViewHolderCreator(BannerViewHolder.class);

    ImageView imageView1;
    ImageView imageView2;

    public BannerViewHolder(View view) {
        imageView1 = (ImageView) view.findViewById(R.id.left_banner);
        imageView2 = (ImageView) view.findViewById(R.id.right_banner);
    }

    public void updateUI(TaskListAdapter listAdapter, SimpleImageLoader imageLoader,
                         BannerLinker bannerLinker1, BannerLinker bannerLinker2) {
        loadImage(imageLoader, bannerLinker1, imageView1);
        loadImage(imageLoader, bannerLinker2, imageView2);

        imageView1.setTag(bannerLinker1);
        imageView1.setOnClickListener(listAdapter);
        // The scaleType string must match an ImageView.ScaleType constant name exactly, otherwise
        // it is logged and the current scale type is kept.
        if (bannerLinker1.extension != null && ContainerUtil.hasData(bannerLinker1.extension.scaleType)) {
            try {
                imageView1.setScaleType(ImageView.ScaleType.valueOf(bannerLinker1.extension.scaleType));
            } catch (IllegalArgumentException e) {
                MvLog.error(this, "Unknown scale type in banner %s", bannerLinker1);
            }
        }

        imageView2.setTag(bannerLinker2);
        imageView2.setOnClickListener(listAdapter);
        if (bannerLinker2.extension != null && ContainerUtil.hasData(bannerLinker2.extension.scaleType)) {
            try {
                imageView2.setScaleType(ImageView.ScaleType.valueOf(bannerLinker2.extension.scaleType));
            } catch (IllegalArgumentException e) {
                MvLog.error(this, "Unknown scale type in banner %s", bannerLinker2);
            }
        }
    }

    /**
     * A missing or empty URL is only logged and the image view keeps what it showed, while
     * updateUI still sets the tag and click listener afterwards.
     */
    private void loadImage(SimpleImageLoader imageLoader, BannerLinker bannerLinker, ImageView imageView) {
        String url = bannerLinker.getImageUrl();
        if (ContainerUtil.isEmpty(url)) {
            MvLog.error(this, "No url in banner %s", bannerLinker);
        } else {
            imageLoader.load(url, imageView);
        }
    }
}
