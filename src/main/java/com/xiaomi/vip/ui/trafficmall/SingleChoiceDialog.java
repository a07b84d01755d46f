/*
 * Shows a platform AlertDialog listing the given items as single choices with none selected, plus
 * a cancel button. A tap dismisses the dialog before the listener, if one is set, gets the
 * position; cancelling reports nothing.
 */
package com.xiaomi.vip.ui.trafficmall;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.xiaomi.vip.ui.BaseActivity;

/**
 * A list of choices; picking one closes the dialog and tells the listener its position.
 */
public class SingleChoiceDialog {

    public interface OnChoiceListener {
        void onSelected(int position);
    }

    private OnChoiceListener mListener;

    public void setOnChoiceListener(OnChoiceListener listener) {
        mListener = listener;
    }

    public void show(BaseActivity activity, String title, CharSequence[] items) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (mListener != null) {
                            mListener.onSelected(which);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
