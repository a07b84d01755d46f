/*
 * Draws a pluggable animation. On each frame the view hands its canvas to an AnimationController.
 * While the controller says it has not ended, the view asks it to schedule the next redraw. With
 * no controller, or once it has ended, only the base view is drawn.
 */
package com.xiaomi.vip.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class AnimationEffectView extends View {
    private AnimationController mAnimationController;

    public AnimationEffectView(Context context) {
        super(context);
    }

    public AnimationEffectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimationEffectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // isEnded is checked again after drawing because the frame just drawn may finish the
        // animation, and no further draw should be scheduled then.
        if (mAnimationController != null && !mAnimationController.isEnded()) {
            mAnimationController.drawForeground(canvas);
            if (!mAnimationController.isEnded()) {
                mAnimationController.scheduleNextDraw(this);
            }
        }
    }

    public AnimationController getAnimationController() {
        return mAnimationController;
    }

    public void setAnimationController(AnimationController animationController) {
        mAnimationController = animationController;
    }

    public interface AnimationController {
        void drawForeground(Canvas canvas);

        boolean isEnded();

        void scheduleNextDraw(AnimationEffectView view);
    }
}
