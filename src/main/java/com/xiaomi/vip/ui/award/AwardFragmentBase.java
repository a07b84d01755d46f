/*
 * Tab fragment contract that lets the host activity detect and leave choice mode.
 */
package com.xiaomi.vip.ui.award;

import com.xiaomi.vip.ui.tabs.TabFragment;

abstract public class AwardFragmentBase extends TabFragment {
    public abstract boolean isInChoiceMode();
    public abstract void restoreNormalModeUI();
}
