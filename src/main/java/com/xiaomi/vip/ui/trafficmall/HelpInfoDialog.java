/*
 * Shows a cancelable alert with a title, a message and one button, keeping the dialog in a field
 * so that a new show call first dismisses the previous one.
 */
package com.xiaomi.vip.ui.trafficmall;

import android.app.Dialog;
import android.content.DialogInterface;

import com.xiaomi.vip.utils.UiUtils;

import miui.app.Activity;
import miui.app.AlertDialog;

public class HelpInfoDialog {

    private Dialog dialog;

    public void show(Activity activity, String title, String message, String buttonText) {
        if (dialog != null) {
            UiUtils.dismissDialogSafe(dialog);
            dialog = null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title)
                .setCancelable(true)
                .setMessage(message)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        dialog = builder.create();
        dialog.show();
    }


}
