/*
 * Shares through the WeChat SDK helper, to chats or, when built with shareTimeline, to the
 * timeline. The helper is created lazily from the wechat_app_id configuration value and then
 * reused. share and isShareAvailable both fail when the helper can't be made or WeChat isn't
 * usable. The timeline flag also selects its own icon and title.
 */
package com.miui.share.wechat;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;

import com.miui.share.R;
import com.miui.share.ShareDelegate;
import com.miui.share.ShareType;
import com.miui.share.ShareUtils;

public class WechatShareDelegate extends ShareDelegate {
    private static final String DEFAULT_ACTIVITY_NAME =  "com.tencent.mm.ui.tools.ShareImgUI";
    private static final String TIMELINE_ACTIVITY_NAME =  "com.tencent.mm.ui.tools.ShareToTimeLineUI";
    private static final String ADD_FAVORITE_ACTIVITY_NAME =  "com.tencent.mm.ui.tools.AddFavoriteUI";

    private WechatShare mWechatShare;

    public WechatShareDelegate(Bundle shareConfiguration, boolean shareTimeline) {
        super(shareTimeline ? 65794 : 65538, shareConfiguration);
    }

    @Override
    protected String getPackageName() {
        return "com.tencent.mm";
    }

    /**
     * Returns null when there is no configuration or the app id is empty; the first success is
     * cached, so later configuration changes are not seen.
     */
    private WechatShare getWechatShareHelper() {
        if (mWechatShare == null) {
            if (mShareConfiguration == null) return null;
            String appId = mShareConfiguration.getString("wechat_app_id");
            if (TextUtils.isEmpty(appId)) return null;
            mWechatShare = new WechatShare(mActivity, appId);
        }
        return mWechatShare;
    }

    @Override
    public boolean isShareAvailable() {
        WechatShare wechatShare = getWechatShareHelper();
        return wechatShare != null && wechatShare.isAvailable();
    }

    @Override
    public boolean share(Intent intent) {
        boolean result = false;
        WechatShare wechatShare = getWechatShareHelper();
        if ((wechatShare != null) && wechatShare.isAvailable()) {
            // The timeline scene is chosen when the flag's sub type equals 1.
            boolean shareTimeline = ShareType.getShareSubType(mShareFlag) == 1;
            result = wechatShare.shareIntent(ShareUtils.newShareIntent(intent), shareTimeline);
        }
        return result;
    }

    @Override
    public Drawable getIcon(Intent intent) {
        intent = (Intent) intent.clone();
        intent.setType("image/*");
        if (mShareFlag == 65794) {
            return ShareUtils.getActivityIcon(intent, getPackageName(), TIMELINE_ACTIVITY_NAME, mActivity);
        }
        return super.getIcon(intent);
    }

    @Override
    public CharSequence getTitle() {
        if (mShareFlag == 65794) {
            return mActivity.getResources().getString(R.string.miuishare_wechat_timeline_title);
        }
        return super.getTitle();
    }

    @Override
    public void clean() {
        // Only a helper that was actually created is cleaned.
        if (mWechatShare != null) {
            mWechatShare.clean();
        }
    }
}
