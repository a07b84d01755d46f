/*
 * Manages a choice-mode title bar that has a cancel button, a centre title and a
 * select-all/deselect-all toggle, and forwards clicks to one listener. The constructor finds the
 * three child views, sets the toggle to its select-all label and wires both click handlers. The
 * toggle's click reports the stored state but does not flip it. The label and state change only
 * when the caller invokes setSelectAllOrUnSelectAll.
 */
package com.xiaomi.vip.utils;

import android.view.View;
import android.widget.TextView;

import com.xiaomi.vip.R;

public class ChoiceModeTitleBarHelper {
    private OnTitleBarClickListener mListener;
    private TextView mCenterText;
    private TextView mSelectOrUnSelectAll;
    private View mRootView;
    /**
     * True while the toggle reads "select all"; it is kept in step with the label only through
     * setSelectAllOrUnSelectAll.
     */
    private boolean mIsSelectAllState;

    public ChoiceModeTitleBarHelper(View titleBar) {
        mRootView = titleBar;
        TextView cancel = (TextView) titleBar.findViewById(R.id.cancel);
        mCenterText = (TextView) titleBar.findViewById(R.id.center_title);
        mSelectOrUnSelectAll = (TextView) titleBar.findViewById(R.id.select);
        setSelectAllOrUnSelectAll(true);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks made before a listener is set are dropped.
                if (mListener != null) {
                    mListener.onCancel();
                }
            }
        });
        mSelectOrUnSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    // Passes the state as it was before the click, so the listener decides which
                    // action to take and then sets the new state.
                    mListener.onSelectOrUnSelectAll(mIsSelectAllState);
                }
            }
        });
    }

    public View getRootView() {
        return mRootView;
    }

    public void setOnTitleBarClickListener(OnTitleBarClickListener listener) {
        mListener = listener;
    }

    public void setTitle(String s) {
        mCenterText.setText(s);
    }

    public void setSelectAllOrUnSelectAll(boolean isSelectAllState) {
        // The label and the flag are set together so that the text shown always matches what the
        // next click reports.
        mSelectOrUnSelectAll.setText(isSelectAllState ? R.string.select_all : R.string.deselect_all);
        mIsSelectAllState = isSelectAllState;
    }

    public boolean isSelectAllState() {
        return mIsSelectAllState;
    }

    public interface OnTitleBarClickListener {
        void onCancel();

        void onSelectOrUnSelectAll(boolean isSelectAllState);
    }
}
