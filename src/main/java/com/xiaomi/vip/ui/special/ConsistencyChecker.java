/*
 * Implements ConsistencyCheckListener by accepting every icon and specials pair as consistent. The
 * only state is the loaded flag, which callers set through setLoaded and read back through
 * isLoaded.
 */
package com.xiaomi.vip.ui.special;

import android.widget.ImageView;

import com.xiaomi.vip.protocol.Specials;

public class ConsistencyChecker implements ConsistencyCheckListener {
    private boolean isLoaded;

    public void setLoaded(boolean isLoaded) {
        this.isLoaded = isLoaded;
    }

    @Override
    public boolean isConsistent(ImageView iconView, Specials specials) {
        // Returns true for any input, null included, without looking at either argument.
        return true;
    }

    @Override
    public boolean isLoaded() {
        return isLoaded;
    }
}
