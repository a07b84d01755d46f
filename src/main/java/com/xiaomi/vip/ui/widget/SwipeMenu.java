/*
 * Holds the items of one row's menu, in insertion order, together with the Context they were made
 * with. SwipeMenuView reads this list to build its item views, and an item's index here is the
 * index passed to click listeners.
 */
package com.xiaomi.vip.ui.widget;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of one row's swipe menu, filled by a {@link SwipeMenuCreator}.
 */
public class SwipeMenu {

    private Context mContext;
    private List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();

    public SwipeMenu(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void addMenuItem(SwipeMenuItem item) {
        mItems.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return mItems;
    }

    public SwipeMenuItem getMenuItem(int index) {
        return mItems.get(index);
    }
}
