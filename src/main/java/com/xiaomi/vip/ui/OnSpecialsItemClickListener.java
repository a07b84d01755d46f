/*
 * Callback interface for clicks on a Specials item in a list.
 */
package com.xiaomi.vip.ui;

import com.xiaomi.vip.protocol.Specials;

public interface OnSpecialsItemClickListener {
    void onItemClick(Specials item);
}
