/*
 * Routes internal menu actions and shows the system notice dialog. initialize must run first: it
 * stores the activity and loads the cached notice that later results are compared with. onResult
 * passes a successful notice response to checkUpdate. checkUpdate shows the new notice at once
 * when there is no cached one; otherwise it compares the two on a worker thread and posts the
 * dialog back to the UI thread only if their notice lists differ. handleInternalAction either
 * shows the cached notice or, for the event recorder action, opens the target once a permanent
 * grant is stored. If no grant is stored, it asks through PermissionDialog, which calls back
 * onPermissionGranted.
 */
package com.xiaomi.vip.ui.indexpage;

import android.text.TextUtils;

import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.data.VipDataPref;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.protocol.ExtInfo;
import com.xiaomi.vip.protocol.JsonParser;
import com.xiaomi.vip.protocol.MenuItemInfo;
import com.xiaomi.vip.protocol.NoticeInfo;
import com.xiaomi.vip.protocol.NoticeResult;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.ui.BaseActivity;
import com.xiaomi.vip.ui.notice.NoticeDialog;
import com.xiaomi.vip.ui.permission.Permission;
import com.xiaomi.vip.ui.permission.PermissionDialog;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MenuUtils;
import com.xiaomi.vip.utils.RunnableHelper;

import java.util.Arrays;
import java.util.Comparator;

public class InternalActionController implements PermissionDialog.PermissionListener {

    /**
     * Compared with ext.action.activity in handleInternalAction; this value shows the stored
     * system notice.
     */
    private static final String ACTION_SYS_NOTICE = "com.xiaomi.vip.action.VIP_SYS_NOTICE";

    /**
     * Compared with ext.action.activity; this value opens the target only after the steps
     * permission is granted.
     */
    private static final String ACTION_EVENT_RECORDER = "com.xiaomi.vip.action.VIP_EVENT_RECORDER";

    // Prefrence
    private static final String VIP_PERMISSION = "vip_permission";
    /**
     * Key of the JSON Permission record inside the VIP_PERMISSION preferences, also reported to
     * the dialog through getPermission.
     */
    private static final String PERMISSION_STEPS = "permission_steps";

    private BaseActivity mActivity;
    private PermissionDialog mPermissionDialog;
    /**
     * Last menu item passed to handleInternalAction, kept so onPermissionGranted can open it after
     * the dialog closes.
     */
    private MenuItemInfo mMenuItem;
    private NoticeDialog mNoticeDialog;
    /**
     * Baseline for change detection, refreshed in initialize and by the system notice action but
     * not by onResult.
     */
    private NoticeResult mCachedNotice;

    /**
     * Instantiates a new Internal action controller.
     */
    public InternalActionController() {
    }

    /**
     * Initialize.
     *
     * @param activity the activity
     */
    public void initialize(BaseActivity activity) {
        mActivity = activity;
        mCachedNotice = VipModel.getSysNotice();
    }

    /**
     * On result.
     *
     * @param type the request type
     * @param res the response result
     * @param requestParams the user extra transfered parameters
     */
    public void onResult(RequestType type, VipResponse res, Object... requestParams) {
        // The request type is not checked, so the value of any successful response is cast to
        // NoticeResult.
        if (res.isSuccess()) {
            NoticeResult notice = (NoticeResult) res.value;
            checkUpdate(notice);
        }
    }

    private void checkUpdate(NoticeResult noticeNew) {
        if (noticeNew != null && !noticeNew.isEmpty()) {
            // With no usable baseline, any non-empty new notice counts as new and is shown
            // directly on the calling thread.
            if (mCachedNotice == null || mCachedNotice.isEmpty()) {
                showNoticeDialog(noticeNew);
            } else {
                // The comparison sorts arrays, so it runs on a worker thread; the dialog is posted
                // back by NoticeUpdateChecker.
                RunnableHelper.runInWorkerThread(new NoticeUpdateChecker(mCachedNotice, noticeNew));
            }
        }
    }

    private class NoticeUpdateChecker implements Runnable {
        private NoticeResult mNoticeCached;
        private NoticeResult mNoticeNew;

        NoticeUpdateChecker(NoticeResult noticeCached, NoticeResult noticeNew) {
            mNoticeCached = noticeCached;
            mNoticeNew = noticeNew;
        }

        /**
         * A null or empty new list never counts as an update, and a null or empty cached list
         * always does; otherwise both are sorted by id and compared element by element with
         * equals, so cached ids [3,1] and new ids [1,3] with equal elements give no update.
         */
        private boolean isUpdated(NoticeResult noticeResultCached, NoticeResult noticeResultNew) {
            if (noticeResultNew == null) {
                return false;
            }
            if (noticeResultCached == null) {
                return true;
            }

            NoticeInfo[] noticesCached = noticeResultCached.notices;
            NoticeInfo[] noticesNew = noticeResultNew.notices;

            if (ContainerUtil.isEmpty(noticesNew)) {
                return false;
            }
            if (ContainerUtil.isEmpty(noticesCached)) {
                return true;
            }

            Comparator<NoticeInfo> comparator = new Comparator<NoticeInfo>() {
                @Override
                public int compare(NoticeInfo noticeInfo, NoticeInfo noticeInfo2) {
                    return noticeInfo.id - noticeInfo2.id;
                }
            };

            // Sorting is in place on the arrays held by both results, so a difference in order
            // alone is ignored.
            Arrays.sort(noticesCached, comparator);
            Arrays.sort(noticesNew, comparator);
            return !Arrays.equals(noticesCached, noticesNew);
        }

        @Override
        public void run() {
            if (isUpdated(mNoticeCached, mNoticeNew)) {
                // The dialog touches views, so it is posted to the UI thread rather than shown
                // from the worker.
                RunnableHelper.runInUIThread(mShowRunnable);
            }
        }

        private Runnable mShowRunnable = new Runnable() {
            @Override
            public void run() {
                showNoticeDialog(mNoticeNew);
            }
        };
    }

    /**
     * Handle internal action.
     */
    public void handleInternalAction(MenuItemInfo menuItem) {
        if (menuItem == null || menuItem.ext == null || menuItem.ext.action == null) {
            return;
        }
        // Stored before branching so the permission callback can still reach the item.
        mMenuItem = menuItem;
        ExtInfo ext = mMenuItem.ext;

        // Any action other than the two constants is ignored.
        if (!TextUtils.equals(ext.action.activity, ACTION_SYS_NOTICE)) {
            if (TextUtils.equals(ext.action.activity, ACTION_EVENT_RECORDER)) {
                if (isPermissionGranted(PERMISSION_STEPS)) {
                    MenuUtils.gotoByAction(mActivity, menuItem);
                } else {
                    showPermissionDialog();
                }
            }
            return;
        }

        // Reloaded from the model so the dialog shows the latest stored notice, which also becomes
        // the new baseline.
        mCachedNotice = VipModel.getSysNotice();
        showNoticeDialog(mCachedNotice);
    }

    private boolean isPermissionGranted(String permissionName) {
        VipDataPref pref = new VipDataPref(VIP_PERMISSION);
        String json = pref.getString(permissionName);
        Permission p = JsonParser.parseJsonObject(json, Permission.class);
        // A missing or unparsable record gives null and counts as not granted; a grant that is not
        // permanent also fails.
        return (p != null) && p.isGranted && p.isPermanent;
    }

    private void showPermissionDialog() {
        if (mActivity == null || mActivity.isActivityDestroyed()) {
            return;
        }
        // Created lazily and reused, so repeated requests show the same dialog instance.
        if (mPermissionDialog == null) {
            mPermissionDialog = new PermissionDialog(mActivity, this);
        }
        mPermissionDialog.show();
    }

    private void showNoticeDialog(NoticeResult notice) {
        if (mActivity == null || mActivity.isActivityDestroyed()) {
            return;
        }
        if (mNoticeDialog == null) {
            mNoticeDialog = new NoticeDialog(mActivity);
        }
        // A null notice reopens the dialog without rebuilding its content.
        if (notice == null) {
            mNoticeDialog.show();
        } else {
            mNoticeDialog.create(notice).show();
        }
    }

    @Override
    public String getPrefName() {
        return VIP_PERMISSION;
    }

    @Override
    public String getPermission() {
        return PERMISSION_STEPS;
    }

    @Override
    public void onPermissionGranted() {
        if (mMenuItem != null) {
            MenuUtils.gotoByAction(mActivity, mMenuItem);
        }
    }

    /**
     * Clears every key in the VIP_PERMISSION preferences, so the next event recorder action asks
     * for permission again.
     */
    public static void clearPermission() {
        VipDataPref pref = new VipDataPref(VIP_PERMISSION);
        pref.clear();
    }
}
