/*
 * Intercepts row touches in a ListView so a row can be dragged sideways to show its swipe menu,
 * with at most one row's menu open at a time. setAdapter wraps the caller's adapter in
 * MenuAdapter, which puts each row's content inside a SwipeMenuLayout holding a SwipeMenuView
 * built by the menu creator. onInterceptTouchEvent decides on down and move whether a gesture is a
 * vertical scroll, a sideways swipe, or a tap that only closes the open menu. onTouchEvent then
 * drags the touched row and, on release, opens or closes it. mTouchView and mOpenView are shared
 * by the touch handlers, the adapter and menu item clicks.
 */
package com.xiaomi.vip.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * A ListView whose rows show a swipe menu (built by a {@link SwipeMenuCreator}) when dragged
 * sideways. Positions given to the listeners are adapter positions.
 */
public class SwipeListView extends ListView {

    /**
     * Gesture state, reset on each ACTION_DOWN. NONE lasts until the slop is passed. SCROLL leaves
     * the gesture to the list. SWIPE drags mTouchView. SWALLOW consumes the rest of a gesture that
     * only closed the open menu.
     */
    private static final int STATE_NONE = 0, STATE_SCROLL = 1, STATE_SWIPE = 2, STATE_SWALLOW = 3;

    private SwipeMenuCreator mMenuCreator;
    private OnSwipeListener mOnSwipeListener;
    private OnMenuStateChangeListener mOnMenuStateChangeListener;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    /**
     * Passed to each new SwipeMenuLayout in getView. Rows already built keep the direction they
     * were made with, so set it before rows are created.
     */
    private int mDirection = 1;

    /**
     * Distance in pixels a finger must move before the gesture counts as a scroll or a swipe.
     */
    private int mTouchSlop;
    private int mState;
    private float mDownX, mDownY;
    /**
     * Offset mTouchView had when the swipe began. The drag distance is added to it, so a swipe
     * that starts on an already open row continues from its open position.
     */
    private int mStartOffset;
    /**
     * Row under the current ACTION_DOWN, or null when the touch is not on a SwipeMenuLayout row.
     */
    private SwipeMenuLayout mTouchView;
    /**
     * The single row whose menu is open, or null. closeOpenMenu acts on this row alone.
     */
    private SwipeMenuLayout mOpenView;

    public SwipeListView(Context context) {
        this(context, null);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        mOnSwipeListener = listener;
    }

    public void setOnMenuStateChangeListener(OnMenuStateChangeListener listener) {
        mOnMenuStateChangeListener = listener;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    /** -1: a left swipe shows the menu on the right; 1: a right swipe shows it on the left. */
    public void setSwipeDirection(int direction) {
        mDirection = direction;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Wraps the adapter anew on every call; null passes through unwrapped so the list can be
        // cleared.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    /**
     * Called by SwipeMenuView when a menu item is tapped. A listener returning true keeps the menu
     * open; with no listener, or a false result, the menu closes.
     */
    void onMenuItemClick(int position, SwipeMenu menu, int index) {
        boolean keepOpen = mOnMenuItemClickListener != null
                && mOnMenuItemClickListener.onMenuItemClick(position, menu, index);
        if (!keepOpen) {
            closeOpenMenu();
        }
    }

    private void closeOpenMenu() {
        if (mOpenView != null) {
            SwipeMenuLayout view = mOpenView;
            // mOpenView is cleared before close and the callback run, so onMenuClose already sees
            // no open menu.
            mOpenView = null;
            view.close();
            if (mOnMenuStateChangeListener != null) {
                mOnMenuStateChangeListener.onMenuClose(view.getPosition());
            }
        }
    }

    private SwipeMenuLayout findRow(float x, float y) {
        // pointToPosition gives an adapter position, and subtracting the first visible position
        // turns it into a child index. Children that are not SwipeMenuLayout, such as rows built
        // without a menu creator, give null.
        int pos = pointToPosition((int) x, (int) y);
        View child = pos == INVALID_POSITION ? null : getChildAt(pos - getFirstVisiblePosition());
        return child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mState = STATE_NONE;
                mTouchView = findRow(ev.getX(), ev.getY());
                if (mOpenView != null) {
                    View menu = mOpenView.getMenuView();
                    // Left edge of the open menu in list coordinates: the row's left, plus the
                    // menu's laid-out left inside the row, plus its current translation. For a
                    // fully open right-side menu 200 px wide on a 1080 px row this is 0 + 1080 -
                    // 200 = 880, so taps at x 880 to 1079 are on the menu.
                    float menuLeft = mOpenView.getLeft() + menu.getLeft() + menu.getTranslationX();
                    boolean onMenu = mTouchView == mOpenView && ev.getX() >= menuLeft
                            && ev.getX() < menuLeft + menu.getWidth();
                    if (!onMenu) {
                        // a touch outside the open menu only closes it
                        closeOpenMenu();
                        // SWALLOW makes onTouchEvent consume the rest of this gesture, so the same
                        // touch neither scrolls the list nor clicks a row.
                        mState = STATE_SWALLOW;
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mState == STATE_NONE) {
                    float dx = ev.getX() - mDownX;
                    float dy = ev.getY() - mDownY;
                    // Vertical movement is checked first, so a diagonal drag past the slop on both
                    // axes scrolls the list instead of swiping.
                    if (Math.abs(dy) > mTouchSlop) {
                        mState = STATE_SCROLL;
                    } else if (Math.abs(dx) > mTouchSlop && mTouchView != null && mTouchView.isSwipeEnable()) {
                        // A swipe starts only on a row whose swipe is enabled. A sideways move
                        // anywhere else stays in NONE and is checked again on later moves.
                        mState = STATE_SWIPE;
                        mStartOffset = mTouchView.getOffset();
                        // The list itself receives a CANCEL so it drops its pressed state and any
                        // pending click or long press before the row takes over the gesture.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(cancel);
                        cancel.recycle();
                        if (mOnSwipeListener != null) {
                            mOnSwipeListener.onSwipeStart(mTouchView.getPosition());
                        }
                        // Returning true takes the gesture away from the row's children, and later
                        // moves go to onTouchEvent.
                        return true;
                    }
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (mState == STATE_SWALLOW) {
            return true;
        }
        // When no child took the down event, later moves come straight here without
        // onInterceptTouchEvent being called. Running its slop check here still lets such a
        // gesture become a swipe.
        if (mState == STATE_NONE && action == MotionEvent.ACTION_MOVE) {
            onInterceptTouchEvent(ev);
        }
        if (mState != STATE_SWIPE) {
            return super.onTouchEvent(ev);
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // New offset is the start offset plus the drag distance. SwipeMenuLayout.setOffset
            // clamps it between closed and fully open.
            mTouchView.setOffset(mStartOffset + (int) (ev.getX() - mDownX));
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mState = STATE_NONE;
            // Opens when the row is dragged past half the menu width. With a 200 px menu, an
            // offset of -120 gives 240 > 200 and opens; an offset of -90 gives 180 and closes.
            boolean open = Math.abs(mTouchView.getOffset()) * 2 > mTouchView.getMenuView().getWidth();
            // Any other row left open is closed first, so only one menu stays open.
            if (mOpenView != null && mOpenView != mTouchView) {
                closeOpenMenu();
            }
            if (open) {
                mTouchView.open();
                // Only a newly opened row reports onMenuOpen. Releasing a row that was already
                // open, with it still open, gives no second callback.
                if (mOpenView != mTouchView) {
                    mOpenView = mTouchView;
                    if (mOnMenuStateChangeListener != null) {
                        mOnMenuStateChangeListener.onMenuOpen(mTouchView.getPosition());
                    }
                }
            } else {
                mTouchView.close();
                // Closing the row that was open also clears mOpenView and reports onMenuClose.
                if (mOpenView == mTouchView) {
                    closeOpenMenu();
                }
            }
            if (mOnSwipeListener != null) {
                mOnSwipeListener.onSwipeEnd(mTouchView.getPosition());
            }
        }
        // Every event of a swipe gesture is consumed here.
        return true;
    }

    /** Wraps each row of the inner adapter in a SwipeMenuLayout. */
    private class MenuAdapter implements WrapperListAdapter {

        private final ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView instanceof SwipeMenuLayout && convertView.getVisibility() == View.GONE) {
                convertView = null; // a row the adapter's end animation hid (GONE, height 1) is not reused
            }
            // A recycled SwipeMenuLayout passes its inner content view to the wrapped adapter, so
            // the caller's adapter reuses its own views. Any other convertView is passed through
            // unchanged.
            SwipeMenuLayout layout = convertView instanceof SwipeMenuLayout ? (SwipeMenuLayout) convertView : null;
            View content = mAdapter.getView(position, layout == null ? convertView : layout.getContentView(), parent);
            // Without a creator, rows are plain content views. findRow then finds no
            // SwipeMenuLayout, so no row can be swiped.
            if (mMenuCreator == null) {
                return content;
            }
            if (layout == null) {
                // A new row has its menu built once by create. Recycled rows keep that
                // SwipeMenuView and only have it refreshed through updateMenuUI.
                SwipeMenu menu = new SwipeMenu(getContext());
                mMenuCreator.create(position, menu);
                layout = new SwipeMenuLayout(content, new SwipeMenuView(menu, SwipeListView.this), mDirection);
            } else {
                if (layout.getContentView() != content) {
                    layout.setContentView(content);
                }
                // A recycled row is about to show another position, so its open menu is closed and
                // reported before the row is reset.
                if (layout == mOpenView) {
                    closeOpenMenu();
                }
                layout.close();
                mMenuCreator.updateMenuUI(position, layout.getMenuView());
            }
            layout.setPosition(position);
            // Swipe is on for every row unless the wrapped adapter is a SwipeListAdapter, which
            // then decides for each position.
            layout.setSwipeEnable(!(mAdapter instanceof SwipeListAdapter)
                    || ((SwipeListAdapter) mAdapter).getSwipeEnableByPosition(position));
            // Copies the content's tag onto the wrapper, so code that reads a row view's tag gets
            // the adapter's value.
            layout.setTag(content.getTag());
            return layout;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers are registered on the wrapped adapter, so its change notifications reach
            // the list directly.
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }
    }

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    public interface OnMenuStateChangeListener {
        void onMenuOpen(int position);

        void onMenuClose(int position);
    }

    public interface OnMenuItemClickListener {
        /**
         * Return true to keep the menu open after the click; false closes it.
         */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }
}
