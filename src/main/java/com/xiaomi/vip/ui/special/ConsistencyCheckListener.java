/*
 * Declares a check of whether an icon view matches a specials entry, plus whether loading has
 * finished.
 */
package com.xiaomi.vip.ui.special;

import android.widget.ImageView;

import com.xiaomi.vip.protocol.Specials;

public interface ConsistencyCheckListener {
    boolean isConsistent(ImageView iconView, Specials specials);

    boolean isLoaded();
}
