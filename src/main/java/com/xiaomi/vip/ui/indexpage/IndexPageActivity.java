/*
 * Hosts the index page: it holds setup back until an account exists, fills the page from cached
 * model data on a worker thread, then sends network requests whose results come back through
 * onResult. Results that arrive before the page is initialized and shown are queued as runnables
 * in mPendingTask and replayed from onResume. A single IndexPageUIController is created lazily
 * after the layout is set and does all view work. The activity routes results, network events and
 * lifecycle changes to it, and mNeedsRefresh carries a refresh request from an off-screen onResult
 * to the next onResume.
 */
package com.xiaomi.vip.ui.indexpage;

import android.content.Intent;
import android.os.Bundle;

import com.xiaomi.vip.R;
import com.xiaomi.vip.RequestSender;
import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.model.Command;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.protocol.IndexPageMessageInfo;
import com.xiaomi.vip.protocol.IndexPageUserInfo;
import com.xiaomi.vip.protocol.MenuInfo;
import com.xiaomi.vip.protocol.NoticeResult;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.UserInfo;
import com.xiaomi.vip.service.NetworkEvent;
import com.xiaomi.vip.ui.BaseActivity;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.IndexPageUtils;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.RequestHelper;
import com.xiaomi.vip.utils.RunnableHelper;
import com.xiaomi.vip.utils.TaskUtils;
import com.xiaomi.vip.utils.VipUtils;

import java.util.ArrayList;
import java.util.List;

import miui.cloud.util.NetworkUtils;

public class IndexPageActivity extends BaseActivity {

    /**
     * Set once by initializeIfNeed, which also inflates the layout; no result is processed or
     * replayed before this is true.
     */
    private boolean mIsInitialized;

    private IndexPageUIController mController;
    /**
     * Results deferred by onResult, replayed in arrival order and then cleared by
     * processPendingResultsIfCould.
     */
    private List<Runnable> mPendingTask = new ArrayList<>();
    /**
     * Set when a result type calls for refreshing user info or messages while the page is not
     * shown; consumed and cleared by onResume, and cleared again by onPause so a stale flag never
     * carries over.
     */
    private boolean mNeedsRefresh;
    /**
     * Keeps overlapping start calls from launching duplicate worker loads; see start for when a
     * new load is still allowed.
     */
    private LoadCacheOrRequestHelper mHelper = new LoadCacheOrRequestHelper();

    // for processing this intent when account created
    private Intent mUnprocessedIntent;

    public static final String KEY_BACK = "Back";
    public static final String ACTION_INDEX_PAGE = "com.xiaomi.vip.action.VIP_INDEX_PAGE";

    public boolean shouldDelegateAwardPopups() {
        return true;
    }

    protected boolean isIndexPageItself() {
        return true;
    }

    @Override
    public void onResult(final RequestType type, final VipResponse res, final Object...
            requestParams) {
        MvLog.debug(this, "onResult %s, success %s", type, res.isSuccess());

        // Results for a destroyed activity are dropped before anything, including the refresh
        // below, can touch views or send requests.
        if (isActivityDestroyed()) {
            return;
        }

        // Shown, the page refreshes user info and messages now; otherwise the flag lets the next
        // onResume do it.
        if (IndexPageUtils.needRefreshUserInfoOrDynamicMsg(type)) {
            if (isShown()) {
                refreshUserAndMessages();
            } else {
                mNeedsRefresh = true;
            }
        }

        if (isReadyToProcessResult()) {
            MvLog.debug(this, "process request %s", type);
            processRequestedResult(type, res, requestParams);
        } else {
            // The closure captures type, response and arguments, so the result is replayed
            // unchanged once the page is ready.
            mPendingTask.add(new Runnable() {
                @Override
                public void run() {
                    MvLog.debug(this, "process pending request %s", type);
                    processRequestedResult(type, res, requestParams);
                }
            });
        }
    }

    private boolean isReadyToProcessResult() {
        // when activity created, onResume sometimes is called before any result is received.
        // so here we also require isShown.
        return mIsInitialized && isShown();
    }

    /**
     * Routes one result. A failed page-data request while offline switches to the empty view. User
     * info and menu results go to the controller's own updaters, and every other type, including
     * failures while online, goes to the controller's generic onResult. initializeControllerIfNeed
     * makes sure mController is non-null before any branch uses it.
     */
    private void processRequestedResult(RequestType type, VipResponse res,
                                        Object[] requestParams) {
        if (isActivityDestroyed()) {
            return;
        }

        initializeControllerIfNeed();
        if (shouldShowEmptyView(type, res)) {
            mController.showEmptyView();
        } else if (type == RequestType.INDEX_PAGE_USER_INFO) {
            onIndexPageUserInfo(res);
        } else if (type == RequestType.INDEX_PAGE_MENU) {
            onIndexPageMenuInfo(res);
        } else {
            mController.onResult(type, res, requestParams);
        }
    }

    /**
     * True only when all three hold: the type is message list, menu or user info; the response
     * failed; and the device is offline. For example a failed INDEX_PAGE_MENU while connected
     * returns false, so it reaches onIndexPageMenuInfo, which ignores it.
     */
    private boolean shouldShowEmptyView(RequestType type, VipResponse res) {
        return (type == RequestType.INDEX_PAGE_MESSAGE_LIST
                || type == RequestType.INDEX_PAGE_MENU
                || type == RequestType.INDEX_PAGE_USER_INFO)
                && !res.isSuccess()
                && !NetworkUtils.isNetworkConnected(getContext());
    }

    /**
     * A failed response is ignored, leaving whatever menu is already on screen.
     */
    private void onIndexPageMenuInfo(VipResponse res) {
        if (res.isSuccess()) {
            MenuInfo menuInfo = (MenuInfo) (MenuInfo) res.value;
            mController.updateMenus(menuInfo);
        }
    }

    private void onIndexPageUserInfo(VipResponse res) {
        if (res.isSuccess()) {
            IndexPageUserInfo indexPageUserInfo = (IndexPageUserInfo) res.value;
            mController.updateUserInfo(indexPageUserInfo);
        }
    }

    /**
     * If the activity is destroyed, the queue is dropped without running. If it is not yet
     * initialized, the queue is kept for a later call. Otherwise every queued result runs and the
     * list is cleared. Unlike onResult this does not check isShown, since it is only called from
     * onResume.
     */
    private void processPendingResultsIfCould() {
        if (isActivityDestroyed()) {
            // Avoid crash for destroyed activity
            mPendingTask.clear();
        } else if (mIsInitialized) {
            for (Runnable e : mPendingTask) {
                e.run();
            }
            mPendingTask.clear();
        }
    }

    private boolean hasPending() {
        return ContainerUtil.hasData(mPendingTask);
    }

    @Override
    public void onOtherEvent(Command cmd) {
        if (mController != null) {
            mController.onOtherEvent(cmd);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MvLog.info(this, "onCreate of index page");
        Intent intent = getIntent();
        boolean isBack = intent.getBooleanExtra(KEY_BACK, false);
        if (isBack) {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }

        super.onCreate(savedInstanceState);
        processIntentOrLogin(intent);
    }

    /**
     * When toLoginIfNoAccount returns true, the intent is parked in mUnprocessedIntent and setup
     * waits for onActivityResult; otherwise the page initializes now. onNewIntent takes the same
     * path, and since initializeIfNeed does its work once, a later intent does not rebuild the
     * page.
     */
    private void processIntentOrLogin(Intent intent) {
        // 6 is the login request code
        boolean isLogin = toLoginIfNoAccount(6);
        if (isLogin) {
            mUnprocessedIntent = intent;
        } else {
            initializeIfNeed();
        }
    }

    /**
     * Returns true only on the call that does setup: inflate the layout, create the controller,
     * then either show loading and start a forced load (account present) or show the login view.
     * Later calls do nothing and return false, which onResume uses to avoid a duplicate refresh.
     */
    private boolean initializeIfNeed() {
        boolean queried;
        if (!mIsInitialized) {
            queried = true;
            mIsInitialized = true;
            setContentView(R.layout.index_page);
            initializeControllerIfNeed();
            if (VipUtils.hasAccount()) {
                MvLog.info(this, "has account, apply cache and request.");
                mController.showLoadingView();
                applyCacheAndRequest();
            } else {
                MvLog.info(this, "No account, show login view.");
                mController.showLoginView();
            }
        } else {
            queried = false;
        }
        return queried;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        MvLog.info(this, "onNewIntent %s", intent);
        processIntentOrLogin(intent);
    }

    /**
     * Creates the controller at most once; its initialize looks views up by id, so this must
     * follow setContentView.
     */
    private void initializeControllerIfNeed() {
        if (mController == null) {
            mController = new IndexPageUIController();
            mController.initialize(this);
        }
    }


    private void applyCacheAndRequest() {
        mHelper.start(true);
    }

    private void applyCacheOrRequest() {
        mHelper.start(false);
    }

    /**
     * With an account, the page is initialized (no-op if already done) and, for request code 6,
     * shown as loading; a parked intent from processIntentOrLogin is then cleared. Without an
     * account the activity finishes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        MvLog.info(this, "onActivityResult %d %d", requestCode, resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        if (VipUtils.hasAccount()) {
            initializeIfNeed();
            if (requestCode == 6) {
                mController.showLoadingView();
            }
            if (mUnprocessedIntent != null) { // process returned from login
                MvLog.info(this, "onActivityResult : has account, process unprocessed intent.");
                initializeIfNeed();
                mUnprocessedIntent = null;
            } else if (requestCode == 6) {
                // Unexpected occasion. So print error log but don't trigger incorrect behaviour.
                MvLog.error(this, "unexpected occasion : mUnprocessedIntent is expected");
            }
        } else {
            MvLog.info(this, "onActivityResult : no account");
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Records whether this resume did first-time setup; that setup already forces user info
        // and message requests, so the deferred refresh below is skipped in that case.
        boolean queried = false;
        if (hasPending()) {
            queried = initializeIfNeed();

            // When we come back from message, the onResult() called before onResume(), this
            // result is received but not processed because we decide whether process the result
            // depending on isShown(), but when we called on processRequestedResult in onResult()
            // the isShown() return false since onResume() not yet called.
            // Then, we delay for these results till onResume() finished.
            processPendingResultsIfCould();
        }

        // maybe the returning page is the last one
        // let's refresh the dynamic data
        if (!queried && mNeedsRefresh) {
            refreshUserAndMessages();
        }
        // Cleared whether or not the refresh ran, so one off-screen result causes at most one
        // refresh.
        mNeedsRefresh = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        mNeedsRefresh = false;
    }

    /**
     * Reconnecting starts a non-forced load, which is skipped if a load is already running and
     * otherwise sends only the requests the cached data calls for. Disconnecting shows the offline
     * view once a controller exists.
     */
    @Override
    public void onNetworkEvent(NetworkEvent event) {
        if (event == NetworkEvent.Connected) {
            applyCacheOrRequest();
        } else if (event == NetworkEvent.Disconnected) {
            if (mController != null) {
                mController.showEmptyView();
            }
        }
    }

    /**
     * The slide-out animation is applied unless the activity was started with ACTION_INDEX_PAGE.
     */
    @Override
    public void finish() {
        super.finish();
        String action = getIntent().getAction();
        if(!ACTION_INDEX_PAGE.equals(action)) {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mController != null) {
            mController.release();
        }
    }

    /**
     * Forces both the message list and user info requests; their results return through onResult.
     */
    private void refreshUserAndMessages() {
        RequestHelper.sendNoArgRequestForce(this, RequestType.INDEX_PAGE_MESSAGE_LIST,
                RequestType.INDEX_PAGE_USER_INFO);
    }

    /**
     * Reads cached model data off the UI thread, then on the UI thread shows it and sends
     * requests. mIsRunning is set on start and cleared only when the UI step runs, so while a load
     * is in flight further starts are dropped. The one exception is a forced start, which replaces
     * a running non-forced load.
     */
    private class LoadCacheOrRequestHelper implements Runnable {
        private boolean mIsByForce;
        private boolean mIsRunning;

        public boolean isRunning() {
            return mIsRunning;
        }

        /**
         * Precedence makes this !running || (force && !alreadyForced). Traced: idle, any start
         * runs; running non-forced, start(true) runs again with force; running forced, start(true)
         * or start(false) is ignored; running non-forced, start(false) is ignored.
         */
        public void start(boolean forceRequest) {
            if (!isRunning() || forceRequest && !mIsByForce) {
                mIsByForce = forceRequest;
                startLoad();
            }
        }

        private void startLoad() {
            mIsRunning = true;
            RunnableHelper.runInWorkerThread(this);
        }

        /**
         * Runs on a worker thread and only reads cached values from VipModel, any of which may be
         * null; views are touched only by the UpdateRunnable posted back.
         */
        public void run() {
            List<IndexPageMessageInfo> msgList = VipModel.getIndexPageMessageInfoList();
            IndexPageUserInfo indexPageUserInfo = VipModel.getIndexPageUserInfo();
            UserInfo userInfo = VipModel.getUserInfo();
            MenuInfo menuInfo = VipModel.getMenuInfo();
            NoticeResult notice = VipModel.getSysNotice();
            RunnableHelper.runInUIThread(new
                    UpdateRunnable(msgList, userInfo, menuInfo, notice,indexPageUserInfo));
        }

        private class UpdateRunnable implements Runnable {
            private final List<IndexPageMessageInfo> mMsgList;
            private final UserInfo mUserInfo;
            private final MenuInfo mMenuInfo;
            private final NoticeResult mNotice;
            private final IndexPageUserInfo mIndexPageUserInfo;

            public UpdateRunnable(List<IndexPageMessageInfo> msgList, UserInfo userInfo,
                                  MenuInfo menuInfo, NoticeResult notice,
                                  IndexPageUserInfo indexPageUserInfo) {
                mMsgList = msgList;
                mUserInfo = userInfo;
                mMenuInfo = menuInfo;
                mNotice = notice;
                mIndexPageUserInfo = indexPageUserInfo;
            }

            @Override
            public void run() {
                // Cleared first so that a later start can begin even when one of the early returns
                // below is taken.
                mIsRunning = false;

                if (mController == null) {
                    MvLog.error(this, "mController not created.");
                    return;
                }

                // Offline, the cached data is neither shown nor used for requests; a later
                // Connected event calls start again.
                if (!NetworkUtils.isNetworkConnected(getContext())) {
                    MvLog.info(this, "network not connected");
                    mController.showEmptyView();
                    return;
                }

                updateOnNetworkConnected(IndexPageActivity.this);
            }

            /**
             * mIsByForce is read here on the UI thread, so it reflects the latest start call.
             * Forced mode requests user info, messages and menu unconditionally; otherwise each is
             * sent only if needed, judged against its cached value. The system notice is always
             * decided against its cache. The cached messages, menu and user info are then applied
             * without waiting for responses.
             */
            private void updateOnNetworkConnected(RequestSender requestSender) {
                if (mIsByForce) {
                    MvLog.info(this, "send user info and msg list request by force");
                    RequestHelper.sendNoArgRequestForce(requestSender,
                            RequestType.INDEX_PAGE_USER_INFO);
                    RequestHelper.sendNoArgRequestForce(requestSender,
                            RequestType.INDEX_PAGE_MESSAGE_LIST);
                    RequestHelper.sendNoArgRequestForce(requestSender, RequestType.INDEX_PAGE_MENU);
                } else {
                    MvLog.info(this, "send user info and msg list request if need");
                    RequestHelper.sendNoArgRequestIfNeed(requestSender,
                            RequestType.INDEX_PAGE_MESSAGE_LIST, mMsgList);
                    RequestHelper
                            .sendNoArgRequestIfNeed(requestSender, RequestType.INDEX_PAGE_USER_INFO,
                                    mIndexPageUserInfo);
                    // always request if menu is empty
                    RequestHelper.sendNoArgRequestIfNeed(requestSender,
                            RequestType.INDEX_PAGE_MENU, mMenuInfo != null
                            && !ContainerUtil.isEmpty(mMenuInfo.tools) ? mMenuInfo : null);
                }

                RequestHelper.sendNoArgRequestIfNeed(requestSender, RequestType.SYS_NOTICE,
                        mNotice);

                // With no cached messages the body is left as it is.
                if (ContainerUtil.hasData(mMsgList)) {
                    MvLog.info(this, "message list %d", ContainerUtil.getSize(mMsgList));
                    mController.updateBodyUI(mMsgList, TaskUtils
                            .getMessageTaskConstraint(mIndexPageUserInfo, mUserInfo));
                } else {
                    MvLog.info(this, "empty message list");
                }

                if (mMenuInfo != null) {
                    mController.updateMenus(mMenuInfo);
                }

                if (mIndexPageUserInfo != null) {
                    mController.updateUserInfo(mIndexPageUserInfo);
                }
            }
        }
    }
}
