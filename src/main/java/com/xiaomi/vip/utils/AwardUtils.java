/*
 * Tracks, handles and displays user awards. setViewedAwards writes award ids to the DB on a
 * background thread and keeps them in the static sAwardPackageIdList until the write ends, and
 * areViewedAwards subtracts that list before asking the DB, so an award counts as viewed as soon
 * as it is marked. onItemClicked sends non-use-award awards to installOrOpenApp, and sends
 * use-award awards to the server either at once or after a confirm dialog. setIcon binds an icon
 * URL to an ImageView through its tag, and filterAwards drops awards whose source task has stat
 * -1.
 */
package com.xiaomi.vip.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.widget.ImageView;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.R;
import com.xiaomi.vip.SimpleImageLoader;
import com.xiaomi.vip.data.CacheManager;
import com.xiaomi.vip.data.VipDBHelper;
import com.xiaomi.vip.data.defs.AwardPackageID;
import com.xiaomi.vip.model.ApkDownloader;
import com.xiaomi.vip.model.CommandCenter;
import com.xiaomi.vip.model.CommandType;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.AwardExtInfo;
import com.xiaomi.vip.protocol.AwardInfo;
import com.xiaomi.vip.protocol.AwardTaskInfo;
import com.xiaomi.vip.protocol.ExtInfo;
import com.xiaomi.vip.protocol.JsonParser;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.TaskInfo;
import com.xiaomi.vip.protocol.UnGotAwardInfo;
import com.xiaomi.vip.ui.widget.OkCancelDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Utilities for awards.
 */
public class AwardUtils {

    private static final Object TAG = "AwardUtils";

    /** awards marked as viewed whose DB write has not finished yet */
    private static CopyOnWriteArrayList<AwardPackageID> sAwardPackageIdList = new CopyOnWriteArrayList<AwardPackageID>();

    // no instantiate
    private AwardUtils() {
    }

    /**
     * awardInfo.cExt must be non-null, because the fill callback reads its extrasInJson;
     * installOrOpenApp checks this before calling here.
     */
    public static void jumpActivityOrWeb(final Context ctx, final AwardInfo awardInfo) {
        TaskUtils.startAppOrWeb(ctx, awardInfo.cExt, new OnFillExtras() {
            @Override
            public void fill(Intent intent, ExtInfo extInfo) {
                // Fills extras from the award's own cExt rather than from the extInfo argument
                // handed to the callback.
                TaskUtils.fillExtras(awardInfo.cExt.extrasInJson, intent);
            }
        }, false);
    }

    // whether current display awards are all viewed
    public static boolean areViewedAwards(List<AwardInfo> awardInfos) {
        // A null or empty list counts as viewed. Example: awards with ids 1, 2 and 3, where id 2
        // is still pending in memory, leave only 1 and 3 to be checked in the DB.
        boolean viewed;
        if (ContainerUtil.isEmpty(awardInfos)) {
            viewed = true;
        } else {
            long ts = MvLog.beginTiming();
            // awards whose DB write is still pending count as viewed
            List<AwardPackageID> awardPackages = convert(awardInfos);
            // removeAll matches entries by AwardPackageID.equals.
            awardPackages.removeAll(sAwardPackageIdList);
            // check the rest against viewed awards stored in DB
            VipDBHelper.AwardDao awardDao = VipDBHelper.instance().getAwardDao();
            viewed = awardDao.containsAll(awardPackages);
            MvLog.endTiming(ts, "areViewedAwards DB read");
        }
        return viewed;
    }

    public static void setViewedAwards(List<AwardInfo> awardInfos) {
        if (ContainerUtil.isEmpty(awardInfos)) {
            return;
        }
        // Snapshot copy, so the background task is not affected if the caller changes its list
        // afterwards.
        final List<AwardInfo> awards = new ArrayList<AwardInfo>(awardInfos);
        // convert and write DB in background thread
        RunnableHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                // currently displayed items
                List<AwardPackageID> awardPackages = convert(awards);
                // treat these awards as viewed while the DB write is pending
                sAwardPackageIdList.addAll(awardPackages);
                // record displayed awards in DB
                VipDBHelper.AwardDao awardDao = VipDBHelper.instance().getAwardDao();
                // Between the addAll above and the removeAll below, areViewedAwards treats these
                // ids as viewed even though the DB row may not exist yet.
                awardDao.insert(awardPackages);
                // now DB has record, remove them from memory
                sAwardPackageIdList.removeAll(awardPackages);

                // notify award data changed
                CommandCenter.sendEvent(CommandType.DataChangeNotify, RequestType.USER_AWARD);
            }
        });
    }

    /**
     * Keeps only the award id, preserving order and duplicates; a null entry in infos would throw
     * here.
     */
    private static List<AwardPackageID> convert(List<AwardInfo> infos) {
        List<AwardPackageID> ids = new ArrayList<AwardPackageID>();
        for (AwardInfo e : infos) {
            AwardPackageID id = new AwardPackageID();
            id.id = e.id;
            ids.add(id);
        }
        return ids;
    }

    // awards are current displayed awards, composed as a JSON array of "id-aTime" strings
    public static String composeDeleteArg(List<AwardInfo> awards) {
        // Null or empty input gives an empty string rather than an empty JSON array. Example: an
        // award with id 12 and aTime 345 becomes the item "12-345" in the array.
        if (ContainerUtil.isEmpty(awards)) {
            return "";
        }
        ArrayList<String> items = new ArrayList<String>();
        for (AwardInfo e : awards) {
            items.add(VipUtils.formatEnglish("%s-%s", e.id, e.aTime));
        }
        String args = JsonParser.toJson(items);
        return args;
    }

    /**
     * Null context or award is logged as an error and ignored; a missing cExt or action is ignored
     * with only a debug log.
     */
    public static void onItemClicked(final Context context, final AwardInfo awardInfo) {
        if (context == null || awardInfo == null) {
            MvLog.error(TAG, "onItemClicked, invalid input, " +
                    "null context %s, null AwardInfo %s", context == null, awardInfo == null);
            return;
        }
        AwardExtInfo extInfo = awardInfo.cExt;
        if (extInfo == null || extInfo.action == null) {
            MvLog.debug(TAG, "onItemClicked, extInfo null %s", extInfo == null);
            return;
        }
        // action-1: not use-award type, install or open the app / web page
        if (!isUseAwardType(awardInfo)) {
            MvLog.info(TAG, "Not use-award type, install or open app. %s", awardInfo.id);
            AwardUtils.installOrOpenApp(context, awardInfo);
            return;
        }
        // action-2: if need confirm by dialog box, pop dialog box first, then
        //           continue to server request.
        if (!AwardUtils.needConfirmByDialog(awardInfo)) {
            MvLog.info(TAG, "use-award type, do not need confirm by dialog : %s", awardInfo.id);
            AwardUtils.sendUseAwardRequest(awardInfo, context);
        } else {
            MvLog.info(TAG, "use-award type, need confirm by dialog : %s", awardInfo.id);
            // need confirm by dialog
            OkCancelDialog dialog = new OkCancelDialog();
            dialog.setTitle(extInfo.dlgTitle);
            dialog.setMessage(extInfo.dlgMsg);
            // Caption comes from extInfo.dlgOk, with R.string.redeem passed as the resource to use
            // otherwise.
            String okBtnCaption = UiUtils.getString(context, extInfo.dlgOk, R.string.redeem);
            dialog.setPositiveButton(okBtnCaption, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendUseAwardRequest(awardInfo, context);
                }
            });
            String cancelBtnCaption = UiUtils.getString(context, extInfo.dlgCancel, R.string.button_cancel);
            // No listener is set, so choosing cancel sends no request.
            dialog.setNegativeButton(cancelBtnCaption, null);
            dialog.show(context);
        }
    }

    private static void sendUseAwardRequest(AwardInfo awardInfo, Context context) {
        // The server request carries the award id and aTime as parameters, and the context as its
        // ref.
        CommandCenter.sendSimpleRequest(VipRequest.buildRequest(RequestType.USE_AWARD)
                .setParams(awardInfo.id, awardInfo.aTime).setRef(context));
    }

    /**
     * Null-safe: a missing cExt or action means not a use-award type.
     */
    public static boolean isUseAwardType(AwardInfo award) {
        return award.cExt != null && award.cExt.action != null
                && award.cExt.action.isUseGiftAction();
    }

    /**
     * Only dlgTitle and dlgMsg decide this; dlgOk or dlgCancel alone do not require a dialog.
     */
    public static boolean needConfirmByDialog(AwardInfo award) {
        // a dialog title or message means the user has to confirm first
        return award.cExt != null
                && (StringUtils.hasData(award.cExt.dlgTitle) || StringUtils.hasData(award.cExt.dlgMsg));
    }

    public static void installOrOpenApp(Context context, AwardInfo awardInfo) {
        if (awardInfo == null) {
            return;
        }
        if (awardInfo.cExt != null && awardInfo.cExt.action != null) {
            AwardExtInfo extInfo = awardInfo.cExt;
            boolean appInstalled = VipUtils.isAppInstalled(extInfo.app);
            boolean isOpenApp = TaskUtils.isTaskOpenApp(extInfo);
            boolean needInstall = isOpenApp // if open-app task
                    || VipUtils.hasInstallCommand(extInfo); // if has install command
            // Installs only when the app is missing and it is either an open-app task or has an
            // install command; in every other case the award's activity or web page is opened.
            if (!appInstalled && needInstall) {
                MvLog.debug(TAG, "try to install app");
                ApkDownloader.tryInstallApp(context, 0, extInfo);
            } else {
                MvLog.debug(TAG, "start app activity");
                AwardUtils.jumpActivityOrWeb(context, awardInfo);
            }
            // The clipboard copy happens after either branch, and only when the copy flag is set
            // and both cont and wCont have data.
            if (extInfo.copy && ContainerUtil.hasData(awardInfo.cont) && ContainerUtil.hasData(awardInfo.wCont)) {
                ClipboardUtils.copyToClipboard(context, awardInfo.cont, awardInfo.wCont);
            }
        } else {
            MvLog.debug(TAG, "installOrOpenApp, extInfo is null or extInfo.action is null");
        }
    }

    public static void setIcon(final SimpleImageLoader imageLoader,
            final AwardInfo award, final boolean expired, final String imageUrl, final ImageView icon) {
        // The tag is set before loading, and even for an empty URL. If the view is rebound later,
        // the new URL overwrites the tag and stale callbacks below are ignored.
        icon.setTag(imageUrl);
        if (ContainerUtil.isEmpty(imageUrl)) {
            // No URL means the local app icon or default icon is shown directly.
            setIconBackground(icon, award, expired);
        } else {
            imageLoader.load(icon, imageUrl, new SimpleImageLoader.OnImageLoadedHandler() {
                @Override
                public void onLoaded(Object tag, Bitmap result) {
                    if (icon.getTag() instanceof String && TextUtils.equals((String)
                            icon.getTag(), imageUrl)) {
                        // only apply if the view has not been bound to another url meanwhile
                        icon.setImageBitmap(result);
                    }
                }

                @Override
                public void onFailed(Object tag, int code) {
                    // On a failed load, the view falls back to the local icon, but only if it is
                    // still bound to this URL.
                    if (icon.getTag() instanceof String && TextUtils.equals((String)
                            icon.getTag(), imageUrl)) {
                        AwardUtils.setIconBackground(icon, award, expired);
                    }
                }
            });
        }
    }

    private static void setIconBackground(ImageView view, AwardInfo award, boolean expired) {
        // The drawable is produced through a loader callback given to ImageUtils.setDrawable
        // rather than computed here.
        ImageUtils.setDrawable(view, new ImageUtils.DrawableLoader() {
            @Override
            public Drawable load() {
                return AwardUtils.getIcon(award, expired);
            }
        });
    }

    private static Drawable getIcon(AwardInfo awardInfo, boolean expired) {
        // Uses the application context, so this works without the caller's context.
        Context app = MiVipAppDelegate.getApp();
        if (awardInfo.cExt != null && !TextUtils.isEmpty(awardInfo.cExt.app)) {
            // The icon of the package named in cExt.app, with the expired flag passed through; a
            // missing package or a null icon falls through to R.drawable.icon_task.
            Drawable icon = VipUtils.getApplicationIcon(app, awardInfo.cExt.app, expired);
            if (icon != null) {
                return icon;
            }
        }
        // fall back to the default icon
        return app.getResources().getDrawable(R.drawable.icon_task);
    }

    public static void updateAwardCache(final AwardInfo[] newAwards) {
        // Null or empty input does nothing and schedules no work.
        if (ContainerUtil.isEmpty(newAwards)) {
            return;
        }
        RunnableHelper.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                // On the worker thread, the new awards are appended to the awards from VipModel,
                // or used alone when there are none, and the result is cached under USER_AWARD.
                List<AwardInfo> awards = VipModel.getAwards();
                if (!ContainerUtil.isEmpty(awards)) {
                    awards.addAll(Arrays.asList(newAwards));
                } else {
                    awards = Arrays.asList(newAwards);
                }
                CacheManager.cacheData(RequestType.USER_AWARD, awards, null);
            }
        });
    }

    // filter out awards that belong to hidden tasks
    public static UnGotAwardInfo filterAwards(UnGotAwardInfo unGotAwardInfo) {
        // Null gives null, and an empty award list returns the same object unchanged. Otherwise a
        // new object is returned that shares the original bannerList reference and holds the
        // filtered awards.
        if (unGotAwardInfo == null) {
            return null;
        }
        AwardInfo[] allUnGotAwards = unGotAwardInfo.clientAwardList;
        if (ContainerUtil.isEmpty(allUnGotAwards)) {
            return unGotAwardInfo;
        }
        // banners are kept as they are
        UnGotAwardInfo ret = new UnGotAwardInfo();
        ret.bannerList = unGotAwardInfo.bannerList;
        LongSparseArray<Boolean> hiddenTasks = getHiddenTasks();
        List<AwardInfo> retAwards = new ArrayList<AwardInfo>();
        for (AwardInfo e : allUnGotAwards) {
            long sourceTaskId = e.getSourceTaskId();
            // Identity comparison works because the map stores only Boolean.TRUE and the default
            // is the Boolean.FALSE constant. Example: if task 7 has stat -1, an award from task 7
            // is hidden and one from task 8 is kept.
            Boolean hideTask = hiddenTasks.get(sourceTaskId, Boolean.FALSE);
            if (hideTask == Boolean.FALSE) {
                retAwards.add(e);
                MvLog.info(TAG, "display award id %s, task %s %s", e.id, sourceTaskId, e.name);
            } else {
                MvLog.info(TAG, "hide award id %s, task %s %s", e.id, sourceTaskId, e.name);
            }
        }
        ret.clientAwardList = retAwards.toArray(new AwardInfo[retAwards.size()]);
        return ret;
    }

    /**
     * Builds a map from task id to TRUE for tasks with stat -1. Null or empty tasks give an empty
     * map, so nothing is hidden.
     */
    private static LongSparseArray<Boolean> getHiddenTasks() {
        TaskInfo[] tasks = VipModel.getAllTasks();
        LongSparseArray<Boolean> ret = new LongSparseArray<Boolean>();
        if (ContainerUtil.hasData(tasks)) {
            for (TaskInfo e : tasks) {
                // stat -1 marks a hidden task
                if (e.stat == -1) {
                    // LongSparseArray.append is fastest for increasing ids, but it also accepts
                    // ids in any order.
                    ret.append(e.id, Boolean.TRUE);
                }
            }
        }
        return ret;
    }

    public static boolean shouldShowAwardPrompt(AwardTaskInfo awardTaskInfo) {
        // True only for a non-null AwardTaskInfo whose prompt info exists and reports itself
        // valid.
        return awardTaskInfo != null && awardTaskInfo.getPromptInfo() != null
                && awardTaskInfo.getPromptInfo().isValid();
    }
}
