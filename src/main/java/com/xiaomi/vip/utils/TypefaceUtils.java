/*
 * Lazily creates the light typeface and caches it behind a soft reference.
 */
package com.xiaomi.vip.utils;

import android.graphics.Typeface;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;

/**
 * How to use this class:
 *
 *  TextView tv;
 *  tv.setTypeface(TypefaceUtils.getMiuiExLightTypeface());
 */
public class TypefaceUtils {

    private static final String MIUIEX_LIGHT = "miuiex-light";
    private static Reference<Typeface> miuiExTypeface = null;

    public static Typeface getMiuiExLightTypeface() {
        Typeface typeface = null;
        // A cleared soft reference yields null, so the typeface is simply created again and cached
        // anew.
        if (miuiExTypeface != null) {
            typeface = miuiExTypeface.get();
        }
        if (typeface == null) {
            typeface = Typeface.create(MIUIEX_LIGHT, Typeface.NORMAL);
            miuiExTypeface = new SoftReference<Typeface>(typeface);
        }
        return typeface;
    }
}
