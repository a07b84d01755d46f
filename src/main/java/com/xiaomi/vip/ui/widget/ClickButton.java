/*
 * A Button that records when each press starts. If the release comes within 300 ms of the press,
 * it marks itself pressed before the platform handles the release, so very short taps still pass
 * through the pressed state.
 */
package com.xiaomi.vip.ui.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

public class ClickButton extends Button {
    private static final long CLICK_INTERVAL = 300;

    private long mLastDownTime;

    public ClickButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: 
                mLastDownTime = SystemClock.elapsedRealtime();
                break;

            case MotionEvent.ACTION_UP: 
                if ((SystemClock.elapsedRealtime() - mLastDownTime) < CLICK_INTERVAL) {
                    setPressed(true);
                } else {
                    // A long press or a cancel clears the timestamp. Every event still goes on to
                    // the Button's own touch handling.
                    mLastDownTime = 0;
                }
                break;
                
            case MotionEvent.ACTION_CANCEL:
                mLastDownTime = 0;
                break;
        }
        return super.onTouchEvent(event);
    }

}
