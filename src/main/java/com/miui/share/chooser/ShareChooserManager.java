/*
 * Builds the list of share targets from a config bundle and either shows the chooser dialog or,
 * when nothing qualifies, falls back to the platform share. Each configured flag is turned into a
 * ShareDelegate whose icon, title and share action are wrapped in a ShareInfo, and a delegate for
 * flag 0 is appended last. Finishing the chooser activity is tied to the delegate's authorization
 * state, so a delegate that still waits for an auth result leaves the activity alive for
 * onActivityResult.
 */
package com.miui.share.chooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.miui.share.R;
import com.miui.share.ShareDelegate;
import com.miui.share.ShareDelegateManager;
import com.miui.share.ShareUtils;

import java.util.ArrayList;

public class ShareChooserManager {
    /* package */static boolean addShareInfo(final Activity activity, ArrayList<ShareInfo> list, final Intent shareIntent, final ShareDelegate shareDelegate) {
        if (!shareDelegate.isShareAvailable()) {
            return false;
        }
        ShareInfo shareInfo = ShareInfo.create(shareDelegate.getShareFlag(), shareDelegate.getIcon(shareIntent), shareDelegate.getTitle(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDelegate.share(shareIntent);
                if (shareDelegate.isAuthResultReady()) {
                    finishShareChooserActivity(activity);
                }
            }
        });
        list.add(shareInfo);
        return true;
    }

    private static final int[] DEFAULT_SHARE_FLAGS = { 196611, 65538, 65794, };

    /**
     * shareConfig is read without a null check, so callers must pass a bundle. A missing or empty
     * share_component_list falls back to the built-in flags. Each flag gets its own resolved copy
     * of the share intent, flags with no delegate are skipped, and the flag-0 delegate gets the
     * unresolved intent.
     */
    public static ArrayList<ShareInfo> prepareShareList(Activity activity, Intent shareIntent, Bundle shareConfig) {
        ArrayList<ShareInfo> shareList = new ArrayList<ShareInfo>();
        int[] shareFlags = shareConfig.getIntArray("share_component_list");
        if (shareFlags == null || shareFlags.length == 0) {
            shareFlags = DEFAULT_SHARE_FLAGS;
        }
        for (Integer shareFlag : shareFlags) {
            ShareDelegate shareDelegate = ShareDelegateManager.getShareDelegate(shareFlag, activity, shareConfig);
            if (shareDelegate != null) {
                Intent intent = ShareDelegateManager.resolveIntent(shareFlag, shareIntent);
                addShareInfo(activity, shareList, intent, shareDelegate);
            }
        }
        if (!shareList.isEmpty()) { // Do NOT add this share delegate to empty list
            ShareDelegate shareDelegate = ShareDelegateManager.getShareDelegate(0, activity, shareConfig);
            addShareInfo(activity, shareList, shareIntent, shareDelegate);
        }
        return shareList;
    }

    /**
     * Other hosts are left running, so the dialog can be used from any activity without closing
     * it. The close animation is applied right after finish so it replaces the default transition.
     */
    public static void finishShareChooserActivity(Activity activity) {
        if (activity instanceof ShareChooserActivity) {
            activity.finish();
            activity.overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
        }
    }

    /**
     * Nothing happens if the activity is null or already finishing. The dialog title comes from
     * share_chooser_title in the config, with the library's default share title as the fallback.
     */
    static void showShareChooserDialog(final Activity activity, final Intent shareIntent, Bundle shareConfig) {
        if (activity != null && !activity.isFinishing()) {
            ArrayList<ShareInfo> shareList = prepareShareList(activity, shareIntent, shareConfig);
            if (shareList.isEmpty()) {
                ShareUtils.startSystemShare(activity, shareIntent);
                finishShareChooserActivity(activity);
            } else {
                ShareChooserDialog dlg = ShareChooserDialog.newInstance();
                dlg.setTitle(shareConfig.getString("share_chooser_title", activity.getResources().getString(R.string.miuishare_title_share)));
                dlg.setShareInfos(shareList);
                dlg.show(activity.getFragmentManager(), "share_chooser");
            }
        }
    }
}
