/*
 * Gathers dialog settings through chainable setters and builds a new MIUI AlertDialog from them on
 * every show call. The setters only store values, so each change affects the next show rather than
 * a dialog already on screen. Each show first passes the dialog kept from the previous call to
 * UiUtils.dismissDialogSafe, then keeps the newly created one.
 */
package com.xiaomi.vip.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Window;

import com.xiaomi.vip.R;
import com.xiaomi.vip.utils.StringUtils;
import com.xiaomi.vip.utils.UiUtils;

import miui.app.AlertDialog;

public class OkCancelDialog {

    private String mTitle;
    private String mMessage;

    private String mOkBtnCaption;

    private DialogInterface.OnClickListener mOnOKClickListener;
    private String mCancelBtnCaption;
    private DialogInterface.OnClickListener mOnCancelClickListener;
    private DialogInterface.OnCancelListener mOnCancelListener;
    private DialogInterface.OnDismissListener mOnDismissListener;

    private Dialog mDialog;

    public OkCancelDialog() {
    }

    public OkCancelDialog setTitle(@Nullable String title){
        mTitle = title;
        return this;
    }

    public OkCancelDialog setMessage(@NonNull String message){
        mMessage = message;
        return this;
    }

    /**
     * A null or empty caption is replaced by the standard confirm text when show runs. A null
     * listener is passed to the builder unchanged.
     */
    public OkCancelDialog setPositiveButton(@Nullable String text
            , final @Nullable DialogInterface.OnClickListener listener){
        mOkBtnCaption = text;
        mOnOKClickListener = listener;
        return this;
    }

    /**
     * A null or empty caption is replaced by the standard cancel text when show runs.
     */
    public OkCancelDialog setNegativeButton(@Nullable String text
            , final @Nullable DialogInterface.OnClickListener listener){
        mCancelBtnCaption = text;
        mOnCancelClickListener = listener;
        return this;
    }

    public OkCancelDialog setOnCancelListener(@Nullable DialogInterface.OnCancelListener onCancelListener) {
        mOnCancelListener = onCancelListener;
        return this;
    }

    public OkCancelDialog setOnDismissListener(@Nullable DialogInterface.OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
        return this;
    }

    public void show(Context context){
        UiUtils.dismissDialogSafe(mDialog);

        mDialog = new Dialog(context, R.style.Dialog_No_Border_Transparent);
        mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The title is set only when it has text, so a null or empty title leaves the dialog
        // without one.
        if (StringUtils.hasData(mTitle)) {
            builder.setTitle(mTitle);
        }
        builder.setMessage(mMessage);

        String okBtnCaption = StringUtils.hasData(mOkBtnCaption) ?
                mOkBtnCaption : context.getString(R.string.button_confirm);
        String cancelBtnCaption = StringUtils.hasData(mCancelBtnCaption) ?
                mCancelBtnCaption : context.getString(R.string.button_cancel);

        builder.setPositiveButton(okBtnCaption, mOnOKClickListener);
        builder.setNegativeButton(cancelBtnCaption, mOnCancelClickListener);
        // Both the back key and a tap outside cancel the dialog, which calls the cancel listener.
        // The dismiss listener runs on every close, whether by a button or by cancelling.
        builder.setCancelable(true);
        builder.setOnCancelListener(mOnCancelListener);
        builder.setOnDismissListener(mOnDismissListener);
        // Keeping the created dialog in mDialog lets the next show call dismiss it.
        mDialog = builder.create();
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.show();
    }
}
