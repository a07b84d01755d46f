/*
 * Holds what one share target in the chooser grid needs: a flag, an icon, a title and the action
 * to run on a click. The factory methods build it directly, from an installed app's package name,
 * or with an action that sends a copy of a share intent to one app's activity.
 */
package com.miui.share.chooser;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.miui.share.ShareUtils;

public class ShareInfo {

    /**
     * Only the flag is public; the icon, title and listener are package-private and are read by
     * the chooser dialog's adapter and click handler.
     */
    public int flag;
    Drawable icon;
    CharSequence title;
    View.OnClickListener onClickListener;

    public static ShareInfo create(int flag, Drawable icon, CharSequence title, View.OnClickListener listener) {
        ShareInfo shareInfo = new ShareInfo();
        shareInfo.flag = flag;
        shareInfo.icon = icon;
        shareInfo.title = title;
        shareInfo.onClickListener = listener;
        return shareInfo;
    }

    public static ShareInfo create(Context context, int flag, String packageName, View.OnClickListener listener) {
        return create(flag, ShareUtils.getApplicationIcon(context, packageName), ShareUtils.getApplicationName(context, packageName), listener);
    }

    /**
     * The share intent is copied through newShareIntent on each click, so repeated clicks start
     * from the same original intent.
     */
    public static ShareInfo createShareInfoActionSend(final Context context, int flag, final String packageName, final String activityName, final Intent shareIntent) {
        return create(context, flag, packageName, new View.OnClickListener() {
            public void onClick(View v) {
                final Intent shareIntentWithExtra = ShareUtils.newShareIntent(shareIntent);
                ShareUtils.shareIntent(shareIntentWithExtra, packageName, activityName, context);
            }
        });
    }
}
