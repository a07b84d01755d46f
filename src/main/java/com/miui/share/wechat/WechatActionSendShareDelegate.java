/*
 * Passes a copied send intent straight to the WeChat package through ShareUtils under share flag
 * 2, without the WeChat SDK; share reports true once handed off, and clean has nothing to release.
 */
package com.miui.share.wechat;

import android.content.Intent;
import android.os.Bundle;

import com.miui.share.ShareDelegate;
import com.miui.share.ShareUtils;

public class WechatActionSendShareDelegate extends ShareDelegate {
    public WechatActionSendShareDelegate(Bundle shareConfiguration) {
        super(2, shareConfiguration);
    }

    @Override
    protected String getPackageName() {
        return "com.tencent.mm";
    }

    @Override
    public boolean share(Intent shareIntent) {
        ShareUtils.shareIntent(ShareUtils.newShareIntent(shareIntent), getPackageName(), null, mActivity);
        return true;
    }

    @Override
    public void clean() {
        // no resources
    }
}
