/*
 * Reports whether the MIUI system runs in lite mode.
 */
package com.xiaomi.vip.utils;

import miui.util.MiuiFeatureUtils;

public class MiuiLiteUtil {

    public static boolean isLiteMode() {
        return MiuiFeatureUtils.isLiteMode();
    }
}
