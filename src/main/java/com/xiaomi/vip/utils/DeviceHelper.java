/*
 * Reads device facts from Build, system settings and resources. The device id is computed once per
 * process and kept in a static field. The pad check uses the system-wide configuration, while
 * screen size comes from the given Context's display metrics.
 */
package com.xiaomi.vip.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.xiaomi.vip.MiVipAppDelegate;

import java.util.UUID;

/**
 * Facts about the device: system version, product, id, form factor and screen size.
 */
public class DeviceHelper {
    public static final String MIUI_VERSION = Build.VERSION.INCREMENTAL;
    public static final String PRODUCT = Build.PRODUCT;

    private static final int PAD_MIN_WIDTH_DP = 600;

    private static String sDeviceId;

    private DeviceHelper() {
    }

    /**
     * The secure ANDROID_ID, or when it is not available an id derived from the build, so the
     * value stays the same on this device.
     */
    public static synchronized String getDeviceId() {
        // Because the method is synchronized, the id is computed only once even when several
        // threads call it first.
        if (sDeviceId == null) {
            final Context ctx = MiVipAppDelegate.getApp();
            String id = ctx != null
                    ? Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID) : null;
            // Falls back when the setting is null or empty, and also when
            // MiVipAppDelegate.getApp() gives null. The name-based UUID is the same for the same
            // build fingerprint and model.
            if (id == null || id.isEmpty()) {
                id = UUID.nameUUIDFromBytes((Build.FINGERPRINT + Build.MODEL).getBytes()).toString();
            }
            sDeviceId = id;
        }
        return sDeviceId;
    }

    public static boolean isPad() {
        // Compares the smallest screen width in dp, which does not change with rotation, against
        // 600.
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= PAD_MIN_WIDTH_DP;
    }

    public static Point getScreenSize(Context context) {
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }
}
