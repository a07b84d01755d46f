/*
 * Static helpers for the index page: loading menu icons into views, comparing score data, handling
 * message clicks, picking a level background, and routing the user back to the index page.
 * Navigation uses two launchers. showIndexPageFromAction starts an intent by action, and
 * showIndexPageNatively starts IndexPageActivity directly. Both pass fromTop as the "Back" extra.
 * backToIndexPageIfNecessary reads the bottom activity recorded in VipModel to choose a launcher,
 * and may clear that record.
 */
package com.xiaomi.vip.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.xiaomi.vip.Application;
import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.R;
import com.xiaomi.vip.RequestSender;
import com.xiaomi.vip.SimpleImageLoader;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.IndexPageUserInfo;
import com.xiaomi.vip.protocol.MenuItemInfo;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.TaskInfo;
import com.xiaomi.vip.service.WebActDelegate;
import com.xiaomi.vip.ui.ActivityInterface;
import com.xiaomi.vip.ui.TaskLogicController;
import com.xiaomi.vip.ui.indexpage.DynamicMessageInfo;
import com.xiaomi.vip.ui.indexpage.IndexPageActivity;

public class IndexPageUtils {
    private static final String TAG = "IndexPageUtils";
    private static final String BG_PREFIX = "bg_";

    private IndexPageUtils() {
    }

    /**
     * Tags the view with the icon URL before loading, so the load callback can tell whether the
     * view still wants this image; a view reused for another item carries a different tag and
     * drops the stale bitmap.
     */
    public static void setMenuImageIcon(SimpleImageLoader simpleImageLoader, final ImageView imageView, final MenuItemInfo menuItemInfo) {
        final String iconUrl = menuItemInfo.iconUrl;
        simpleImageLoader.load(imageView, iconUrl, new SimpleImageLoader.OnImageLoadedHandler() {
            @Override
            public void onBeforeLoadDrawable(Object context, int resId) {
                imageView.setTag(iconUrl);
            }

            @Override
            public void onBeforeLoadUrl(Object context) {
                imageView.setTag(iconUrl);
            }

            @Override
            public void onLoaded(Object context, Bitmap result) {
                // check invalid url or context
                if (iconUrl == null || !(context instanceof ImageView) || !iconUrl.equals(((ImageView) context).getTag())) {
                    return;
                }

                imageView.setImageBitmap(result);
            }

            // Falls back to the bundled drawable when one is set; the tag becomes the Integer id,
            // so a later onLoaded for iconUrl no longer matches the tag and cannot overwrite it.
            @Override
            public void onFailed(Object context, int code) {
                if (menuItemInfo.drawableId != 0) {
                    imageView.setTag(menuItemInfo.drawableId);
                    imageView.setImageResource(menuItemInfo.drawableId);
                } else {
                    MvLog.warn(TAG, "Cannot find icon url for %s", menuItemInfo);
                }
            }
        });
    }

    /**
     * Two null users count as the same and one null as different; otherwise they are the same only
     * when both score fields match.
     */
    public static boolean isSameExperience(IndexPageUserInfo user1, IndexPageUserInfo user2) {
        if (user1 == null || user2 == null) {
            return user1 == null && user2 == null;
        }

        return user1.totalScoreToNextLevel == user2.totalScoreToNextLevel && user1.totalScore == user2.totalScore;
    }

    /**
     * Opens the task detail screen when the message carries a task, otherwise launches the app or
     * web page from its extension, then reports the click to the server unless the message id is
     * 0.
     */
    public static void processMessageButtonClick(Context context, DynamicMessageInfo dynamicMessageInfo, RequestSender sender) {
        TaskInfo currentTaskInfo = dynamicMessageInfo.getTask();

        if (currentTaskInfo != null) {
            TaskUtils.startTaskDetailActivity(context, currentTaskInfo.id);
        } else {
            TaskUtils.startAppOrWeb(context, dynamicMessageInfo.getExtension(), false);
        }

        int taskId = dynamicMessageInfo.getId();
        if (0 != taskId) {
            sender.sendRequest(VipRequest.buildRequest(RequestType.INDEX_PAGE_CLICK_ITEM).setParams(taskId));
        }
    }

    private static void showIndexPageFromAction(Activity activity, boolean fromTop) {
        Intent intent = new Intent(IntentParser.ACTION_INDEX_PAGE);
        intent.putExtra("Back", fromTop);
        VipUtils.startActivity(activity, intent);
    }

    public static void showIndexPageNatively(Context ctx, boolean fromTop) {
        Intent intent = new Intent(ctx, IndexPageActivity.class);
        intent.putExtra("Back", fromTop);
        VipUtils.startActivity(ctx, intent);
    }

    /**
     * The do-while runs once and uses break as an early exit. For a task-root activity the result
     * is true whether or not it is the bottom one, but the index page is shown only when it is. A
     * non-root bottom activity drops its record and opens the index page directly. When the bottom
     * activity is in another task, the "finishme" broadcast is sent before opening it. Any other
     * case returns false, as does having no account.
     */
    public static boolean backToIndexPageIfNecessary(Activity activity) {
        ActivityInterface act = VipModel.getBottomAct();
        if (activity == null || act == null || !VipUtils.hasAccount() || act instanceof WebActDelegate) {
            return false;
        }
        boolean ret = true;
        do {
            if (activity.isTaskRoot()) {
                if (act == activity) {
                    showIndexPageFromAction(activity, true);
                    ret = true;
                }
                break;
            }

            // the others are non-task-root act

            if (act == activity) {
                VipModel.removeBottomAct();
                showIndexPageNatively(activity, true);
                break;
            }

            if (act.getTaskId() != activity.getTaskId()) {
                activity.sendBroadcast(new Intent("finishme"));
                showIndexPageNatively(activity, true);
                break;
            }

            ret = false;
            break;
        } while (true);
        return ret;
    }

    /**
     * Returns true when it has opened the index page and finished the caller because no account
     * exists.
     */
    public static boolean showIndexPageIfNoAccount(Activity activity) {
        boolean ret = false;
        if (!VipUtils.hasAccount()) {
            showIndexPageFromAction(activity, false);
            activity.finish();

            ret = true;
        }
        return ret;
    }

    public static boolean needRefreshUserInfoOrDynamicMsg(RequestType rt) {
        // refresh both index-page user-info and dynamic-msg
        return RequestType.isTaskType(rt) || TaskLogicController.hasAwardTaskInfo(rt);
    }

    public static int getBackgroundDrawable(int level) {
        int gradedLevel = VipUtils.getGradedLevel(level);

        Application app = MiVipAppDelegate.getApp();
        Resources res = app.getResources();
        // Looks up a drawable named from the prefix and the graded level, e.g. graded level 3
        // gives "bg_3"; getIdentifier returns 0 when no such resource exists.
        int ret = res.getIdentifier(BG_PREFIX + gradedLevel, "drawable", app.getPackageName());
        MvLog.debug(TAG, "drawable background ID %s", ret);
        if (ret == 0) {
            // here, default background drawable
            if (level <= 1) {
                ret = R.drawable.bg_1;
            } else {
                ret = R.drawable.bg_8;
            }
        }

        return ret;
    }
}
