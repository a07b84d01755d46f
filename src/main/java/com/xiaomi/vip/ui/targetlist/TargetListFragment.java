/*
 * Shows a pull-to-refresh list of targets inside a tab, filling it from the cached target list in
 * VipModel and asking the server for a fresh list through RequestHelper. Views are looked up and
 * wired only on the first loadTabData call, which treats a null mTargetListView as its first-run
 * signal. Responses arrive in onData, which only records that related tasks changed and, when
 * enabled, passes the response to the award popups controller. The controller calls back through
 * TargetAwardPopupsListener to redraw from cache, end the refresh spinner or recolour the action
 * bar. Selection and lifecycle callbacks start or stop the adapter's periodic refresh and
 * re-request data when a change was recorded.
 */
package com.xiaomi.vip.ui.targetlist;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.TargetInfo;
import com.xiaomi.vip.protocol.TargetInfoList;
import com.xiaomi.vip.service.NetworkEvent;
import com.xiaomi.vip.ui.BaseActivity;
import com.xiaomi.vip.ui.posttaskaward.AwardPopupsController;
import com.xiaomi.vip.ui.tabs.BaseTabActivity;
import com.xiaomi.vip.ui.tabs.TabFragment;
import com.xiaomi.vip.utils.ActivityProxyCreator;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.EmptyViewHelper;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.NetworkUtils;
import com.xiaomi.vip.utils.RequestHelper;
import com.xiaomi.vip.utils.TargetUtils;
import com.xiaomi.vip.utils.TaskUtils;
import com.xiaomi.vip.utils.UiUtils;
import com.xiaomi.vip.utils.VipPullToRefreshHandler;
import com.xiaomi.vip.utils.VipUtils;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;

public class TargetListFragment extends TabFragment {

    private PtrClassicFrameLayout mPtrFrame;
    private ListView mTargetListView;

    private EmptyViewHelper mEmptyViewHelper;

    private TargetListAdapter mTargetListAdapter;
    /**
     * Set by onData when related tasks changed and cleared by requestIfDataChanged after it
     * reloads, so a change seen while the tab is hidden causes one reload on the next selection or
     * resume.
     */
    private boolean mIsDataUpdated;
    private AwardPopupsController mAwardPopupsController = new AwardPopupsController();
    /**
     * True only after initializeAnimationController found a BaseActivity host; it gates forwarding
     * responses to mAwardPopupsController.
     */
    private boolean mIsAnimationEnabled;

    @Override
    protected void onData(RequestType requestType, VipResponse response, Object[] args) {
        MvLog.info(this, "onData %s, %s", requestType, mIsAnimationEnabled);
        // Sticky: once true it stays true until requestIfDataChanged consumes it, so a later
        // response reporting no change cannot clear it.
        if (!mIsDataUpdated && TaskUtils.isRelatedTasksUpdated(requestType, response)) {
            mIsDataUpdated = true;
        }

        // Give mAwardPopupsController the data and show the animations.
        if (mIsAnimationEnabled) {
            mAwardPopupsController.onResult(requestType, response, args);
        }
    }

    /**
     * Creates and attaches the adapter if needed, hands it the target array, or null when the list
     * itself is null, and starts the adapter's refresh only while the fragment is visible and
     * alive.
     */
    private void updateData(TargetInfoList infoList) {
        if (mTargetListAdapter == null) {
            mTargetListAdapter = new TargetListAdapter(getActivity(), this);
            mTargetListView.setAdapter(mTargetListAdapter);
        }
        mTargetListAdapter.setTargetInfo(infoList == null ? null : infoList.targets);
        // A hidden or destroyed fragment does not start the refresh here;
        // startRefreshAndRequestIfNeed starts it later on selection or resume.
        if (isShown() && !isDestroyed()) {
            mTargetListAdapter.startRefresh(mTargetListView);
        }
    }

    @Override
    protected void onNetworkEventData(NetworkEvent networkEvent) {
        // Events arriving before loadTabData has found the views are ignored; afterwards a
        // disconnect swaps in the empty view and any other event reloads the list.
        if (mTargetListView != null) {
            if (networkEvent == NetworkEvent.Disconnected) {
                showEmptyView();
            } else {
                requestData();
            }
        }
    }

    /**
     * Show the empty view.
     */
    private void showEmptyView() {
        UiUtils.showOrHide(mTargetListView, false);
        // Picks the reason text: connected but empty gives NO_DATA, otherwise NO_NETWORK.
        boolean isNetworkConnected = NetworkUtils.isNetworkConnected(getContext());
        mEmptyViewHelper.showEmptyView(
                isNetworkConnected ? EmptyViewHelper.EmptyReason.NO_DATA : EmptyViewHelper.EmptyReason.NO_NETWORK);
    }

    /**
     * Show the data view (ListView).
     */
    private void showDataView() {
        mEmptyViewHelper.hideEmptyView();
        UiUtils.showOrHide(mTargetListView, true);
    }

    @Override
    protected View createTabView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.target_list_activity, container, false);
    }

    @Override
    protected void loadTabData() {
        // A non-null list view means the tab was already set up, so a repeat call only logs and
        // changes nothing.
        if (mTargetListView != null) {
            MvLog.debug(this, "request data in loadTabData");
        } else {
            //fragment is loaded for the very first time, initialization is needed
            mTargetListView = (ListView) findViewById(R.id.target_list);
            mEmptyViewHelper = new EmptyViewHelper(findViewById(R.id.empty), false);
            mEmptyViewHelper.setEmptyDataStr(R.string.no_tasks_today);

            mTargetListAdapter = new TargetListAdapter(getActivity(), this);
            mTargetListView.setAdapter(mTargetListAdapter);
            mTargetListView.setOnItemClickListener(new OnTargetListItemClickListener());

            //initialize ptr handler
            mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.rotate_header_list_view_frame);
            // Pulling the list down runs requestData; the spinner stops through
            // notifyRefreshComplete from the popups controller, or at once inside requestData when
            // offline.
            mPtrFrame.setPtrHandler(new VipPullToRefreshHandler(mTargetListView) {
                @Override
                public void onRefreshBegin(PtrFrameLayout frame) {
                    requestData();
                }
            });

            // The request is sent before the cache is drawn; LOADING replaces the empty view only
            // when the cache had no targets, since updateUIWithCache would otherwise have shown
            // NO_DATA or NO_NETWORK.
            requestData();
            if (!updateUIWithCache()) {
                mEmptyViewHelper.showEmptyView(EmptyViewHelper.EmptyReason.LOADING);
            }
            initializeAnimationController();
        }
    }

    private void initializeAnimationController() {
        // The animation controller must be initialized with a BaseActivity.
        if (getActivity() instanceof BaseActivity) {
            mIsAnimationEnabled = true;
            // Registers the controller for TARGET_LIST responses, using a proxy built from this
            // fragment.
            mAwardPopupsController.initialize(ActivityProxyCreator.create(this), RequestType.TARGET_LIST);
            mAwardPopupsController.setOnShowAwardPopupsListener(new TargetAwardPopupsListener());
        } else {
            mIsAnimationEnabled = false;
            MvLog.error(this, "Must be BaseActivity, otherwise exp&promption animation won't be shown.");
        }
    }

    private class TargetAwardPopupsListener implements AwardPopupsController.OnShowAwardPopupsListener {
        @Override
        public void updateTaskWithCache(RequestType requestType, boolean isSuccess) {
            MvLog.debug(this, "updateTaskWithCache");
            TargetListFragment.this.updateTaskWithCache(requestType, isSuccess);
        }

        @Override
        public void notifyRefreshComplete() {
            MvLog.debug(this, "notifyRefreshComplete");
            mPtrFrame.refreshComplete();
        }

        @Override
        public boolean shouldDiscardAwardPopups() {
            return TargetUtils.shouldDiscardAwardPopups((BaseTabActivity) getActivity(), 1);
        }

        @Override
        public void onLevelUpgraded(int oldLevel, int newLevel) {
            ((BaseActivity) getActivity()).setActionBarBgColor(oldLevel, newLevel);
        }
    }

    /**
     * Called from the popups listener after a response is handled: TARGET_LIST redraws from the
     * cached list, TASK_AWARD and TASK_END redraw the current rows and then fetch a new list, and
     * any other request type is ignored.
     */
    public void updateTaskWithCache(RequestType requestType, boolean isSuccess) {
        // Returning early keeps a destroyed fragment from touching its views or sending requests.
        if (isDestroyed()) {
            return;
        }

        if (requestType == RequestType.TARGET_LIST) {
            // If matched, don't notify data changed, since we are going to update data
            updateUIWithCache();
        } else if (requestType == RequestType.TASK_AWARD || requestType == RequestType.TASK_END) {
            MvLog.debug(this, "update target list on %s %s", requestType, isSuccess);

            mTargetListAdapter.notifyDataSetChanged();
            requestData();
        }
    }

    /**
     * @return if the data is updated
     */
    private boolean updateUIWithCache() {
        TargetInfoList infoList = VipModel.getTargetList();
        // A null list and an empty target array are treated alike: both show the empty view and
        // return false.
        boolean dataNotFound = infoList == null || ContainerUtil.isEmpty(infoList.targets);
        boolean hasData = false;
        if (dataNotFound) {
            showEmptyView();
        } else {
            updateData(infoList);
            showDataView();
            hasData = true;
        }
        return hasData;
    }

    private void requestData() {
        // Offline, no request is sent and only a running pull-to-refresh spinner is stopped;
        // mPtrFrame is null before loadTabData has run.
        if (!NetworkUtils.isNetworkConnected(getContext())) {
            //if network is disconnected, stop the "refreshing" view
            if (mPtrFrame != null) {
                mPtrFrame.refreshComplete();
            }
        } else {
            MvLog.debug(this, "requestData");
            // Sends a forced TARGET_LIST request with no arguments; the reply comes back through
            // onData.
            RequestHelper.sendNoArgRequestForce(this, RequestType.TARGET_LIST);
        }
    }

    private class OnTargetListItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // ListView positions count header rows, so they are subtracted: with one header,
            // position 3 maps to adapter index 2, and position 0 gives -1 and is ignored.
            int godSonPosition = position - mTargetListView.getHeaderViewsCount();
            if (godSonPosition < 0 || godSonPosition >= mTargetListAdapter.getCount()) {
                return;
            }

            //forward to different handler according to item type: 1 is a task, 0 and 2 are targets
            TargetListAdapter.AbstractTargetItem clickedItem = mTargetListAdapter.getItem(godSonPosition);
            // Items whose type is none of 0, 1 or 2 fall through both branches and do nothing.
            if (clickedItem.getType() == 1) {
                TargetListAdapter.TargetRelatedItem taskItem = (TargetListAdapter.TargetRelatedItem) clickedItem;
                onTaskItemClicked(taskItem.getTargetFinishRule());
            } else if (clickedItem.getType() == 0 || clickedItem.getType() == 2) {
                TargetListAdapter.TargetRelatedItem item = (TargetListAdapter.TargetRelatedItem) clickedItem;
                onTargetItemClicked(item);
            }
        }
    }

    private void onTargetItemClicked(TargetListAdapter.TargetRelatedItem item) {
        MvLog.debug(this, "target item clicked %s", item);
        // A null item or an item without target info opens nothing; otherwise the target is passed
        // to TargetDetailActivity under the "target" extra.
        if (item != null && item.getTargetInfo() != null) {
            Intent intent = new Intent(getActivity(), TargetDetailActivity.class);
            intent.putExtra("target", item.getTargetInfo());
            VipUtils.startActivity(getActivity(), intent);
        }
    }

    private void onTaskItemClicked(TargetInfo.TargetFinishRule rule) {
        MvLog.debug(this, "task item clicked %s", rule);
        if (rule == null) {
            return;
        }

        // A finished rule does nothing on click; an unfinished one lets TargetUtils run the rule's
        // action from the host activity.
        if (!TargetUtils.isFinished(rule)) {
            TargetUtils.handleFinishRuleAction(getActivity(), rule);
        }
    }

    @Override
    public void onSelected() {
        startRefreshAndRequestIfNeed();
    }

    private void startRefreshAndRequestIfNeed() {
        // Both fields stay null until loadTabData runs, so an early resume or selection only
        // checks the data-changed flag.
        if (mTargetListAdapter != null && mTargetListView != null) {
            mTargetListAdapter.startRefresh(mTargetListView);
        }
        requestIfDataChanged();
    }

    @Override
    public void onUnSelected() {
        // Leaving the tab stops the adapter's refresh, mirroring the restart in onSelected.
        stopDisplayCountDown();
    }

    private void requestIfDataChanged() {
        // A non-null mPtrFrame means loadTabData has run; the flag is cleared after calling
        // requestData whether or not a request went out.
        if (mIsDataUpdated && mPtrFrame != null) {
            requestData();
            mIsDataUpdated = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MvLog.info(this, "start refresh and request if need");
        startRefreshAndRequestIfNeed();
    }

    @Override
    public void onPause() {
        super.onPause();
        MvLog.info(this, "stop display count down");
        // Pausing stops the adapter's refresh; onResume starts it again through
        // startRefreshAndRequestIfNeed.
        stopDisplayCountDown();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hands mPtrFrame to the inherited releasePtrFrameHandler; it is still null if loadTabData
        // never ran.
        releasePtrFrameHandler(mPtrFrame);
        stopDisplayCountDown();
    }

    private void stopDisplayCountDown() {
        if (mTargetListAdapter != null) {
            mTargetListAdapter.stopRefresh();
        }
    }
}
