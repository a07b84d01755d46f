/*
 * Checks runtime permissions for the current process, asks the user only for those not yet
 * granted, and reads the grant results that come back from such a request.
 */
package com.xiaomi.vip.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;

public class PermissionUtils {
    /**
     * Stops at the first missing permission; an empty array counts as all granted.
     */
    public static boolean isPermissionsGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (!isPermissionGranted(context, permission)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        // Checks against this process's own pid and uid, so the answer is for the app itself.
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * An empty result array, which can come from a cancelled request, counts as denied.
     */
    public static boolean testRequestPermissionsResult(int[] grantResults) {
        if (grantResults.length == 0) {
            return false;
        }
        for (int ret : grantResults) {
            if (ret != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissionIfNeed(int requestCode, Activity activity, String permission) {
        if (!PermissionUtils.isPermissionGranted(activity, permission)) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    /**
     * Only the denied subset is requested, so the results later read by
     * testRequestPermissionsResult cover only those. When everything is already granted, no
     * request is made at all.
     */
    public static void requestPermissionsIfNeed(int requestCode, Activity activity, String[] permissions) {
        ArrayList<String> deniedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (!PermissionUtils.isPermissionGranted(activity, permission)) {
                deniedPermissions.add(permission);
            }
        }
        if (!deniedPermissions.isEmpty()) {
            String[] deniedArray = new String[deniedPermissions.size()];
            deniedPermissions.toArray(deniedArray);
            ActivityCompat.requestPermissions(activity, deniedArray, requestCode);
        }
    }
}
