/*
 * Turns a SwipeMenu into a horizontal strip of centered TextViews, one per item in list order.
 * Taps are forwarded to SwipeListView.onMenuItemClick with the row's adapter position and the
 * item's index. SwipeMenuLayout sets the position each time its row is bound, so a click reports
 * the row currently shown, not the one the view was first built for.
 */
package com.xiaomi.vip.ui.widget;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The row of item views built from a {@link SwipeMenu}; a tap on an item is handed to the list.
 */
public class SwipeMenuView extends LinearLayout {

    private SwipeMenu mMenu;
    private SwipeListView mListView;
    private int mPosition;

    public SwipeMenuView(SwipeMenu menu, SwipeListView listView) {
        super(menu.getContext());
        mMenu = menu;
        mListView = listView;
        setOrientation(HORIZONTAL);
        updateUI();
    }

    public SwipeMenu getMenu() {
        return mMenu;
    }

    void setPosition(int position) {
        mPosition = position;
    }

    /**
     * Rebuilds the item views from the menu.
     */
    public void updateUI() {
        // Old views are cleared first, so calling this again after the menu changes rebuilds the
        // strip instead of appending to it.
        removeAllViews();
        List<SwipeMenuItem> items = mMenu.getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            SwipeMenuItem item = items.get(i);
            TextView view = new TextView(getContext());
            view.setGravity(Gravity.CENTER);
            view.setBackground(item.getBackground());
            view.setText(item.getTitle());
            view.setTextColor(item.getTitleColor());
            if (item.getTitleSize() > 0) {
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, item.getTitleSize());
            }
            // Each listener keeps its own index but reads mPosition at click time.
            final int index = i;
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListView.onMenuItemClick(mPosition, mMenu, index);
                }
            });
            addView(view, new LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
        }
    }
}
