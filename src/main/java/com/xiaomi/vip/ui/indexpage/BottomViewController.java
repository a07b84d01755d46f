/*
 * Builds the bottom menu bar from an array of menu items. Each updateUI call clears the bar,
 * inflates one view per entry with its title and icon, and places a fixed-width blank spacer
 * between neighbouring items. initialize must run first: it finds the container, keeps the
 * activity, and creates the one image loader that all icons share. A click is passed to MenuUtils
 * only when the item carries extension info.
 */
package com.xiaomi.vip.ui.indexpage;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.SimpleImageLoader;
import com.xiaomi.vip.protocol.ExtInfo;
import com.xiaomi.vip.protocol.MenuItemInfo;
import com.xiaomi.vip.ui.BaseActivity;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.IndexPageUtils;
import com.xiaomi.vip.utils.MenuUtils;
import com.xiaomi.vip.utils.MvLog;

public class BottomViewController {
    private LinearLayout mBottomLinearLayout;
    private BaseActivity mActivity;
    private SimpleImageLoader mImageLoader;

    public void initialize(BaseActivity activity) {
        mBottomLinearLayout = (LinearLayout) activity.findViewById(R.id.bottom_area);
        mActivity = activity;
        mImageLoader = new SimpleImageLoader();
    }

    public void updateUI(MenuItemInfo[] menuItemInfos) {
        // The bar is cleared before the empty check, so a null or empty array leaves it blank.
        mBottomLinearLayout.removeAllViews();
        if (ContainerUtil.isEmpty(menuItemInfos)) {
            return;
        }
        int margin = mActivity.getResources().getDimensionPixelSize(R.dimen.large_margin_2_1);
        LayoutInflater layoutInflater = LayoutInflater.from(mActivity);
        for (int i = 0; i < menuItemInfos.length; i++) {
            final MenuItemInfo menuItemInfo = menuItemInfos[i];
            View view = layoutInflater.inflate(R.layout.index_page_bottom_item, mBottomLinearLayout, false);
            TextView title = (TextView) view.findViewById(R.id.title);
            ImageView imageView = (ImageView) view.findViewById(R.id.icon);
            title.setText(menuItemInfo.title);
            IndexPageUtils.setMenuImageIcon(mImageLoader, imageView, menuItemInfo);
            mBottomLinearLayout.addView(view);

            // Spacers go only between items; three items give item, blank, item, blank, item.
            if (i != menuItemInfos.length - 1) {
                View blank = new View(mActivity);
                blank.setMinimumWidth(margin);
                // The spacer is margin wide and zero tall, and its minimum width is set to the
                // same margin.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(margin, 0);
                mBottomLinearLayout.addView(blank, layoutParams);
            }
            setupClickListener(menuItemInfo, view);
        }
    }

    private void setupClickListener(final MenuItemInfo menuItemInfo, View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ExtInfo ext = menuItemInfo.getExtension();
                MvLog.info(this, "on tool item clicked %s", menuItemInfo);
                // An item without extension info is only logged when clicked.
                if (ext != null) {
                    MenuUtils.gotoByAction(mActivity, menuItemInfo);
                }
            }
        });
    }
}
