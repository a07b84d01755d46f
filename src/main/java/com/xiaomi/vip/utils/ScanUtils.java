/*
 * Launches a QR scanner for a result and pulls the scanned text out of the returned Intent, and
 * shows or hides one progress dialog. qrScan uses the scanner action when some activity resolves
 * it and otherwise falls back to the older action. getScanResult only accepts a result carrying
 * the request code that qrScan used. sProgressDlg holds the dialog between showProgress(true) and
 * showProgress(false).
 */
package com.xiaomi.vip.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.R;

import java.util.List;

import miui.app.ProgressDialog;

public class ScanUtils {
    static final int QR_SCAN_IDX = 0;
    static final int QR_SCAN_REQUEST_CODE = 654321;
    static final String QR_SCAN_ACTION = "android.intent.action.scanner";
    static final String OLD_QR_SCAN_ACTION = "android.intent.action.scanbarcode";
    static final String SCAN_EXTRA_INDEX = "extra_intent_module_index";
    static final String EXTRA_SCAN_RESULT = "result";
    static final String COMP_DELEGATE = "com.xiaomi.vip/.ui.web.DelegateActivity";

    /**
     * Static, so only one dialog is tracked; calling showProgress(true) twice loses the reference
     * to the first dialog.
     */
    static ProgressDialog sProgressDlg;

    private ScanUtils() {
    }

    public static void qrScan(Context ctx) {
        // A non-Activity context does nothing, since startActivityForResult needs an Activity.
        if (ctx instanceof Activity) {
            final Activity act = (Activity) ctx;
            Intent intent = new Intent(QR_SCAN_ACTION);
            List<ResolveInfo> resolveInfoList = MiVipAppDelegate.getApp().getPackageManager().queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);
            // The module index and referrer extras go only on the newer action; the fallback
            // intent is rebuilt without them.
            if (ContainerUtil.hasData(resolveInfoList)) {
                intent.putExtra(SCAN_EXTRA_INDEX, QR_SCAN_IDX);
                intent.putExtra("miref", "XiaomiVip");
            } else {
                intent = new Intent(OLD_QR_SCAN_ACTION);
            }
            intent.putExtra("fromApp", COMP_DELEGATE); // for delegate to grab the data
            // NO_HISTORY keeps the scanner out of the back stack once the user leaves it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            act.startActivityForResult(intent, QR_SCAN_REQUEST_CODE);
        }
    }

    /**
     * Returns "" unless the request code matches and the result is RESULT_OK. An http-style result
     * is replaced by VipUtils.takeUrlArg applied with the "data" key.
     */
    public static String getScanResult(int requestCode, int resultCode, Intent data) {
        String result = "";
        if (requestCode == QR_SCAN_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            result = data.getStringExtra(EXTRA_SCAN_RESULT);
            if (VipUtils.isStartWithHttp(result)) {
                result = VipUtils.takeUrlArg(result, "data");
            }
        }
        return result;
    }

    public static void showProgress(Context ctx, boolean show) {
        if (show) {
            sProgressDlg = ProgressDialog.show(ctx, null, ctx.getString(R.string.scan_progress), true);
        } else {
            UiUtils.dismissDialogSafe(sProgressDlg);
            // Cleared so a later hide call has no stale dialog to dismiss.
            sProgressDlg = null;
        }
    }
}
