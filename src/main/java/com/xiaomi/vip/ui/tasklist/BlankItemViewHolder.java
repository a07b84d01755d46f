/*
 * Holder with no fields, whose factory lets the adapter inflate the blank spacer layout.
 */
package com.xiaomi.vip.ui.tasklist;

import com.xiaomi.vip.ui.BaseListAdapter;
import com.xiaomi.vip.utils.ViewHolderCreator;

class BlankItemViewHolder {
    public static final BaseListAdapter.IHolderFactory FACTORY = new ViewHolderCreator(BlankItemViewHolder.class);
}
