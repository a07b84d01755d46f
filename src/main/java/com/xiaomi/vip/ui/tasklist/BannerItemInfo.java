/*
 * Holds up to two banner linkers for one side-by-side list row of type 5. A row starts with the
 * left linker, and isMissingRight reports whether only the left side is set, at a given top or
 * bottom placement. getView binds images only once both sides are set. checkValid logs, but does
 * not reject, two cases: a pair whose placements differ, and a big banner placed in this row.
 */
package com.xiaomi.vip.ui.tasklist;

import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.vip.R;
import com.xiaomi.vip.protocol.BannerLinker;
import com.xiaomi.vip.utils.MvLog;

class BannerItemInfo extends ItemInfo {
    public BannerLinker leftBannerLinker;
    public BannerLinker rightBannerLinker;
    public BannerViewHolder bannerViewHolder;

    BannerItemInfo(BannerLinker linker1) {
        leftBannerLinker = linker1;
    }
    BannerItemInfo(BannerLinker linker1, BannerLinker linker2) {
        leftBannerLinker = linker1;
        rightBannerLinker = linker2;
    }

    @Override
    public int getType() {
        return 5;
    }

    @Override
    public View getView(TaskListAdapter adapter, View view, ViewGroup parent) {
        view = adapter.createItemView(view, BannerViewHolder.FACTORY, R.layout.task_list_banner_item, parent);
        bannerViewHolder = (BannerViewHolder) view.getTag();
        // A half-filled row still inflates the layout but is not bound, since updateUI reads both
        // linkers.
        if (isCompleted()) {
            bannerViewHolder.updateUI(adapter, adapter.getImageLoader(), leftBannerLinker, rightBannerLinker);
        }
        return view;
    }

    /**
     * Example: left at bottom with right null and atBottom true gives true; the same row with
     * atBottom false gives false.
     */
    public boolean isMissingRight(boolean atBottom) {
        return rightBannerLinker == null
                && leftBannerLinker != null
                && leftBannerLinker.isAtBottom() == atBottom;
    }

    public boolean isCompleted() {
        return leftBannerLinker != null && rightBannerLinker != null;
    }

    public void checkValid() {
        if (isCompleted() && leftBannerLinker.isAtBottom() != rightBannerLinker.isAtBottom()) {
            MvLog.error(this, "Illegal occasion : inner position inconsistent %s %s", leftBannerLinker, rightBannerLinker);
        }
        if (leftBannerLinker != null && leftBannerLinker.isBigBanner()) {
            MvLog.error(this, "Illegal occasion : left is big banner %s", leftBannerLinker);
        }
        if (rightBannerLinker != null && rightBannerLinker.isBigBanner()) {
            MvLog.error(this, "Illegal occasion : right is big banner %s", rightBannerLinker);
        }
    }

}
