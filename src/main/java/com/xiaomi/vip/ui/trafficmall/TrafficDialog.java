/*
 * Shows a cancelable alert whose message is a centered TextView, with either a confirm button
 * alone or a confirm and a negative button. Both show overloads go through prepare, which returns
 * null when there is no context or the BaseActivity is already destroyed; showDialog then does
 * nothing. Otherwise any previous dialog in mDialog is dismissed first, and the confirm button
 * dismisses through this object so the field is cleared.
 */
package com.xiaomi.vip.ui.trafficmall;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.TextView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.ui.BaseActivity;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.ScreenUtils;
import com.xiaomi.vip.utils.UiUtils;

import miui.app.AlertDialog;

public class TrafficDialog {
    private Dialog mDialog;

    public void show(Context context, String title, String message, String buttonText) {

        AlertDialog.Builder builder = prepare(context, title, message, buttonText);

        showDialog(builder);
    }

    public void show(Context context, String title, String message,
                     String positiveButtonText, String negativeButtonText,
                     DialogInterface.OnClickListener negativeButtonOnClickListener) {
        AlertDialog.Builder builder = prepare(context, title, message, positiveButtonText);

        if (builder != null) {
            // Empty negative text falls back to the action string; the caller's listener is passed
            // as given.
            if (ContainerUtil.isEmpty(negativeButtonText))
                negativeButtonText = context.getString(R.string.action);

            builder.setNegativeButton(negativeButtonText, negativeButtonOnClickListener);
        }

        showDialog(builder);
    }

    private AlertDialog.Builder prepare(Context context, String title, String message, String positiveButtonText) {
        if (context == null) {
            return null;
        }
        if (context instanceof BaseActivity && ((BaseActivity) context).isActivityDestroyed()) {
            return null;
        }
        dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        TextView textView = new TextView(context);
        textView.setText(message);
        textView.setTextColor(context.getResources().getColor(R.color.black_alpha_70));
        // setTextSize takes sp, so the pixel dimension is converted back.
        textView.setTextSize(ScreenUtils.pxToSp(context,
                context.getResources().getDimension(R.dimen.text_size_1)));
        textView.setGravity(Gravity.CENTER_HORIZONTAL);

        // Empty confirm text falls back to the button_confirm string.
        if (ContainerUtil.isEmpty(positiveButtonText)) {
            positiveButtonText = context.getString(R.string.button_confirm);
        }
        builder.setTitle(title)
                .setCancelable(true)
                .setView(textView)
                .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TrafficDialog.this.dismiss();
                    }
                });
        return builder;
    }

    private void showDialog(AlertDialog.Builder builder) {
        if (builder != null) {
            mDialog = builder.create();
            mDialog.show();
        }
    }

    private void dismiss() {
        if (mDialog != null) {
            UiUtils.dismissDialogSafe(mDialog);
            mDialog = null;
        }
    }
}
