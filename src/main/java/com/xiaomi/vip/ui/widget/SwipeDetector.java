/*
 * Classifies a stream of touch events on one SwipeListItemView as a rightward swipe, a backward
 * move or vertical scrolling. recordEvent must see every event: the first one records the origin,
 * and later ones compare the current and previous horizontal offsets from that origin. A change of
 * item, a null item or a pause longer than MAX_INTERVAL between events restarts detection. Callers
 * read isSwipe, isMoveBack and isMovingVertical, and getDistance measures from the point where the
 * swipe was first recognised.
 */
package com.xiaomi.vip.ui.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class SwipeDetector {
    /**
     * Static, so each new detector overwrites the slop shared by every instance with the paging
     * touch slop of its own context.
     */
    private static int sThreshold = 0; //slop mindisttance

    /**
     * Pixels a leftward step must exceed before it counts as moving back.
     */
    private static final int MIN_MOVE = 10;
    private static final long MAX_INTERVAL = 200;

    private boolean mIsSwipe;
    private boolean mIsBack;
    private boolean mIsMovingVertical;

    private float mPrevX;
    private float mFirstX;
    private float mFirstY;

    /**
     * X at which the swipe was first recognised; 0 means it is not yet set.
     */
    private float mCalcFirstX = 0;

    private long mStartTime;
    private SwipeListItemView mPrevView;

    public SwipeDetector(Context context) {
        sThreshold = ViewConfiguration.get(context).getScaledPagingTouchSlop();
    }

    /**
     * Leaves mIsMovingVertical and mPrevView untouched.
     */
    public void reset() {
        mPrevX = 0;
        mFirstX = 0;
        mFirstY = 0;
        mStartTime = 0;
        mCalcFirstX = 0;
        mIsSwipe = false;
        mIsBack = false;
    }

    public boolean isMovingVertical() {
        return mIsMovingVertical;
    }

    public void recordEvent(SwipeListItemView view, MotionEvent event) {
        if (view == null) {
            reset();
            return;
        }
        if (view != mPrevView) {
            reset();
        }
        float x = event.getX();
        float y = event.getY();
        // restart detection after a pause, unless the item is still swiping
        if (mStartTime > 0 && System.currentTimeMillis() - mStartTime > MAX_INTERVAL && !view.isSwiping()) {
            reset();
        }
        // A recorded origin is detected by a positive x, so an origin at x 0 counts as unset and
        // the next event records a fresh origin.
        if (mFirstX > 0) {
            float lastDis = mPrevX - mFirstX;
            float curDis = x - mFirstX;
            float dy = Math.abs(y - mFirstY);
            // Vertical movement only wins while the item is not already open.
            mIsMovingVertical = !view.isSwiping() && dy > sThreshold;
            if (mIsMovingVertical) {
                mIsSwipe = false;
            } else {
                float delta = Math.abs(curDis - lastDis);
                // Example: origin 100, previous x 160, current x 145 gives lastDis 60, curDis 45
                // and a delta of 15, which is more than 10, so this counts as moving back and not
                // as a swipe.
                mIsBack = curDis < lastDis && delta > MIN_MOVE;
                boolean isSwipe = !mIsBack && (curDis > sThreshold);
                // Captures the x only on the first transition into a swipe, so getDistance counts
                // from there rather than from touch-down.
                if (!mIsSwipe && isSwipe && mCalcFirstX == 0) {
                    mCalcFirstX = x;
                }
                mIsSwipe = isSwipe;
            }
        } else {
            mPrevX = x;
            mFirstX = x;
            mFirstY = y;
            mPrevView = view;
        }
        // Both values are refreshed on every event, so MAX_INTERVAL is measured between
        // consecutive events.
        mStartTime = System.currentTimeMillis();
        mPrevX = x;
    }

    public boolean isSwipe() {
        return mIsSwipe;
    }

    public boolean isMoveBack() {
        return mIsBack;
    }

    /**
     * Example: a swipe recognised at x 130 with the latest x at 190 gives 60; before any swipe,
     * mCalcFirstX is 0, so the raw last x is returned.
     */
    public int getDistance() {
        return (int) (mPrevX - mCalcFirstX);
    }
}
