/*
 * Declares a list adapter whose rows are filled from an array of Specials passed to setData.
 */
package com.xiaomi.vip.ui.special;

import android.widget.ListAdapter;

import com.xiaomi.vip.protocol.Specials;

public interface SpecialsAdapter extends ListAdapter {
    public void setData(Specials[] specials);
}
