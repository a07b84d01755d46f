/*
 * Shows the specials of the user's current level in a pull-to-refresh list. onCreate reads the
 * level list and user info from VipModel on a worker thread and hands them to showSpecials on the
 * UI thread. showSpecials fills the adapter with the LevelInfo whose id equals the user's level;
 * otherwise it sends a user-info or level-list request. Those responses come back through
 * onResult, which loads fresh user info and shows the list again. mLevelRequestState and
 * mLevelRequestSent stop these calls from requesting forever, and onPause and onStop reset the
 * state.
 */
package com.xiaomi.vip.ui.special;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ListView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.model.PtrInfo;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.LevelInfo;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.Specials;
import com.xiaomi.vip.protocol.UserInfo;
import com.xiaomi.vip.service.NetworkEvent;
import com.xiaomi.vip.ui.BaseActivity;
import com.xiaomi.vip.ui.OnSpecialsItemClickListener;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.EmptyViewHelper;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.RequestHelper;
import com.xiaomi.vip.utils.RunnableHelper;
import com.xiaomi.vip.utils.ToastUtil;
import com.xiaomi.vip.utils.VipPullToRefreshHandler;
import com.xiaomi.vip.utils.VipUtils;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.List;

import miui.cloud.util.NetworkUtils;

public class LevelAndSpecialsActivity extends BaseActivity {
    /**
     * Holds the level numbers for which requestSpecials has already sent a level-list request, so
     * a level missing from the list is requested at most once.
     */
    private SparseBooleanArray mLevelRequestSent = new SparseBooleanArray(40);
    private PendingLevelRequestState mLevelRequestState = PendingLevelRequestState.NONE;

    /**
     * The state moves NONE to PENDING when requestSpecials asks for user info, then PENDING to
     * PROCESSED when that info arrives. In PROCESSED, a user who still has no valid level is
     * logged, not requested again.
     */
    enum PendingLevelRequestState {
        NONE, PENDING, PROCESSED
    }

    private ListView mSpecialsListView;
    private SpecialsListAdapter mSpecialsAdapter;
    private PtrClassicFrameLayout mPtrFrame;
    private PtrInfo mPtrInfo = new PtrInfo();
    private View mEmptyView;

    @Override
    public void onResult(RequestType type, VipResponse res, Object... requestParams) {
        MvLog.verbose(this, "onResult of %s %s", type, isShown());
        if (type == RequestType.USER_INFO || type == RequestType.LEVEL_LIST) {
            if (type == RequestType.USER_INFO) {
                // Only a user-info response that arrives while a request is PENDING re-enters
                // requestSpecials. The state is set to PROCESSED first, so a user who still has no
                // valid level stops the loop.
                if (mLevelRequestState == PendingLevelRequestState.PENDING && res.isSuccess()) {
                    mLevelRequestState = PendingLevelRequestState.PROCESSED;
                    requestSpecials((UserInfo) res.value);
                }
            }

            if (type == RequestType.LEVEL_LIST) {
                if (res.isSuccess()) {
                    // On success, user info is reloaded from the model and the matching level's
                    // specials are shown.
                    updateUserInfoAndSpecials((List<LevelInfo>) res.value);
                } else {
                    if (isShown()) {
                        ToastUtil.show(R.string.query_level_fail);
                    }
                }
            }
            // Ends the pull animation only when a pull started in onRefreshBegin is waiting and
            // mPtrInfo allows it. Clearing mPtrInfo afterwards readies it for the next pull.
            if (mPtrInfo.isWaiting() && mPtrInfo.shouldNotifyRefreshComplete()) {
                mPtrFrame.refreshComplete();
                mPtrInfo.clear();
            }
        } else if (type == RequestType.TAKE_AWARDED_PACKAGE) {
            if (res.isSuccess()) {
                // After a package is taken, the user award and the level list with user info are
                // fetched again so the list shows the new state.
                sendRequest(VipRequest.buildRequest(RequestType.USER_AWARD).setRef(this));
                queryLevelInfo();
            } else {
                if (isShown()) {
                    ToastUtil.show(R.string.take_awarded_package_failed);
                }
            }
        }
    }

    @Override
    public void onNetworkEvent(NetworkEvent networkEvent) {
        // refreshUI shows the empty view when offline, or reloads the list when online.
        refreshUI();
    }

    @Override
    public boolean shouldDelegateAwardPopups() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.level_list_activity);
        findAllViews();
        // The list is visible from the start; only refreshUI switches to the no-network view.
        showContentView();
        loadNeededInfo();
    }

    private void addLevelToActionBar(final UserInfo userInfo) {
        // For example, level 3 with the title "Specials" gives "Lv3Specials", with no separator.
        // With null user info the plain title is kept.
        CharSequence titleText = (userInfo == null) ? getTitle() : ("Lv" + userInfo.level + getTitle());
        setActionBarTitle(titleText);
    }

    private void loadNeededInfo() {
        // Both model reads run off the UI thread. The result is posted back because showSpecials
        // and the action bar touch views.
        RunnableHelper.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                final List<LevelInfo> levels = VipModel.getLevelList();
                final UserInfo userInfo = VipModel.getUserInfo();

                RunnableHelper.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        showSpecials(userInfo, levels);
                        addLevelToActionBar(userInfo);
                    }
                });
            }
        });
    }

    private void findAllViews() {
        // Views and the pull handler are bound when the list is unset or has no header views yet.
        if (mSpecialsListView == null || mSpecialsListView.getHeaderViewsCount() == 0) {
            mSpecialsListView = (ListView) findViewById(R.id.specials_list);
            mEmptyView = findViewById(R.id.empty);
            mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.rotate_header_list_view_frame);
            mPtrFrame.setLastUpdateTimeRelateObject(this);
            mPtrFrame.setPtrHandler(new VipPullToRefreshHandler(mSpecialsListView) {
                @Override
                public boolean checkCanDoRefresh(final PtrFrameLayout frame, final View content, final View header) {
                    // Pulling is blocked while the no-network view is shown.
                    return (mEmptyView.getVisibility() != View.VISIBLE) &&
                            super.checkCanDoRefresh(frame, content, header);
                }

                @Override
                public void onRefreshBegin(PtrFrameLayout pullToRefreshBase) {
                    // When mPtrInfo refuses a new pull, refreshComplete is called at once so the
                    // header does not stay open. Otherwise the pull is marked waiting until
                    // onResult.
                    if (mPtrInfo.canPullToRefresh()) {
                        mPtrInfo.clear();
                        mPtrInfo.setWaiting();
                        queryAllInfo();
                        mPtrInfo.updatePullToRefreshTime();
                    } else {
                        mPtrFrame.refreshComplete();
                    }
                }
            });
        }
    }

    private void refreshUI() {
        // Loads the level list through the model callback and passes it to refreshUI(List).
        VipModel.loadLevelList(new VipModel.ModelDataLoader<List<LevelInfo>>() {
            @Override
            public void onLoaded(List<LevelInfo> levelList) {
                refreshUI(levelList);
            }
        });
    }

    private void showContentView() {
        mEmptyView.setVisibility(View.GONE);
        mSpecialsListView.setVisibility(View.VISIBLE);
    }

    private void showEmptyView() {
        EmptyViewHelper.setEmptyView(mEmptyView, R.drawable.icon_no_network, R.string.no_network);
        mSpecialsListView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
    }

    private void refreshUI(final List<LevelInfo> levelList) {
        if (!isActivityDestroyed()) {
            MvLog.debug(this, "refreshUI");
            // Offline shows the empty view. Online with an empty or null list asks the server for
            // levels. Otherwise the specials are shown from the given list.
            if (NetworkUtils.isNetworkConnected(getContext())) {
                showContentView();
                MvLog.debug(this, "refreshUI, lvList = %s, size = %d", levelList, levelList != null ? levelList.size() : -1);
                if (ContainerUtil.isEmpty(levelList)) {
                    queryLevelInfo();
                } else {
                    updateUserInfoAndSpecials(levelList);
                }
            } else {
                showEmptyView();
            }
        }
    }

    private void queryLevelInfo() {
        // A level-list request that depends on USER_INFO.
        VipRequest req = RequestHelper.buildLevelListRequest().addDependRequest(RequestType.USER_INFO).setRef(this);
        sendRequest(req);
    }

    private void queryAllInfo() {
        MvLog.info(this, "send 4 requests : user info, user icon, badge list and level list by dependency.");
        // It differs from queryLevelInfo only in the true flag given with the USER_INFO
        // dependency.
        VipRequest req = RequestHelper.buildLevelListRequest().
                addDependRequest(true, RequestType.USER_INFO).setRef(this);
        sendRequest(req);
    }

    private void updateUserInfoAndSpecials(List<LevelInfo> levelList) {
        updateSpecials(levelList);
    }

    private void updateSpecials(final List<LevelInfo> levelList) {
        // The callback may run after the activity is gone, so the destroyed check guards
        // showSpecials.
        VipModel.loadUserInfo(new VipModel.ModelDataLoader<UserInfo>() {
            @Override
            public void onLoaded(UserInfo userInfo) {
                if (!isActivityDestroyed()) {
                    showSpecials(userInfo, levelList);
                }
            }
        });
    }

    private void showSpecials(UserInfo userInfo, List<LevelInfo> levelList) {
        // If user info or levels are missing, requestSpecials picks the request. For example, with
        // user level 5 and list ids 1 to 4, no match is found; 5 is marked and the level list is
        // requested once, and a second miss for level 5 sends nothing.
        if (userInfo == null || ContainerUtil.isEmpty(levelList)) {
            requestSpecials(userInfo);
        } else {
            MvLog.debug(this, "LevelList, levels.size = %s", levelList.size());
            boolean levelInfoFound = false;
            for (final LevelInfo levelInfo : levelList) {
                if (levelInfo.id == userInfo.level) {
                    levelInfoFound = true;
                    showSpecials(levelInfo);
                    break;
                }
            }
            if (!levelInfoFound && !mLevelRequestSent.get(userInfo.level)) {
                requestSpecials(userInfo);
            }
        }
    }

    private void requestSpecials(UserInfo userInfo) {
        // A user with no valid level gets one user-info request per PENDING cycle. A valid level
        // is recorded in mLevelRequestSent before the level list is requested.
        if (!VipUtils.hasValidLevel(userInfo)) {
            if (mLevelRequestState == PendingLevelRequestState.PROCESSED) {
                // avoid level request state loop.
                MvLog.error(this, "wrong occasion, avoid endless looping request, just return");
                MvLog.printThreadStacks("AvoidEndLessLevelRequest");
            } else {
                mLevelRequestState = PendingLevelRequestState.PENDING;
                sendRequest(VipRequest.buildRequest(RequestType.USER_INFO));
            }
        } else {
            mLevelRequestSent.put(userInfo.level, true); // avoid endless looping.
            sendRequest(RequestHelper.buildLevelListRequest().setRef(this));
        }
    }

    private void showSpecials(final LevelInfo levelInfo) {
        if (!isActivityDestroyed()) {
            MvLog.debug(this, "specials size %d", ContainerUtil.getSize(levelInfo.specials));
            // The first call creates the adapter and the click listener; later calls only swap the
            // data and notify. The listener keeps the levelInfo from the first call, so that
            // level's id is what goes out as KEY_LEVEL.
            if (mSpecialsAdapter == null) {
                mSpecialsAdapter = new SpecialsListAdapter(getContext());
                mSpecialsAdapter.setData(levelInfo.specials);

                mSpecialsListView.setAdapter(mSpecialsAdapter);
                mSpecialsAdapter.setOnSpecialsItemClickListener(new OnSpecialsItemClickListener() {
                    @Override
                    public void onItemClick(Specials specials) {
                        MvLog.info(this, "call specials detail activity %s", specials);
                        // SpecialsDetailActivity reads the specials back with getSerializableExtra
                        // under KEY_SPECIALS.
                        VipUtils.startActivity(LevelAndSpecialsActivity.this,
                                new Intent(LevelAndSpecialsActivity.this, SpecialsDetailActivity.class)
                                        .putExtra(SpecialsDetailActivity.KEY_LEVEL, levelInfo.id)
                                        .putExtra(SpecialsDetailActivity.KEY_SPECIALS, specials));
                    }
                });
            } else {
                mSpecialsAdapter.setData(levelInfo.specials);
                mSpecialsAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Resetting on both pause and stop lets the next visible session send a user-info request
        // again.
        resetLevelRequestState();
    }

    @Override
    public void onStop() {
        super.onStop();
        resetLevelRequestState();
    }

    private void resetLevelRequestState() {
        mLevelRequestState = PendingLevelRequestState.NONE;
        MvLog.info(this, "reset level request state.");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the pull handler set up in findAllViews.
        releasePtrFrameHandler(mPtrFrame);
    }

}
