/*
 * Shows the specials of the level whose id matches the current user's level, in a list with
 * pull-to-refresh. Cached level and user data are shown on creation. Request results arrive
 * through onResult, which updates the list, finishes a pending refresh and handles taking an
 * awarded package. When the user has no valid level, a USER_INFO request is sent and
 * mLevelRequestState tracks it, so the reply re-runs the lookup at most once. That state is
 * cleared on pause and stop, while mLevelRequestSent limits level-list requests for a level
 * missing from the list to one each.
 */
package com.xiaomi.vip.ui;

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
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.RequestHelper;
import com.xiaomi.vip.utils.RunnableHelper;
import com.xiaomi.vip.utils.SpecialsUtils;
import com.xiaomi.vip.utils.ToastUtil;
import com.xiaomi.vip.utils.VipPullToRefreshHandler;
import com.xiaomi.vip.utils.VipUtils;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.List;

import miui.cloud.util.NetworkUtils;

public class LevelAndSpecialsActivity extends BaseActivity {

    private ListView mSpecialsListView;
    private View mEmptyView;
    private SpecialsListAdapter mSpecialsAdapter;
    private PtrClassicFrameLayout mPtrFrame;
    private PtrInfo mPtrInfo;
    /**
     * Indicate whether level request is sent.
     */
    private SparseBooleanArray mLevelRequestSent = new SparseBooleanArray(35);

    private PendingLevelRequestState mLevelRequestState = PendingLevelRequestState.NONE;

    /**
     * NONE means no user-info request is outstanding. PENDING means requestSpecials asked for user
     * info because the level was invalid. PROCESSED means that reply arrived and was used.
     */
    enum PendingLevelRequestState {
        NONE, PENDING, PROCESSED,
    }

    public LevelAndSpecialsActivity() {
        mPtrInfo = new PtrInfo();
    }

    @Override
    public void onResult(RequestType type, VipResponse res, Object... requestParams) {
        MvLog.verbose(this, "onResult of %s %s", type, isShown());
        if (type == RequestType.USER_INFO || type == RequestType.LEVEL_LIST) {
            // PROCESSED is set before calling requestSpecials. If the returned user still has no
            // valid level, requestSpecials takes its PROCESSED branch and stops instead of sending
            // USER_INFO again.
            if (type == RequestType.USER_INFO && mLevelRequestState == PendingLevelRequestState.PENDING && res.isSuccess()) { // user info for level request
                mLevelRequestState = PendingLevelRequestState.PROCESSED;
                requestSpecials((UserInfo) res.value);
            }

            if (type == RequestType.LEVEL_LIST) {
                if (res.isSuccess()) {
                    updateUserInfoAndSpecials((List<LevelInfo>) res.value);
                } else {
                    if (isShown()) {
                        ToastUtil.show(R.string.loading_failed);
                    }
                }
            }

            // Only USER_INFO and LEVEL_LIST results can end a pull-to-refresh. PtrInfo decides
            // whether this result ends it, and it is then cleared for the next pull.
            if (mPtrInfo.isWaiting() && mPtrInfo.shouldNotifyRefreshComplete()) {
                mPtrFrame.refreshComplete();
                mPtrInfo.clear();
            }
        } else if (type == RequestType.TAKE_AWARDED_PACKAGE) {
            if (res.isSuccess()) {
                // After a successful take, the award data and the level info with its user-info
                // dependency are fetched again.
                sendRequest(VipRequest.buildRequest(RequestType.USER_AWARD)
                        .setRef(this));
                queryLevelInfo();
            } else {
                if (isShown()) {
                    ToastUtil.show(R.string.award_fail);
                }
            }
        }
    }

    @Override
    public void onNetworkEvent(NetworkEvent evt) {
        refreshUI();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_specials_level);
        // Views must be found first, because showContentView and the later showSpecials calls use
        // the list and empty views.
        findAllViews();
        showContentView();
        loadNeededInfo();
    }

    private void addLevelToActionBar(UserInfo user) {
        // For example, level 3 with the title "Specials" gives "Lv3Specials", with no space
        // between them.
        setActionBarTitle(user == null ? getTitle() : "Lv" + user.level + String.valueOf(getTitle()));
    }

    private void loadNeededInfo() {
        // Reads the cached model off the UI thread, then posts the result back, because
        // showSpecials and the title change touch views.
        RunnableHelper.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                final List<LevelInfo> levelList = VipModel.getLevelList();
                final UserInfo userInfo = VipModel.getUserInfo();
                RunnableHelper.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        showSpecials(userInfo, levelList);
                        addLevelToActionBar(userInfo);
                    }
                });
            }
        });
    }

    private void findAllViews() {
        // Runs the lookup and handler setup when the list has not been found yet or has no header
        // views; onCreate is its only caller here.
        if (mSpecialsListView == null || mSpecialsListView.getHeaderViewsCount() == 0) {
            mSpecialsListView = (ListView) findViewById(R.id.specials_level_listView);
            mEmptyView = findViewById(R.id.specials_empty_container);
            mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.ptr_layout);
            mPtrFrame.getHeader().setBackgroundColor(getResources().getColor(R.color.grey_blue_lighter));
            mPtrFrame.setLastUpdateTimeRelateObject(this);
            mPtrFrame.setPtrHandler(new VipPullToRefreshHandler(mSpecialsListView) {

                @Override
                public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                    // Pulling is disabled while the empty view is shown.
                    return mEmptyView.getVisibility() != View.VISIBLE
                            && super.checkCanDoRefresh(frame, content, header);
                }

                @Override
                public void onRefreshBegin(final PtrFrameLayout frame) {
                    if (mPtrInfo.canPullToRefresh()) { // limit sending request frequency.
                        // The state is cleared and set to waiting before the requests go out, so
                        // onResult sees a waiting refresh when their results arrive.
                        mPtrInfo.clear();
                        mPtrInfo.setWaiting();
                        queryAllInfo();
                        mPtrInfo.updatePullToRefreshTime();
                    } else {
                        // When throttled, the spinner is ended at once so it does not hang.
                        mPtrFrame.refreshComplete();
                    }
                }
            });
        }
    }

    private void refreshUI() {
        // Network changes reload the cached level list and redraw from it.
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
        VipUtils.setEmptyView(mEmptyView, R.drawable.specials_empty, R.string.specials_failed_to_load);
        mSpecialsListView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
    }

    private void refreshUI(List<LevelInfo> lvList) {
        // The loader may call back after the activity is gone, so this guard skips all view work
        // in that case.
        if (!isActivityDestroyed()) {
            MvLog.debug(this, "refreshUI");
            if (NetworkUtils.isNetworkConnected(getContext())) {
                showContentView();
                MvLog.debug(this, "refreshUI, lvList = %s, size = %d", lvList, lvList != null ? lvList.size() : -1);
                // A null or empty cached list triggers a fresh request; otherwise the cached list
                // is displayed.
                if (ContainerUtil.isEmpty(lvList)) {
                    queryLevelInfo();
                } else {
                    updateUserInfoAndSpecials(lvList);
                }
            } else {
                showEmptyView();
            }
        }
    }

    private void queryLevelInfo() {
        // Results come back to onResult through setRef(this); the level list depends on a
        // USER_INFO request.
        VipRequest req = RequestHelper.buildLevelListRequest()
                .addDependRequest(RequestType.USER_INFO)
                .setRef(this);
        sendRequest(req);
    }

    private void queryAllInfo() {
        MvLog.info(this, "send 4 requests : user info, user icon, badge list and level list by dependency.");
        // Differs from queryLevelInfo only by the true passed to addDependRequest.
        VipRequest req = RequestHelper.buildLevelListRequest()
                .addDependRequest(true, RequestType.USER_INFO)
                .setRef(this);
        sendRequest(req);
    }

    private void updateUserInfoAndSpecials(final List<LevelInfo> levels) {
        updateSpecials(levels);
    }

    private void updateSpecials(final List<LevelInfo> levels) {
        // User info loads asynchronously, and the activity may be destroyed before onLoaded runs.
        VipModel.loadUserInfo(new VipModel.ModelDataLoader<UserInfo>() {
            @Override
            public void onLoaded(UserInfo user) {
                if (!isActivityDestroyed()) {
                    showSpecials(user, levels);
                }
            }
        });
    }

    private void showSpecials(UserInfo user, List<LevelInfo> levels) {
        if (user != null && !ContainerUtil.isEmpty(levels)) {
            MvLog.debug(this, "LevelList, levels.size = %s", levels.size());
            boolean levelInfoFound = false;
            // For example, with user.level 5 and level ids 1 to 4, nothing matches. The first call
            // requests the list and marks level 5; later calls skip the request because
            // mLevelRequestSent.get(5) is true.
            for (LevelInfo info : levels) {
                if (info.id == user.level) {
                    levelInfoFound = true;
                    showSpecials(info);
                    break;
                }
            }
            // request the user's level only once if it is missing from the list
            if (!levelInfoFound) {
                if (!mLevelRequestSent.get(user.level)) {
                    requestSpecials(user);
                }
            }
        } else {
            // This branch, taken for a null user or empty levels, does not check
            // mLevelRequestSent.
            requestSpecials(user);
        }
    }

    private void requestSpecials(UserInfo user) {
        // With a valid level, the level is marked and a plain level-list request is sent.
        // Otherwise user info is requested, unless this is already the reply to such a request.
        if (VipUtils.hasValidLevel(user)) {
            mLevelRequestSent.put(user.level, true);
            sendRequest(RequestHelper.buildLevelListRequest());
        } else {
            if (mLevelRequestState == PendingLevelRequestState.PROCESSED) {
                MvLog.error(this, "wrong occasion, avoid endless looping request, just return");
                MvLog.printThreadStacks("AvoidEndLessLevelRequest");
            } else {
                mLevelRequestState = PendingLevelRequestState.PENDING;
                sendRequest(VipRequest.buildRequest(RequestType.USER_INFO));
            }
        }
    }

    private void showSpecials(LevelInfo info) {
        if (!isActivityDestroyed()) {
            MvLog.debug(this, "specials size %d", ContainerUtil.getSize(info.specials));
            // The adapter and both listeners are created on the first call only; later calls just
            // replace the data and refresh the list.
            if (mSpecialsAdapter == null) {
                mSpecialsAdapter = new SpecialsListAdapter(getContext(), getPicasso());
                mSpecialsAdapter.setData(info.specials);
                mSpecialsListView.setAdapter(mSpecialsAdapter);
                mSpecialsAdapter.setOnItemButtonClickListener(new OnItemButtonClickListener() {
                    @Override
                    public void onButtonClick(Specials specials) {
                        onItemButtonClick(specials);
                    }
                });
                mSpecialsAdapter.setOnSpecialsItemClickListener(new OnSpecialsItemClickListener() {
                    @Override
                    public void onItemClick(Specials specials) {
                        MvLog.info(this, "call specials detail activity %s", specials);
                        VipUtils.startActivity(LevelAndSpecialsActivity.this,
                                new Intent(LevelAndSpecialsActivity.this, SpecialsDetailActivity.class)
                                        .putExtra("Level", info.id)
                                        .putExtra("Specials", specials));
                    }
                });
            } else {
                mSpecialsAdapter.setData(info.specials);
                mSpecialsAdapter.notifyDataSetChanged();
            }
        }
    }

    private void onItemButtonClick(Specials specials) {
        SpecialsUtils.processSpecialButtonClick(this, specials);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Resetting to NONE means a user-info reply that arrives after leaving the screen is not
        // treated as the answer to the earlier request, and a PROCESSED block does not last into
        // the next visit.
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
        releasePtrFrameHandler(mPtrFrame);
    }

    /**
     * Receives clicks on an item's button; this activity passes them to
     * SpecialsUtils.processSpecialButtonClick.
     */
    public static interface OnItemButtonClickListener {
        void onButtonClick(Specials s);
    }
}
