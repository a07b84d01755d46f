/*
 * Passes a copied send intent straight to the Weibo package through ShareUtils under share flag 3,
 * with no SDK login; share ignores what ShareUtils.shareIntent returns and reports true, and clean
 * has nothing to release.
 */
package com.miui.share.weibo;

import android.content.Intent;
import android.os.Bundle;

import com.miui.share.ShareDelegate;
import com.miui.share.ShareUtils;

public class WeiboActionSendShareDelegate extends ShareDelegate {
    public WeiboActionSendShareDelegate(Bundle shareConfiguration) {
        super(3, shareConfiguration);
    }

    @Override
    protected String getPackageName() {
        return "com.sina.weibo";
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
