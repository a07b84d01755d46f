/*
 * Wraps a single full-width banner linker as its own list row of type 6, and rebinds it on every
 * getView through the BigBannerViewHolder read from the view's tag.
 */
package com.xiaomi.vip.ui.tasklist;

import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.vip.R;
import com.xiaomi.vip.protocol.BannerLinker;

class BigBannerItemInfo extends ItemInfo {
    public BannerLinker bannerLinker;
    /**
     * Holder from the most recent getView; null before the row is first drawn.
     */
    public BigBannerViewHolder bigBannerViewHolder;

    public BigBannerItemInfo(BannerLinker linker1) {
        bannerLinker = linker1;
    }

    @Override
    public int getType() {
        return 6;
    }

    @Override
    public View getView(TaskListAdapter adapter, View view, ViewGroup parent) {
        view = adapter.createItemView(view, BigBannerViewHolder.FACTORY, R.layout.task_list_big_banner_item, parent);
        bigBannerViewHolder = (BigBannerViewHolder) view.getTag();
        bigBannerViewHolder.updateUI(adapter, adapter.getImageLoader(), bannerLinker);
        return view;
    }
}
