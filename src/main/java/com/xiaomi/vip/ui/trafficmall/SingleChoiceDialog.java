package com.xiaomi.vip.ui.trafficmall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A list dialog of which the user picks one item; the listener gets the picked position.
 */
public class SingleChoiceDialog {

    private OnChoiceListener mOnChoiceListener;

    public interface OnChoiceListener {
        void onSelected(int position);
    }

    public void setOnChoiceListener(OnChoiceListener listener) {
        mOnChoiceListener = listener;
    }

    public void show(Activity activity, CharSequence title, CharSequence[] items) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mOnChoiceListener != null) {
                            mOnChoiceListener.onSelected(which);
                        }
                    }
                })
                .show();
    }
}
