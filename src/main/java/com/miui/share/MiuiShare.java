/*
 * Public entry point for sharing, with two styles. The deprecated instance API uses a singleton
 * that holds a chooser title, a config bundle and a share intent, set beforehand. It uses that
 * stored state to show a ShareChooserDialog, check availability or share directly through
 * ShareDelegateManager. The non-deprecated methods take the intent and config on each call.
 * showShareChooser starts ShareChooserActivity, and share starts AuthActivity, which performs the
 * share and receives the auth results. Cleanup and custom delegate registration are forwarded to
 * ShareDelegateManager.
 */
package com.miui.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.miui.share.chooser.ShareChooserActivity;
import com.miui.share.chooser.ShareChooserDialog;
import com.miui.share.chooser.ShareChooserManager;
import com.miui.share.chooser.ShareInfo;

import java.util.ArrayList;
import java.util.Map;

public class MiuiShare {
    private static final String TAG = "MiuiShare";
    @Deprecated
    private static final String DEFAULT_SERVICE_ID = "appmarket";
    @Deprecated
    private static MiuiShare mInstance;
    @Deprecated
    private String mShareTitle;
    @Deprecated
    private Bundle mConfig;
    @Deprecated
    private Intent mShareIntent;

    @Deprecated
    public static MiuiShare getSharer() {
        // Creates the deprecated singleton lazily, with no locking around the creation.
        if (mInstance == null) {
            mInstance = new MiuiShare();
        }
        return mInstance;
    }

    @Deprecated
    public void setShareChooserTitle(String title) {
        mShareTitle = title;
    }

    @Deprecated
    public void setShareConfig(Map<String, String> config) {
        // Each call builds a new Bundle and replaces any earlier config. A null map throws
        // NullPointerException during iteration.
        mConfig = new Bundle();
        for (Map.Entry<String, String> e : config.entrySet()) {
            mConfig.putString(e.getKey(), e.getValue());
        }
    }

    @Deprecated
    public void setShareConfig(Bundle shareConfig) {
        mConfig = shareConfig;
    }

    @Deprecated
    public void setShareIntent(Intent shareIntent) {
        mShareIntent = shareIntent;
    }

    /**
     * Shows a share chooser dialog, or the system share when no share target is available.
     */
    @Deprecated
    public void showShareChooser(final Activity context, final ShareListener listener) {
        // A null or finishing activity turns the call into a no-op, so nothing is shown on it.
        if (context == null || context.isFinishing()) {
            return;
        }

        ArrayList<ShareInfo> list = ShareChooserManager.prepareShareList(context, mShareIntent, mConfig);
        // An empty list means there are no chooser targets, so the stored intent goes straight to
        // the system share.
        if (list.isEmpty()) {
            ShareUtils.startSystemShare(context, mShareIntent);
        } else {
            ShareChooserDialog scd = ShareChooserDialog.newInstance();
            scd.setTitle(mShareTitle);
            scd.setShareChooserListener(new ShareChooserDialog.ShareChooserListener() {
                @Override
                public void onShareChosen(ShareInfo shareInfo) {
                    if (listener != null) {
                        // The intent the listener returns replaces the stored one, and later calls
                        // on this instance use it.
                        mShareIntent = listener.onShareSelected(shareInfo.flag, mShareIntent);
                    }
                }
            });
            scd.setShareInfos(list);
            scd.show(context.getFragmentManager(), "share_chooser");
        }
    }

    public static void showShareChooser(final Activity context, Intent shareIntent, Bundle shareConfig) {
        if (context == null || context.isFinishing()) {
            return;
        }

        Intent intent = new Intent(context, ShareChooserActivity.class);
        intent.putExtra(ShareIntent.EXTRA_SHARE_INTENT, shareIntent);
        intent.putExtra(ShareIntent.EXTRA_SHARE_CONFIG, shareConfig);
        context.startActivity(intent);
        context.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
    }

    @Deprecated
    public ArrayList<ShareInfo> prepareShareList(Activity context){
        return ShareChooserManager.prepareShareList(context, mShareIntent, mConfig);
    }

    @Deprecated
    public boolean isShareAvailable(Activity activity, int shareFlag) {
        return ShareDelegateManager.isShareAvailable(shareFlag, activity, mConfig);
    }

    public boolean isShareAvailable(Activity activity, Bundle shareConfig, int shareFlag) {
        return ShareDelegateManager.isShareAvailable(shareFlag, activity, shareConfig);
    }

    @Deprecated
    public boolean share(Activity activity, Intent shareIntent, int shareFlag) {
        // Unlike the newer overload, this calls ShareDelegateManager directly on the caller's
        // activity and returns its result.
        return ShareDelegateManager.share(shareFlag, activity, mConfig, shareIntent);
    }

    public boolean share(Activity activity, Intent shareIntent, Bundle shareConfig, int shareFlag) {
        // Returns true both when nothing is started, because the activity is null or finishing,
        // and after starting AuthActivity. The outcome of the share itself is not reported here.
        if (activity == null || activity.isFinishing()) {
            return true;
        }
        // The share runs inside AuthActivity so that activity results from auth flows come back to
        // that activity, which passes them to AuthResultManager.
        Intent intent = new Intent(activity, AuthActivity.class);
        intent.putExtra(ShareIntent.EXTRA_SHARE_FLAG, shareFlag);
        intent.putExtra(ShareIntent.EXTRA_SHARE_INTENT, shareIntent);
        intent.putExtra(ShareIntent.EXTRA_SHARE_CONFIG, shareConfig);
        activity.startActivity(intent);

        return true;
    }

    @Deprecated
    public void close() {
        // Clears every delegate, the same as the static clean().
        clean();
    }

    public static void clean() {
        ShareDelegateManager.clean();
    }

    public static void clean(int shareFlag) {
        ShareDelegateManager.clean(shareFlag);
    }

    @Deprecated
    public void handleAuthResult(int requestCode, int resultCode, Intent data) {
        AuthResultManager.getInstance().handleAuthResult(requestCode, resultCode, data);
    }

    @Deprecated
    public interface ShareListener {
        public Intent onShareSelected(int shareFlag, Intent shareIntent);
    }

    public static void setCustomizedShareDelegate(int shareFlag, ShareDelegate shareDelegate) {
        ShareDelegateManager.setCustomizedShareDelegate(shareFlag, shareDelegate);
    }
}
