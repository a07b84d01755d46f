/*
 * Callback that fills an Intent with values taken from an ExtInfo.
 */
package com.xiaomi.vip.utils;

import android.content.Intent;

import com.xiaomi.vip.protocol.ExtInfo;

public interface OnFillExtras {
    void fill(Intent intent, ExtInfo ext);
}
