/*
 * Recolors a single-color drawable through MonoColorReplacer. The constructors pick the drawable
 * and the color to be replaced; by default these are the target_accomplished stamp and white.
 * create passes the new color to the base create with its last two arguments fixed at zero.
 */
package com.xiaomi.vip.ui.targetlist;

import android.content.Context;
import android.graphics.Color;

import com.xiaomi.vip.R;
import com.xiaomi.vip.utils.MonoColorReplacer;

public class AccomplishedStampImageCreator extends MonoColorReplacer {

    public AccomplishedStampImageCreator() {
        this(R.drawable.target_accomplished);
    }

    public AccomplishedStampImageCreator(int drawableId) {
        super(drawableId, Color.WHITE);
    }

    public AccomplishedStampImageCreator(int drawableId, int targetColor) {
        super(drawableId, targetColor);
    }

    public void create(Context context, int colorToApply) {
        super.create(context, colorToApply, 0, 0);
    }
}
