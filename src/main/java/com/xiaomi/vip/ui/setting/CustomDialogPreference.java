/*
 * A dialog preference that saves nothing itself. It passes the pressed button to one optional
 * listener, so the owning screen decides what each button does.
 */
package com.xiaomi.vip.ui.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.xiaomi.vip.utils.MvLog;

public class CustomDialogPreference extends DialogPreference implements
        DialogInterface.OnClickListener {

    private OnCustomDialogClickListener mListener;
    public CustomDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Not persistent, so the dialog outcome is never written to shared preferences. The
        // listener callback is the only way the result gets out.
        setPersistent(false);
    }

    public void setOnCustomDialogClickListener(OnCustomDialogClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            MvLog.debug(this, "OK button clicked");
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            MvLog.debug(this, "Cancel button clicked");
        }
        if (mListener != null) {
            mListener.onClick(which);
        }
    }

    interface OnCustomDialogClickListener {
        void onClick(int which);
    }
}
