/*
 * Eases out from 0 to 1, briefly overshooting above 1 before ending at exactly 1.
 */
package com.xiaomi.vip.ui.animations;

import android.view.animation.Interpolator;

public class EaseoutBackInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        float k = 1.70158f;
        return --input * input * ((k + 1) * input + k) + 1;
    }
}
