/*
 * A ViewPager with three changes: all swiping can be switched off, the IllegalArgumentException
 * from the base arrowScroll is swallowed, and on the first page rightward drags are left to the
 * child views. mLastX carries the previous touch x between onInterceptTouchEvent calls for the
 * first-page check.
 */
package com.xiaomi.vip.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.UiUtils;

import miui.view.ViewPager;

public class VipViewPager extends ViewPager {

    private boolean mNoScroll;
    private float mLastX;

    public VipViewPager(Context context) {
        super(context);
    }

    public VipViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * When true, the pager neither intercepts nor handles touches, so its children receive them.
     */
    public void setNoScroll(boolean noScroll) {
        mNoScroll = noScroll;
    }

    @Override
    public boolean arrowScroll(int direction) {
        boolean createScroller = false;
        try {
            createScroller = super.arrowScroll(direction);
        } catch (IllegalArgumentException e) {
            // When the base call throws, this returns false as though no scroll happened.
            MvLog.warn(this, "VipViewPager arrowScroll direction %s, ate exception %s", direction, e);
        }
        return createScroller;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !mNoScroll && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept;
        if (mNoScroll) {
            intercept = false;

        } else {
            intercept = super.onInterceptTouchEvent(ev);
            // Example: on page 0, a down at x = 100 records mLastX = 100. A move to x = 130 then
            // returns false even if the base pager would intercept it.
            int action = ev.getActionMasked();

            //on the first page, don't intercept a finger sliding from left to right
            if (action == MotionEvent.ACTION_MOVE
                    && (getCurrentItem() == 0)
                    && !UiUtils.isNear(mLastX, 0)
                    && mLastX < ev.getX()) {
                intercept = false;
            }

            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                mLastX = ev.getX();

            } else {
                // Any other action, such as up or cancel, resets mLastX to 0, which the isNear
                // check treats as having no previous x.
                mLastX = 0;
            }
        }
        return intercept;
    }


}
