/*
 * Abstract index-page message row supplying holder type, layout, holder factory, title, icon and
 * button text.
 */
package com.xiaomi.vip.ui.indexpage;

import com.xiaomi.vip.ui.BaseListAdapter;

public abstract class MessageBase {
    public abstract int getRelatedHolderType();
    public abstract String getTitle();
    public abstract String getIconUrl();
    public abstract String getButtonCaption();
    public abstract BaseListAdapter.IHolderFactory getHolderFactory();
    public abstract int getLayoutId();
}
