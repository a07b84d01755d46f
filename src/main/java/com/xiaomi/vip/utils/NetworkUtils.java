/*
 * Thin wrappers over the MIUI cloud network utilities; a network counts as unmetered only when it
 * is Wi-Fi, so anything else is treated as metered.
 */
package com.xiaomi.vip.utils;

import android.content.Context;

public class NetworkUtils {

    private NetworkUtils() {}

    public static boolean isMeteredNetwork(Context context) {
        return !isUnMeteredNetwork(context);
    }

    public static boolean isUnMeteredNetwork(Context context) {
        return miui.cloud.util.NetworkUtils.isNetworkWifi(context);
    }

    public static boolean isNetworkConnected(Context context) {
        return miui.cloud.util.NetworkUtils.isNetworkConnected(context);
    }
}
