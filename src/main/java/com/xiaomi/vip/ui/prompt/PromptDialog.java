/*
 * Shows one borderless dialog with a title, description, icon and optional jump button, and
 * replaces any dialog this instance showed before. show builds the dialog and hands it to
 * setupListeners, which wires the close controls, the jump button and the dismiss listener, then
 * shows it. The lifecycle listener hears onDialogCreated once the dialog is up and onDismissed
 * with a reason. mDismissReason is shared by show, the jump click and the dismiss listener, so
 * they can tell a jump from any other dismissal.
 */
package com.xiaomi.vip.ui.prompt;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.R;
import com.xiaomi.vip.utils.ClickFrequencyChecker;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.ToastUtil;
import com.xiaomi.vip.utils.UIConstants;
import com.xiaomi.vip.utils.UiUtils;
import com.xiaomi.vip.utils.VipActivityProxy;

import miui.os.Build;

public class PromptDialog {
    /**
     * These values are what onDismissed receives: 0 for any dismissal but a jump, 1 for a jump.
     */
    public static int REASON_CANCEL = 0;
    public static int REASON_JUMP = 1;
    private static final String TAG_JUMP = "Jump";
    private Dialog mDialog;
    private OnPromptDialogLifeCycleListener mOnPromptDialogLifeCycleListener;
    /**
     * The reason is reset to REASON_CANCEL each time a dialog is shown, and set to REASON_JUMP
     * when the jump button is used.
     */
    private int mDismissReason = REASON_CANCEL;

    /**
     * Holds one listener for created and dismissed events; a later call replaces the earlier one.
     */
    public void setOnShareDialogLifeCycleListener(OnPromptDialogLifeCycleListener onShareDialogDismissedListener) {
        mOnPromptDialogLifeCycleListener = onShareDialogDismissedListener;
    }

    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    public void show(VipActivityProxy context, Bitmap bitmap, String title, String description, String jumpBtn, Object source, OnPromptCallback callback) {
        // Builds a dialog only for a live, non-destroyed activity; when the activity is null it
        // logs, and also toasts on debuggable builds; a null context or a destroyed activity does
        // nothing.
        if (context != null && context.getActivity() != null && !context.isActivityDestroyed()) {
            MvLog.info(this, "Show share dialog : %s %s", title, description);
            // The previous dialog is dismissed before a new one replaces it, so at most one is
            // open, and the reason goes back to cancel.
            UiUtils.dismissDialogSafe(mDialog);
            mDismissReason = REASON_CANCEL;
            mDialog = new Dialog(context.getActivity(), R.style.Dialog_No_Border_Transparent);
            // Android requires requestFeature to run before setContentView.
            mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            mDialog.setContentView(R.layout.achievement_prompt);
            TextView titleView = (TextView) mDialog.findViewById(R.id.title);
            titleView.setText(title);
            TextView descriptionView = (TextView) mDialog.findViewById(R.id.description);
            descriptionView.setText(description);
            ImageView iconView = (ImageView) mDialog.findViewById(R.id.icon);
            iconView.setImageBitmap(bitmap);
            // setupListeners ends by showing the dialog, so onDialogCreated fires after it is on
            // screen.
            setupListeners(context, jumpBtn, callback, source);
            if (mOnPromptDialogLifeCycleListener != null) {
                mOnPromptDialogLifeCycleListener.onDialogCreated();
            }
        } else if (context != null && context.getActivity() == null) {
            String log = MiVipAppDelegate.getApp().getString(R.string.award_prompt_fail, String.format("Activity is null, %s", context));
            MvLog.info(this, log);
            if (Build.IS_DEBUGGABLE) {
                ToastUtil.show(log);
            }
        }
    }

    private void setupListeners(VipActivityProxy context, String jumpBtnCaption, OnPromptCallback onPromptCallback, Object source) {
        TextView jumpBtn = (TextView) mDialog.findViewById(R.id.jump);
        View closeBtn = mDialog.findViewById(R.id.close);
        View root = mDialog.findViewById(R.id.root);
        final int expand = context.getActivity().getResources().getDimensionPixelSize(R.dimen.hit_expand);
        // The close button's touch area is widened inside root by the hit_expand dimension.
        UiUtils.enlargeHitRect(closeBtn, root, expand, expand);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtils.dismissDialogSafe(mDialog);
            }
        });

        // Touching outside, the root or the close button dismisses with the reason left at
        // REASON_CANCEL.
        mDialog.setCanceledOnTouchOutside(true);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtils.dismissDialogSafe(mDialog);
            }
        });

        // The jump button shows only when a source is given; an empty caption falls back to the
        // browse string.
        boolean showJumpBtn = source != null;
        UiUtils.showOrHide(jumpBtn, showJumpBtn);
        if (showJumpBtn) {
            if (!ContainerUtil.hasData(jumpBtnCaption)) {
                jumpBtnCaption = context.getActivity().getString(R.string.browse);
            }
            jumpBtn.setText(jumpBtnCaption);
            jumpBtn.setOnClickListener(new OnJumpButtonClickListener(context, onPromptCallback, source));
        }

        // The reason is read at dismiss time, so a jump click must set it before dismissing.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mOnPromptDialogLifeCycleListener != null) {
                    mOnPromptDialogLifeCycleListener.onDismissed(mDismissReason);
                }
            }
        });
        // Showing comes last so every listener is in place first.
        mDialog.show();
    }

    /**
     * An inner class, so it can write the outer mDismissReason and mDialog.
     */
    private class OnJumpButtonClickListener implements View.OnClickListener {
        private final VipActivityProxy mContext;
        private final Object mSource;
        private final OnPromptCallback mOnPromptCallback;
        private ClickFrequencyChecker mClickFrequencyChecker;

        public OnJumpButtonClickListener(VipActivityProxy context, OnPromptCallback onPromptCallback, Object source) {
            mContext = context;
            mSource = source;
            mOnPromptCallback = onPromptCallback;
            // Each show builds a new listener with its own checker set to
            // UIConstants.CLICK_MIN_INTERVAL.
            mClickFrequencyChecker = new ClickFrequencyChecker(UIConstants.CLICK_MIN_INTERVAL);
        }

        @Override
        public void onClick(View v) {
            // A click too soon after the last one is ignored and does not dismiss the dialog.
            if (!mClickFrequencyChecker.isTooFrequent()) {
                // Set before dismissing so that the dismiss listener sees REASON_JUMP; after
                // mDialog is cleared, isShowing returns false.
                mDismissReason = REASON_JUMP;
                UiUtils.dismissDialogSafe(mDialog);
                mDialog = null;
                MvLog.info(this, "share title %s, cookie %s", mContext, mSource);
                // A statistics report tagged "Jump" is sent before the callback opens the source.
                mContext.sendStatisticsReport(TAG_JUMP);
                if (mOnPromptCallback != null) {
                    mOnPromptCallback.jump(mContext, mSource);
                }
            }
        }
    }

    /**
     * onDismissed receives REASON_CANCEL or REASON_JUMP, as mDismissReason held when the dialog
     * closed.
     */
    public interface OnPromptDialogLifeCycleListener {
        void onDialogCreated();
        void onDismissed(int reason);
    }

    public interface OnPromptCallback {
        void jump(VipActivityProxy context, Object source);
    }
}
