/*
 * Reads the current display metrics of a context's resources to report the screen size in pixels
 * and to turn pixel sizes into scaled-pixel text sizes.
 */
package com.xiaomi.vip.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * Screen size and unit conversions.
 */
public class ScreenUtils {

    /** Width and height of the screen in pixels. */
    public static Point getScreenResolution(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    /** Converts pixels to scaled pixels, as TextView.setTextSize(float) takes. */
    public static float pxToSp(Context context, float px) {
        // Example: with scaledDensity 3.0, 42 px gives 14 sp. The user's font scale is part of
        // scaledDensity.
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }
}
