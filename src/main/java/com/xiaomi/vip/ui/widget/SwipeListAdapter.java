/*
 * A spinner adapter that also reports, for each position, whether swipe is enabled.
 */
package com.xiaomi.vip.ui.widget;

import android.widget.SpinnerAdapter;

public interface SwipeListAdapter extends SpinnerAdapter {

    boolean getSwipeEnableByPosition(int position);
}
