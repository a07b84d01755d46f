/*
 * Routes a tapped menu item to a task detail screen, a QR scan, or an app or web target, checked
 * in that order.
 */
package com.xiaomi.vip.utils;

import android.app.Activity;

import com.xiaomi.vip.protocol.MenuItemInfo;

public class MenuUtils {

    public static final String ACTION_BAR_TITLE = "ActionBarTitle";

    private MenuUtils() {
    }

    public static void gotoByAction(Activity activity, MenuItemInfo menuItemInfo) {
        // A missing extension is logged with the thread stack and the tap is ignored.
        if (null == menuItemInfo.getExtension()) {
            MvLog.printThreadStacks("MenuUtils");
            MvLog.error(MenuUtils.class, "No extension in MenuItemInfo");
            return;
        }

        if (hasTaskExtension(menuItemInfo)) {
            TaskUtils.startTaskDetailActivity(activity, menuItemInfo);
        } else if (TaskUtils.isScanTask(menuItemInfo.ext)) {
            ScanUtils.qrScan(activity);
        } else {
            TaskUtils.startAppOrWeb(activity, menuItemInfo.getExtension(), TaskUtils.EXTRAS_HANDLER, false);
        }
    }

    /**
     * True only when both the client task and its cExt are present.
     */
    private static boolean hasTaskExtension(MenuItemInfo menuItemInfo) {
        return menuItemInfo.clientTask != null && menuItemInfo.clientTask.cExt != null;
    }
}
