/*
 * Maps animation progress from 0 to 1 onto an S-curve: cubic ease-in for the first half and
 * mirrored ease-out for the second, meeting at 0.5.
 */
package com.xiaomi.vip.ui.animations;

import android.view.animation.Interpolator;

public class CubicEaseInOutInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        float output;
        input *= 2;
        if (input < 1) {
            output = 0.5f * input * input * input;
        } else {
            input -= 2;
            output = 0.5f * (input * input * input + 2);
        }

        return output;
    }
}
