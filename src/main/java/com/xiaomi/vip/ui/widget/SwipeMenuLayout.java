/*
 * Lays out a row's content at full width with its menu just outside one edge, then shifts both by
 * one shared horizontal offset so the menu slides into view. SwipeListView drives that offset
 * through setOffset, open and close while dragging and on release. It also sets the adapter
 * position, which this layout forwards to the menu view for click reports. The offset changes only
 * translation, so no new layout is needed while swiping.
 */
package com.xiaomi.vip.ui.widget;

import android.view.View;
import android.widget.FrameLayout;

/**
 * A list row: the adapter's content view with its swipe menu beside it, off screen until the row
 * is swiped (on the right for direction -1, on the left otherwise).
 */
public class SwipeMenuLayout extends FrameLayout {

    private View mContentView;
    private SwipeMenuView mMenuView;
    /**
     * Negative places the menu past the right edge and makes offsets negative. Any other value
     * places it on the left and makes offsets positive.
     */
    private int mDirection;
    private int mOffset;
    private boolean mSwipeEnable = true;
    private int mPosition;

    public SwipeMenuLayout(View contentView, SwipeMenuView menuView, int direction) {
        super(contentView.getContext());
        mMenuView = menuView;
        mDirection = direction;
        // The menu is added first and the content is then inserted at index 0, so the content is
        // drawn beneath the menu.
        addView(menuView);
        setContentView(contentView);
    }

    void setContentView(View contentView) {
        if (mContentView != null) {
            removeView(mContentView);
        }
        mContentView = contentView;
        // Inserting at index 0 keeps the content beneath the menu in drawing order when the
        // content is swapped.
        addView(contentView, 0);
    }

    public View getContentView() {
        return mContentView;
    }

    public SwipeMenuView getMenuView() {
        return mMenuView;
    }

    int getPosition() {
        return mPosition;
    }

    void setPosition(int position) {
        mPosition = position;
        mMenuView.setPosition(position);
    }

    boolean isSwipeEnable() {
        return mSwipeEnable;
    }

    void setSwipeEnable(boolean enable) {
        mSwipeEnable = enable;
    }

    boolean isOpen() {
        // Any nonzero offset counts as open, including a partly dragged one.
        return mOffset != 0;
    }

    int getOffset() {
        return mOffset;
    }

    /** Moves content and menu by offset px, kept between closed and fully open. */
    void setOffset(int offset) {
        // Uses the measured width, so before the first measure every offset clamps to 0.
        int width = mMenuView.getMeasuredWidth();
        // With a 200 px menu and direction -1, offsets of -300, -50 and 40 become -200, -50 and 0.
        mOffset = mDirection < 0 ? Math.max(-width, Math.min(0, offset)) : Math.max(0, Math.min(width, offset));
        mContentView.setTranslationX(mOffset);
        mMenuView.setTranslationX(mOffset);
    }

    void open() {
        setOffset(mDirection < 0 ? -mMenuView.getMeasuredWidth() : mMenuView.getMeasuredWidth());
    }

    void close() {
        setOffset(0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChild(mContentView, widthMeasureSpec, heightMeasureSpec);
        int h = mContentView.getMeasuredHeight();
        // The menu is measured at its natural width and forced to the content's height.
        mMenuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        // Height comes from the content alone, so the menu never makes a row taller.
        setMeasuredDimension(resolveSize(mContentView.getMeasuredWidth(), widthMeasureSpec), h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = mContentView.getMeasuredHeight();
        mContentView.layout(0, 0, w, h);
        int mw = mMenuView.getMeasuredWidth();
        if (mDirection < 0) {
            // A right-side menu starts at the row's right edge, off screen until it is translated
            // left.
            mMenuView.layout(w, 0, w + mw, h);
        } else {
            mMenuView.layout(-mw, 0, 0, h);
        }
    }
}
