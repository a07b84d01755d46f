package com.miui.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import com.miui.share.miuiweibo.MiuiWeiboShareDelegate;
import com.miui.share.wechat.WechatActionSendShareDelegate;
import com.miui.share.wechat.WechatShareDelegate;
import com.miui.share.weibo.WeiboActionSendShareDelegate;
import com.miui.share.weibo.WeiboSdkShareDelegate;

/**
 * Maps share flags to their delegates. A delegate is kept per flag until the activity or the
 * config it was made for changes; customized delegates are set by the app.
 */
public class ShareDelegateManager {
    private static final String TAG = "MiuiShareDelegateManager";

    private static final SparseArray<ShareDelegate> sShareDelegates = new SparseArray<ShareDelegate>();
    private static final SparseArray<ShareDelegate> sCustomizedShareDelegates = new SparseArray<ShareDelegate>();

    public static ShareDelegate getShareDelegate(int shareFlag, Activity activity, Bundle shareConfig) {
        ShareDelegate delegate;
        if (ShareType.getShareType(shareFlag) == ShareType.SHARE_TYPE_CUSTOMIZATION) {
            delegate = sCustomizedShareDelegates.get(shareFlag);
        } else {
            delegate = sShareDelegates.get(shareFlag);
            if (delegate == null || delegate.mActivity != activity || delegate.mShareConfiguration != shareConfig) {
                delegate = createShareDelegate(shareFlag, shareConfig);
                if (delegate != null) {
                    sShareDelegates.put(shareFlag, delegate);
                }
            }
        }
        if (delegate != null) {
            delegate.setActivity(activity);
        }
        return delegate;
    }

    private static ShareDelegate createShareDelegate(int shareFlag, Bundle shareConfig) {
        switch (shareFlag) {
            case ShareType.SHARE_FLAG_MORE:
                return new SystemShareDelegate(shareConfig);
            case ShareType.SHARE_FLAG_WECHAT_ACTION_SEND:
                return new WechatActionSendShareDelegate(shareConfig);
            case ShareType.SHARE_FLAG_WEIBO_ACTION_SEND:
                return new WeiboActionSendShareDelegate(shareConfig);
            case ShareType.SHARE_FLAG_WECHAT_SDK:
                return new WechatShareDelegate(shareConfig, false);
            case ShareType.SHARE_FLAG_WECHAT_SDK_TIMELINE:
                return new WechatShareDelegate(shareConfig, true);
            case ShareType.SHARE_FLAG_WEIBO_SDK:
                return new WeiboSdkShareDelegate(shareConfig);
            case ShareType.SHARE_FLAG_WEIBO_SHARE_SDK_SERVER:
                return new MiuiWeiboShareDelegate(shareConfig);
            default:
                Log.w(TAG, "no share delegate for flag " + shareFlag);
                return null;
        }
    }

    public static void setCustomizedShareDelegate(int shareFlag, ShareDelegate shareDelegate) {
        sCustomizedShareDelegates.put(shareFlag, shareDelegate);
    }

    /**
     * The intent the share intent carries for this flag, if it carries one, else the share intent.
     */
    public static Intent resolveIntent(int shareFlag, Intent shareIntent) {
        String overlay;
        switch (shareFlag) {
            case ShareType.SHARE_FLAG_MORE:
                overlay = ShareIntent.EXTRA_SHARE_INTENT_OVERLAY_MORE;
                break;
            case ShareType.SHARE_FLAG_WECHAT_SDK:
                overlay = ShareIntent.EXTRA_SHARE_INTENT_OVERLAY_WECHAT;
                break;
            case ShareType.SHARE_FLAG_WECHAT_SDK_TIMELINE:
                overlay = ShareIntent.EXTRA_SHARE_INTENT_OVERLAY_WECHAT_TIMELINE;
                break;
            case ShareType.SHARE_FLAG_WEIBO_SDK:
                overlay = ShareIntent.EXTRA_SHARE_INTENT_OVERLAY_WEIBO_SDK;
                break;
            case ShareType.SHARE_FLAG_WEIBO_SHARE_SDK_SERVER:
                overlay = ShareIntent.EXTRA_SHARE_INTENT_OVERLAY_WEIBO_SDK_SERVER;
                break;
            default:
                return shareIntent;
        }
        Intent overlayIntent = shareIntent.getParcelableExtra(overlay);
        return overlayIntent != null ? overlayIntent : shareIntent;
    }

    /**
     * Shares through the flag's delegate. An AuthActivity host closes here unless an auth result
     * is still to come back to it.
     */
    public static boolean share(int shareFlag, Activity activity, Bundle shareConfig, Intent shareIntent) {
        ShareDelegate delegate = getShareDelegate(shareFlag, activity, shareConfig);
        boolean result = delegate != null && delegate.share(resolveIntent(shareFlag, shareIntent));
        if (activity instanceof AuthActivity && (delegate == null || delegate.isAuthResultReady())) {
            activity.finish();
        }
        return result;
    }

    public static boolean isShareAvailable(int shareFlag, Activity activity, Bundle shareConfig) {
        ShareDelegate delegate = getShareDelegate(shareFlag, activity, shareConfig);
        return delegate != null && delegate.isShareAvailable();
    }

    public static void clean() {
        for (int i = 0; i < sShareDelegates.size(); i++) {
            sShareDelegates.valueAt(i).clean();
        }
        for (int i = 0; i < sCustomizedShareDelegates.size(); i++) {
            sCustomizedShareDelegates.valueAt(i).clean();
        }
    }

    public static void clean(int shareFlag) {
        ShareDelegate delegate = ShareType.getShareType(shareFlag) == ShareType.SHARE_TYPE_CUSTOMIZATION
                ? sCustomizedShareDelegates.get(shareFlag) : sShareDelegates.get(shareFlag);
        if (delegate != null) {
            delegate.clean();
        }
    }

    /**
     * "More": the system's own chooser, always there.
     */
    private static class SystemShareDelegate extends ShareDelegate {
        SystemShareDelegate(Bundle shareConfig) {
            super(ShareType.SHARE_FLAG_MORE, shareConfig);
        }

        @Override
        public boolean isShareAvailable() {
            return true;
        }

        @Override
        public boolean share(Intent shareIntent) {
            ShareUtils.startSystemShare(mActivity, shareIntent);
            return true;
        }

        @Override
        public void clean() {
            // no resources
        }

        @Override
        public Drawable getIcon(Intent shareIntent) {
            return mActivity.getDrawable(android.R.drawable.ic_menu_share);
        }

        @Override
        public CharSequence getTitle() {
            return mActivity.getString(R.string.miuishare_more);
        }

        @Override
        protected String getPackageName() {
            return "android";
        }
    }
}
