/*
 * Shows the task category tab as a pull-to-refresh list and keeps it in step with the TASK_GROUPS
 * request. loadTabData draws the groups cached in VipModel, shows a loading view when nothing was
 * drawn, and sends the request. onData draws the answer, ends any refresh and passes every
 * response to the award popups controller. A flag is raised when a response reports related tasks
 * as changed, and the next resume or tab show then forces a reload. Network events switch between
 * the list and a no-network view.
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
import com.xiaomi.vip.model.PtrInfo;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.TargetGroupListInfo;
import com.xiaomi.vip.service.NetworkEvent;
import com.xiaomi.vip.ui.BaseActivity;
import com.xiaomi.vip.ui.posttaskaward.AwardPopupsController;
import com.xiaomi.vip.ui.tabs.BaseTabActivity;
import com.xiaomi.vip.ui.tabs.TabFragment;
import com.xiaomi.vip.ui.tasklist.TaskListActivity;
import com.xiaomi.vip.utils.ActivityProxyCreator;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.EmptyViewHelper;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.NetworkUtils;
import com.xiaomi.vip.utils.PullToRefreshUtil;
import com.xiaomi.vip.utils.RequestHelper;
import com.xiaomi.vip.utils.TargetUtils;
import com.xiaomi.vip.utils.TaskUtils;
import com.xiaomi.vip.utils.ToastUtil;
import com.xiaomi.vip.utils.UIConstants;
import com.xiaomi.vip.utils.UiUtils;
import com.xiaomi.vip.utils.VipPullToRefreshHandler;
import com.xiaomi.vip.utils.VipUtils;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;

public class CategoryListFragment extends TabFragment {

    private PtrClassicFrameLayout mPtrFrame;
    private ListView mCategoryListView;
    private CategoryListAdapter mAdapter;
    /**
     * Gates pull-to-refresh by the small interval given here; onRefreshBegin asks it before each
     * request.
     */
    private PtrInfo mPtrInfo;
    private View mEmptyView;
    /**
     * Raised in onData when any response reports related tasks as changed; requestIfDataChanged
     * lowers it and forces a reload.
     */
    private boolean mIsDataUpdated;
    private AwardPopupsController mAwardPopupsController = new AwardPopupsController();

    @Override
    protected View createTabView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.category_list_fragment, parent, false);
        mEmptyView = view.findViewById(R.id.empty);

        mCategoryListView = (ListView) view.findViewById(R.id.category_list);

        mPtrFrame = (PtrClassicFrameLayout) view.findViewById(R.id.category_list_container);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrInfo = new PtrInfo(UIConstants.PULL_TO_REFRESH_SMALL_INTERVAL);
        mPtrFrame.setPtrHandler(new VipPullToRefreshHandler(mCategoryListView) {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull inside the allowed interval sends nothing and ends the refresh at once,
                // so the header does not keep spinning. An allowed pull resets the info, marks it
                // waiting, forces the request and stamps the refresh time.
                if (mPtrInfo.canPullToRefresh()) {
                    mPtrInfo.clear();
                    mPtrInfo.setWaiting();
                    requestData(true, null);
                    mPtrInfo.updatePullToRefreshTime();
                } else {
                    mPtrFrame.refreshComplete();
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        requestIfDataChanged();
        // The award popups controller's pending actions are flushed after the data check, on every
        // resume.
        mAwardPopupsController.flushPendingActions();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            requestIfDataChanged();
        }
    }

    private void requestIfDataChanged() {
        // mPtrFrame is null until createTabView has run, as when setUserVisibleHint arrives before
        // the view exists; then nothing happens and the flag stays raised.
        if (mIsDataUpdated && mPtrFrame != null) {
            mIsDataUpdated = false;
            requestData(true, null);
        } else if (mPtrFrame != null) {
            // Without a pending change, redraw from the cached groups held by VipModel; before the
            // tab view exists, loadTabData draws them.
            TargetGroupListInfo cachedData = VipModel.getTaskGroups();
            updateData(cachedData);
        }
    }

    private void requestData(boolean force, TargetGroupListInfo cache) {
        // Offline, no request is sent and any running refresh is ended so the pull header does not
        // hang.
        if (!NetworkUtils.isNetworkConnected(getContext())) {
            if (mPtrFrame != null) {
                mPtrFrame.refreshComplete();
            }
            return;
        }

        MvLog.debug(this, "requestData");
        // force uses sendNoArgRequestForce; otherwise sendNoArgRequestIfNeed is given the cache to
        // decide whether to send.
        if (force) {
            RequestHelper.sendNoArgRequestForce(this, RequestType.TASK_GROUPS);
        } else {
            RequestHelper.sendNoArgRequestIfNeed(this, RequestType.TASK_GROUPS, cache);
        }
    }

    @Override
    protected void loadTabData() {
        TargetGroupListInfo data = VipModel.getTaskGroups();
        // Cached groups with at least one entry are drawn at once, so the tab shows content before
        // the network answers.
        if (data != null && ContainerUtil.hasData(data.groups)) {
            updateData(data);
            showContent();
        }
        // If the adapter is still missing or empty (no cache, or a cache whose group array is
        // empty), the loading view covers the list. The cache is then dropped to null, so the
        // conditional request is not judged against data that drew nothing.
        boolean loading = mAdapter == null || mAdapter.isEmpty();
        if (loading) {
            showEmptyView(true);
            data = null;
        }
        requestData(false, data);
        // The award popups controller is set up for TARGET_LIST here and given the tab's listener.
        mAwardPopupsController.initialize(ActivityProxyCreator.create(this), RequestType.TARGET_LIST);
        mAwardPopupsController.setOnShowAwardPopupsListener(new AwardPopupsListener());
    }

    @Override
    protected void onData(RequestType type, VipResponse response, Object[] requestParams) {
        // The flag is only raised here; requestIfDataChanged is what lowers it.
        if (!mIsDataUpdated && TaskUtils.isRelatedTasksUpdated(type, response)) {
            mIsDataUpdated = true;
        }
        if (type == RequestType.TASK_GROUPS) {
            // On failure the error message is toasted and the list is shown as it was, in place of
            // the loading view. In both cases the pull refresh is ended.
            if (response.isSuccess()) {
                TargetGroupListInfo categories = (TargetGroupListInfo)response.value;
                updateData(categories);
                showContent();
            } else {
                MvLog.error(this, "failed to request target list.");
                ToastUtil.show(response.errMsg);
                showContent();
            }
            mPtrFrame.refreshComplete();
        }
        // Every response, of any type, reaches the award popups controller.
        mAwardPopupsController.onResult(type, response, requestParams);
    }

    private void updateData(TargetGroupListInfo categories) {
        // The adapter and its click listener are made on the first call, whichever of loadTabData,
        // onData or requestIfDataChanged makes it.
        if (mAdapter == null) {
            mAdapter = new CategoryListAdapter(getActivity());
            mCategoryListView.setAdapter(mAdapter);
            mCategoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    if (mAdapter == null) {
                        MvLog.error(this, "mAdapter not set");
                        return;
                    }
                    // This list view has no header, so position indexes the adapter's list
                    // directly.
                    TargetGroupListInfo.TargetGroupInfo category = (TargetGroupListInfo.TargetGroupInfo)mAdapter.getItem(position);
                    if (category == null) {
                        MvLog.error(this, "Invalid TargetGroupInfo %s at pos %s", category, position);
                        return;
                    }
                    // The chosen group opens TaskListActivity, with its id, task count and name
                    // passed as the group, taskcount and ActionBarTitle extras.
                    Intent intent = new Intent(getActivity(), TaskListActivity.class);
                    intent.putExtra("group", category.groupId);
                    intent.putExtra("taskcount", category.taskCount);
                    intent.putExtra("ActionBarTitle", category.groupName);
                    VipUtils.startActivity(getActivity(), intent);
                }
            });
        }

        // A null response value clears the list through setData's empty branch.
        mAdapter.setData(categories == null ? null : categories.groups);
    }

    @Override
    protected void onNetworkEventData(NetworkEvent event) {
        // On reconnect the list is shown and a conditional request is made against VipModel's
        // cache. On disconnect the no-network view hides the list.
        if (event == NetworkEvent.Connected) {
            showContent();
            requestData(false, VipModel.getTaskGroups());
        } else if (event == NetworkEvent.Disconnected) {
            showEmptyView();
        }
    }

    private void showEmptyView() {
        showEmptyView(false);
    }

    private void showEmptyView(boolean loading) {
        // Exactly one of the empty view and the pull frame is visible. loading picks the loading
        // icon and text and passes the loading flag to EmptyViewHelper; otherwise the no-network
        // icon and text are used.
        UiUtils.showOrHide(mEmptyView, true);
        UiUtils.showOrHide(mPtrFrame, false);

        int icon = loading ? R.drawable.loading : R.drawable.icon_no_network;
        int text = loading ? R.string.loading : R.string.no_network;
        EmptyViewHelper.setEmptyView(mEmptyView, icon, text, loading);

        MvLog.info(this, "show empty view : loading %s", loading);
    }

    private void showContent() {
        UiUtils.showOrHide(mPtrFrame, true);
        UiUtils.showOrHide(mEmptyView, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PullToRefreshUtil.releaseResourceOnDestroy(mPtrFrame);
    }

    /**
     * Hooks the award popups controller into this tab. Cache updates are ignored and refresh
     * completion ends the pull header. The discard check goes to TargetUtils with the host
     * activity, which must be a BaseTabActivity, and 2. A level change recolors the action bar
     * from the old level to the new one.
     */
    private class AwardPopupsListener implements AwardPopupsController.OnShowAwardPopupsListener {

        @Override
        public void updateTaskWithCache(RequestType request, boolean force) {
            MvLog.debug(this, "updateTaskWithCache ignored");
        }

        @Override
        public void notifyRefreshComplete() {
            MvLog.debug(this, "notifyRefreshComplete");
            mPtrFrame.refreshComplete();
        }

        @Override
        public boolean shouldDiscardAwardPopups() {
            return TargetUtils.shouldDiscardAwardPopups((BaseTabActivity)getActivity(), 2);
        }

        @Override
        public void onLevelUpgraded(int oldLevel, int newLevel) {
            ((BaseActivity)getActivity()).setActionBarBgColor(oldLevel, newLevel);
        }
    }
}
