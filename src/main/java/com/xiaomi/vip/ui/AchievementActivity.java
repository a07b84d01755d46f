/*
 * Shows the user's badge list in a pull-to-refresh list, filling it first from the copy cached in
 * VipModel and fetching BADGE_LIST from the network when needed. Creation, returning from another
 * screen and each network result all pass through updateData, which fills the adapter and then
 * chooses between sending a request and showing the empty view. A pull goes through
 * sendRequestIfNeed, which respects PULL_TO_REFRESH_INTERVAL, while network events resend the
 * request or redraw the empty view. Tapping a row opens AchievementDetailActivity with that badge
 * as an extra.
 */
package com.xiaomi.vip.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.Achievement;
import com.xiaomi.vip.protocol.AchievementList;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.service.NetworkEvent;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.EmptyViewHelper;
import com.xiaomi.vip.utils.UIConstants;
import com.xiaomi.vip.utils.VipPullToRefreshHandler;
import com.xiaomi.vip.utils.VipUtils;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;

import miui.cloud.util.NetworkUtils;

public class AchievementActivity extends BaseActivity implements AchievementsListAdapter.OnAchievementItemClickListener {

    private AchievementsListAdapter mAdapter;
    private View mEmptyView;
    private ListView mListView;
    private PtrClassicFrameLayout mPtrFrame;

    @Override
    public void onResult(RequestType type, VipResponse res, Object[] requestParams) {
        // Only BADGE_LIST results are handled. The spinner is stopped before parsing, so it also
        // stops on failure. A failed or wrongly typed result becomes null, and with both flags
        // false updateData shows the empty view instead of requesting again.
        if (type == RequestType.BADGE_LIST) {
            mPtrFrame.refreshComplete();
            AchievementList achievementList = res.value != null && res.isSuccess()
                    && res.value instanceof AchievementList ? (AchievementList) res.value : null;
            updateData(achievementList, false, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.achievement_view);
        mEmptyView = findViewById(R.id.empty);
        mListView = findViewById(R.id.listview);
        mPtrFrame = findViewById(R.id.rotate_header_list_view_frame);
        mPtrFrame.setPtrHandler(new VipPullToRefreshHandler(mListView) {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                sendRequestIfNeed();
            }
        });
        mPtrFrame.getHeader().setBackgroundColor(getResources().getColor(R.color.white));
        // The adapter must exist before updateData runs, because updateData writes the list into
        // it.
        mAdapter = new AchievementsListAdapter(this);
        mAdapter.setListener(this);
        mListView.setAdapter(mAdapter);
        AchievementList dataInModel = VipModel.getAchievementList();
        // Forced: the cached list is shown at once and, when connected, refreshed from the network
        // anyway.
        updateData(dataInModel, true, true);
    }

    @Override
    public void onActivityResultResumed() {
        AchievementList dataInModel = VipModel.getAchievementList();
        // Not forced: on return a request goes out only when the cached list is empty.
        updateData(dataInModel, true, false);
    }

    private void updateData(AchievementList achievementList, boolean needRequest, boolean forceRequest) {
        // A null list and a list whose getAll() is empty both count as empty and leave the adapter
        // unchanged.
        boolean isEmptyResult = achievementList == null || ContainerUtil.isEmpty(achievementList.getAll());
        if (!isEmptyResult) {
            mAdapter.setAchievementList(achievementList);
            // The list is revealed only when clientBadgeResult has data; a non-empty list without
            // it leaves the view visibility as it was.
            if (ContainerUtil.hasData(achievementList.clientBadgeResult)) {
                hideEmptyView();
            }
        }
        // Example: a cached non-empty list with needRequest true and forceRequest false sends
        // nothing, while an empty list sends a request when connected and otherwise shows the
        // empty view.
        if ((forceRequest || (needRequest && isEmptyResult)) && NetworkUtils.isNetworkConnected(getContext())) {
            sendRequest(VipRequest.buildRequest(RequestType.BADGE_LIST));
        } else if (isEmptyResult) {
            showEmptyView();
        }
    }

    private void showEmptyView() {
        mEmptyView.setVisibility(View.VISIBLE);
        // The message depends on connectivity at the moment of the call: no achievements when
        // online, no network otherwise.
        if (NetworkUtils.isNetworkConnected(getContext())) {
            EmptyViewHelper.setEmptyView(mEmptyView, 0, R.string.no_achievements);
        } else {
            EmptyViewHelper.setEmptyView(mEmptyView, R.drawable.icon_no_network, R.string.no_network);
        }
        mListView.setVisibility(View.GONE);
    }

    private void hideEmptyView() {
        mEmptyView.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
    }

    private void sendRequestIfNeed() {
        if (NetworkUtils.isNetworkConnected(getContext())) {
            if (VipUtils.isNeedUpdateIn(RequestType.BADGE_LIST, UIConstants.PULL_TO_REFRESH_INTERVAL)) {
                sendRequest(VipRequest.buildRequest(RequestType.BADGE_LIST));
            } else {
                hideEmptyView();
                mPtrFrame.refreshComplete();
            }
        } else {
            mPtrFrame.refreshComplete();
            showEmptyView();
        }
    }

    @Override
    public void onNetworkEvent(NetworkEvent networkEvent) {
        // Connecting always requests again. Disconnecting only redraws an empty view that is
        // already visible, so a list on screen stays.
        if (networkEvent == NetworkEvent.Connected) {
            sendRequest(VipRequest.buildRequest(RequestType.BADGE_LIST));
        } else if (networkEvent == NetworkEvent.Disconnected
                && mEmptyView.getVisibility() == View.VISIBLE) {
            showEmptyView();
        }
    }

    @Override
    public void onClick(Achievement achievement) {
        Intent intent = new Intent(this, AchievementDetailActivity.class);
        intent.putExtra(AchievementDetailActivity.KEY_ACHIEVEMENT, achievement);
        VipUtils.startActivity(this, intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Redraws from the model without a request, since both flags are false.
        updateData(VipModel.getAchievementList(), false, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePtrFrameHandler(mPtrFrame);
    }

}
