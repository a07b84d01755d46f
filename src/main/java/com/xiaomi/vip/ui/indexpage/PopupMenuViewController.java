/*
 * Shows a grid menu in place of a message list in an activity, and switches between the two.
 * initialize looks up the grid, the list, a handle and its icon, and sends grid item clicks to the
 * registered listener. updateData creates the grid adapter on first use, gives it the items and
 * sizes the columns. updateUI runs 250 ms fades and a rotation of the handle icon, and remembers
 * the result in mIsExpanded. initialize must run before updateData or updateUI, because both use
 * the views and activity it stores.
 */
package com.xiaomi.vip.ui.indexpage;

import android.app.Activity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.protocol.MenuItemInfo;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Controller that handles the expand/collapse actions of the swipe-up menu
 *         and the data binding, etc.
 */
public class PopupMenuViewController {
    /**
     * Used by toGrid both as the grid's column count and as the divisor of the usable width, so it
     * must be set to a positive value before updateData gets a non-empty array.
     */
    private int mColumnCount;
    private GridView mMenuGrid;
    private PopupMenuAdapter mGridAdapter;
    /**
     * Starts false, so a first updateUI(false) only sets visibility, while a first updateUI(true)
     * animates.
     */
    private boolean mIsExpanded;
    private View mHandleView;
    private View mMessageListView;
    private View mHandleIcon;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private Activity mActivity;

    public void initialize(final Activity activity) {
        mActivity = activity;
        mMessageListView = activity.findViewById(R.id.message_list);
        mMenuGrid = (GridView)activity.findViewById(R.id.menu_grid);
        mHandleView = activity.findViewById(R.id.expand_collapse_handle);
        // Raises the handle above its sibling views so the grid and list changing around it do not
        // cover it.
        mHandleView.bringToFront();
        mHandleIcon = activity.findViewById(R.id.handle_icon);
        mMenuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A click that arrives before updateData has created the adapter is logged and
                // dropped.
                if (mGridAdapter == null) {
                    MvLog.error(this, "GridAdapter not set yet.");
                    return;
                }
                final Object item = mGridAdapter.getItem(position);
                // A click is passed on only when the item is a MenuItemInfo and a listener is
                // registered; otherwise it is ignored.
                if ((item instanceof MenuItemInfo) && mOnMenuItemClickListener != null) {
                    mOnMenuItemClickListener.onMenuItemClick((MenuItemInfo)item);
                }
            }
        });
    }

    public void setColumnCount(int columnCount) {
        this.mColumnCount = columnCount;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener){
        mOnMenuItemClickListener = listener;
    }
    /**
     * The adapter is built once and then reused, and each later call replaces its items with the
     * new array.
     */
    public void updateData(final MenuItemInfo[] itemInfos) {
        if (mGridAdapter == null) {
            mGridAdapter = new PopupMenuAdapter(mActivity);
            mMenuGrid.setAdapter(mGridAdapter);
        }
        mGridAdapter.setMenuItems(toGrid(itemInfos));
    }

    /**
     * If the requested state equals the recorded one, visibility is set directly with no animation
     * and the method returns early. Otherwise it fades in the target view, fades out the other one
     * and rotates the handle icon, all over 250 ms.
     */
    public void updateUI(final boolean isExpand) {
        if (isExpand) {
            if (isExpand == mIsExpanded) {
                mMenuGrid.setVisibility(View.VISIBLE);
                mMessageListView.setVisibility(View.INVISIBLE);
                return;
            }
            final AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            // fillAfter keeps the final alpha of 1 once the fade ends.
            fadeIn.setFillAfter(true);
            fadeIn.setDuration(250);
            mMenuGrid.setVisibility(View.VISIBLE);
            mMenuGrid.startAnimation(fadeIn);

            final AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setFillAfter(true);
            fadeOut.setDuration(250);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The fill-after animation is cleared before hiding. Otherwise its alpha of 0
                    // would stay on the list when it is next made visible.
                    mMessageListView.clearAnimation();
                    mMessageListView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mMessageListView.startAnimation(fadeOut);

            // Turns the icon from 0 to -90 degrees about its centre, and fillAfter holds it there.
            // Collapsing turns it back from -90 to 0.
            final RotateAnimation rotateAnimation = new RotateAnimation(0.0f, -90.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setDuration(250);
            mHandleIcon.startAnimation(rotateAnimation);
        } else {
            if (isExpand == mIsExpanded) {
                mMenuGrid.setVisibility(View.GONE);
                mMessageListView.setVisibility(View.VISIBLE);
                return;
            }
            final AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setFillAfter(true);
            fadeIn.setDuration(250);
            mMessageListView.setVisibility(View.VISIBLE);
            mMessageListView.startAnimation(fadeIn);

            final AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setFillAfter(true);
            fadeOut.setDuration(250);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mMenuGrid.clearAnimation();
                    mMenuGrid.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            // The grid has to be visible for its fade-out to be drawn; the listener sets it to
            // GONE when the fade ends.
            mMenuGrid.setVisibility(View.VISIBLE);
            mMenuGrid.startAnimation(fadeOut);

            final RotateAnimation rotateAnimation = new RotateAnimation(
                    -90.0f,
                    0.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(250);
            rotateAnimation.setFillAfter(true);
            mHandleIcon.startAnimation(rotateAnimation);
        }
        // Reached only by the animated paths, because the same-state paths return before this
        // line.
        mIsExpanded = isExpand;
    }

    /**
     * For an empty array it returns a new empty list and leaves the grid layout untouched.
     * Otherwise the width is the screen width minus two large margins, split evenly. For example,
     * 1080 px wide with 48 px margins and 4 columns gives (1080 - 96) / 4 = 246 px per column.
     */
    private List<MenuItemInfo> toGrid(final MenuItemInfo[] itemInfos) {
        List<MenuItemInfo> itemInfoList;
        if (ContainerUtil.isEmpty(itemInfos)) {
            itemInfoList = new ArrayList<MenuItemInfo>();
        } else {
            // Arrays.asList gives a fixed-size list backed by the caller's array, so later writes
            // to that array show through in the list.
            itemInfoList = Arrays.asList(itemInfos);
            mMenuGrid.setNumColumns(mColumnCount);
            int gridViewDesiredWidth = ScreenUtils.getScreenResolution(mActivity).x
                    - mActivity.getResources().getDimensionPixelSize(R.dimen.large_margin) * 2;
            mMenuGrid.setColumnWidth(gridViewDesiredWidth / mColumnCount);
        }
        return itemInfoList;
    }

    /**
     * Receives the MenuItemInfo behind a tapped grid cell.
     */
    public interface OnMenuItemClickListener {
        void onMenuItemClick(final MenuItemInfo itemInfo);
    }
}
