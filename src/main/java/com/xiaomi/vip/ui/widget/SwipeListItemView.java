/*
 * List item whose foreground slides right to reveal a clipped action area behind it. A caller
 * drives it with handleDownEvent, handleMoveEvent and handleOtherEvent. moveView applies each
 * offset, and animateMove settles the item either fully open at mActDistance or closed at 0. While
 * any offset is shown, dispatchTouchEvent consumes every touch, so the content children get none.
 * onFinishInflate must find the slide_info and item_content children.
 */
package com.xiaomi.vip.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.xiaomi.vip.R;

public class SwipeListItemView extends FrameLayout {
    /**
     * Milliseconds for a full open or close; shorter moves scale this down.
     */
    private static final long DURATION = 200;
    /**
     * Fraction of mActDistance below which a released item closes instead of opening.
     */
    private static final float DIRECT_GATE = .8f;

    private boolean mEnableSwipe = false;
    private boolean mIsAnimShown;

    /**
     * Reused as the background clip; only right and bottom are ever set.
     */
    private Rect mVisibleRect = new Rect();

    private View mBackground;
    private View mForeground;
    /**
     * Current offset in pixels; any value above 0 means the item counts as swiping.
     */
    private float mMoveDistance = 0;
    private int mActDistance;
    private int mBackTop;
    private int mBackBottom;

    private View.OnClickListener mActionClick = null;
    private SwipeEventListener mListener = null;

    /**
     * Set on a down event while fully open, so a later up inside the action area can fire the
     * action.
     */
    private boolean mDownOnBackArea = false;


    public SwipeListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEventListener(SwipeEventListener listener) {
        mListener = listener;
    }

    public boolean isSwiping() {
        return getDistance() > 0;
    }

    public void enableSwipe(boolean enable) {
        mEnableSwipe = enable;
    }

    public boolean isSwipeEnabled() {
        return mEnableSwipe;
    }

    public void setActionClickListener(View.OnClickListener listener) {
        mActionClick = listener;
    }

    public void hideSwipeArea() {
        if (mBackground != null) {
            mBackground.setVisibility(View.GONE);
        }
    }

    /**
     * Both overloads expect a back_info TextView inside the background view.
     */
    public void setSwipeArea(int bgColor, int textRes) {
        if (mBackground != null) {
            mBackground.setBackgroundColor(bgColor);
            TextView textView = (TextView) mBackground.findViewById(R.id.back_info);
            textView.setText(textRes);
        }
    }

    public void setSwipeArea(int bgColor, String text) {
        if (mBackground != null) {
            mBackground.setBackgroundColor(bgColor);
            TextView textView = (TextView) mBackground.findViewById(R.id.back_info);
            textView.setText(text);
        }
    }

    public void setAnimShown(boolean pAnimShown) {
        this.mIsAnimShown = pAnimShown;
    }

    public boolean isAnimShown() {
        return mIsAnimShown;
    }

    /**
     * Acts only when fully open: it returns true to claim the touch, and a down outside the action
     * area closes the item, because animateMove(true) at full distance chooses to move back.
     */
    public boolean handleDownEvent(MotionEvent event) {
        boolean result = false;
        if (getDistance() == mActDistance) {
            result = true;
            mDownOnBackArea = isInBackArea(event);
            if (!mDownOnBackArea) {
                animateMove(true);
            }
        }
        return result;
    }

    public boolean handleMoveEvent(int distance) {
        return moveView(distance);
    }

    /**
     * For events other than down and move while any offset shows: a tap that starts and ends
     * inside the action area fires mActionClick, or closes the item when no listener is set;
     * anything else lets animateMove(false) open or close by the gate.
     */
    public boolean handleOtherEvent(MotionEvent event) {
        boolean result = false;
        if (isSwiping()) {
            result = true;
            if (mDownOnBackArea && event.getActionMasked() == MotionEvent.ACTION_UP && isInBackArea(event)) {
                if (mActionClick != null) {
                    mActionClick.onClick(this);
                } else {
                    animateMove(true);
                }
            } else {
                animateMove(false);
            }
        }
        return result;
    }

    private void reset() {
        mDownOnBackArea = false;
        mMoveDistance = 0;
    }

    /**
     * Uses the top and bottom last passed to onLayout as the vertical bounds, both exclusive.
     */
    private boolean isInBackArea(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        return x < mActDistance && y > mBackTop && y < mBackBottom;
    }

    private float getDistance() {
        return mMoveDistance;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mBackground = findViewById(R.id.slide_info);
        mBackground.setVisibility(View.GONE);
        mForeground = findViewById(R.id.item_content);
        mActDistance = getResources().getDimensionPixelOffset(R.dimen.swipe_width);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mBackTop = top;
        mBackBottom = bottom;
    }

    /**
     * Negative offsets are ignored. Zero is applied only while something is still revealed, so
     * repeated zero moves do nothing. A positive offset is clamped to mActDistance, so 300 with a
     * width of 200 becomes 200, and a width of 0 disables the clamp. Returns whether the view
     * moved.
     */
    private boolean moveView(float distance) {
        boolean result = false;
        if (mBackground != null) {
            if (distance < 0) {
                //do nothing
            } else if (distance != 0 || mVisibleRect.right != 0) {
                if (mActDistance > 0 && distance > mActDistance) {
                    distance = mActDistance;
                }
                result = true;
                mVisibleRect.right = (int) distance;
                mVisibleRect.bottom = mBackground.getMeasuredHeight();
                mBackground.setClipBounds(mVisibleRect);
                mBackground.setVisibility(distance == 0 ? View.GONE : View.VISIBLE);
                mForeground.setTranslationX(distance);
                mMoveDistance = distance;
                requestLayout();
            }
        }
        return result;
    }

    public void animateMove(final boolean first) {
        animateMove(first, null);
    }

    /**
     * With mActDistance 200: a release at 150 is below 160, so the item closes in 200*150/200 =
     * 150 ms; a release at 170 opens it in 200*(1-0.85) = 30 ms. When first is true and the item
     * is fully open, it always closes.
     */
    public void animateMove(final boolean first, final Runnable after) {
        final float distance = getDistance();
        if (distance > 0) {
            setAnimShown(true);
            final boolean shouldMoveBack = first && distance == mActDistance || distance < mActDistance * DIRECT_GATE;

            final long duration = shouldMoveBack ?
                    (long) (DURATION * distance / mActDistance) : (long) (DURATION * (1 - distance / mActDistance));
            if (shouldMoveBack) {
                // Clears the down flag and the stored offset before the closing frames, which
                // write the offset again as they move.
                reset();
            }
            Animation animation = new Animation() {

                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // Closing runs from the distance down to 0; opening runs from the distance up
                    // to mActDistance.
                    int moveDist = shouldMoveBack ?
                            (int) (distance * (1 - interpolatedTime)) : (int) (distance + (mActDistance - distance) * interpolatedTime);
                    moveView(moveDist);
                    // On the last frame only a close notifies the listener, and then the after
                    // callback runs.
                    if (interpolatedTime == 1) {
                        if (shouldMoveBack && mListener != null) {
                            mListener.onSwipeFinished();
                        }
                        setAnimShown(false);
                        if (after != null) {
                            after.run();
                        }
                    }
                }

                @Override
                public boolean willChangeBounds() {
                    return false;
                }
            };
            animation.setDuration(duration);
            startAnimation(animation);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While swiping, touches are reported as handled and are not passed on to the children.
        return isSwiping() || super.dispatchTouchEvent(ev);
    }

    public interface SwipeEventListener {
        public void onSwipeFinished();
    }
}
