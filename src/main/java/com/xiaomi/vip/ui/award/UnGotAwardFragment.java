/*
 * Shows the awards not yet claimed. It first binds the list cached in VipModel, then rebinds when
 * a fresh response reaches onData. Views are looked up once in loadTabData, which also installs
 * pull-to-refresh: a pull forces a request, while the initial load sends one only when the cached
 * value calls for it. Every path that gets no response stops the refresh indicator itself, and
 * returning from another activity starts an automatic refresh. The list never enters choice mode.
 */
package com.xiaomi.vip.ui.award;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.R;
import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.protocol.AwardInfo;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.UnGotAwardInfo;
import com.xiaomi.vip.utils.AwardUtils;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.RequestHelper;
import com.xiaomi.vip.utils.VipPullToRefreshHandler;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;

import miui.cloud.util.NetworkUtils;

public class UnGotAwardFragment extends AwardFragmentBase {

    private boolean mWaitingGroupTasks;
    private ListView mListView;
    private View mEmptyView;
    private PtrClassicFrameLayout mPtrFrame;

    private UnGotAwardListAdapter mAdapter;

    @Override
    protected void onData(RequestType requestType, VipResponse result, Object[] params) {
        // Responses can arrive after the fragment is destroyed; views are not touched then.
        if (isDestroyed()) return;

        if (requestType == RequestType.USER_UNGOT_AWARD) {
            // A failed request only stops the refresh indicator and leaves the current list on
            // screen.
            if (!result.isSuccess()) {
                mPtrFrame.refreshComplete();
                return;
            }

            UnGotAwardInfo unGotAwards = AwardUtils.filterAwards((UnGotAwardInfo) result.value);

            attachDataToAdapter(unGotAwards, false);

            mPtrFrame.refreshComplete();

        } else if (mAdapter != null && mAdapter.getCount() != 0) {

            // For other request types, and only while items are shown, a successful
            // CLASSIFIED_TASK clears the waiting flag; a failure leaves it set.
            if (mWaitingGroupTasks) {
                if (requestType == RequestType.CLASSIFIED_TASK) {
                    if (result.isSuccess()) {
                        mWaitingGroupTasks = false;
                    }
                }
            }
        }
    }

    @Override
    protected View createTabView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.common_list_activity, container, false);
    }

    @Override
    protected void loadTabData() {
        // The null check makes this setup run once; later calls do nothing.
        if (this.mListView == null) {
            mEmptyView = this.findViewById(R.id.empty);
            mPtrFrame = (PtrClassicFrameLayout) this.findViewById(R.id.rotate_header_list_view_frame);
            mPtrFrame.setLastUpdateTimeRelateObject(this);
            mListView = (ListView) this.findViewById(R.id.list);
            mPtrFrame.setPtrHandler(new VipPullToRefreshHandler(mListView) {
                @Override
                public void onRefreshBegin(PtrFrameLayout frame) {
                    updateData(true);
                }
            });
            initData();
        }
    }

    private void initData() {

        mAdapter = new UnGotAwardListAdapter(getContext());

        //把标题与第一个礼包列表项的距离拉开
        View top = new View(getActivity());
        Resources resources = getResources();
        top.setMinimumHeight(resources.getDimensionPixelSize(R.dimen.large_margin));
        mListView.addHeaderView(top);

        mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);

        final UnGotAwardInfo unGotAwards = VipModel.getUnGotAwards();

        // The request is started before the cached list is bound, so the cached data stays on
        // screen until onData delivers fresh data.
        this.updateData(false);

        attachDataToAdapter(unGotAwards, true);

    }

    private void attachDataToAdapter(UnGotAwardInfo unGotAwards, boolean isFirstAttach) {

        // Null data keeps the adapter's previous list.
        if (unGotAwards != null) {
            mAdapter.setAwardsList(ContainerUtil.toArrayList(unGotAwards.clientAwardList));
        }

        // Each row's description is the task name, or null when the award hides its title.
        mAdapter.setAwardItemDescriptionGetter(new UnGotAwardListAdapter.AwardItemDescriptionGetter() {
            @Override
            public String getDescription(AwardInfo award) {
                String description = award.taskName;
                if (award.hideTitle) {
                    MvLog.verbose(this, "ignore %s for hide title");
                    description = null;
                }
                return description;
            }

        });

        // Only the first attach sets the adapter on the list; later attaches notify it of the new
        // contents.
        if (isFirstAttach) {
            mListView.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }

        // The adapter's count excludes the header view, so an empty award list shows the empty
        // view.
        if (mAdapter.getCount() == 0) {
            showEmptyView();
        } else {
            showContentView();
        }
    }



    @Override
    public boolean isInChoiceMode() {
        return false;
    }

    @Override
    public void restoreNormalModeUI() {
        // Do Nothing.
    }

    private void showEmptyView() {
        mListView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
    }
    private void showContentView() {
        mListView.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
    }

    private void updateData(boolean userInvoke) {
        // Without a network no request is sent, so the indicator is stopped here.
        if (!NetworkUtils.isNetworkConnected(MiVipAppDelegate.getApp())) {
            mPtrFrame.refreshComplete();
            return;
        }
        if (userInvoke) {
            RequestHelper.sendNoArgRequestForce(this, RequestType.USER_UNGOT_AWARD);
        } else {
           UnGotAwardInfo localDataValue = VipModel.getUnGotAwards();
           // When the cached value makes a request unnecessary, no response will arrive, so the
           // indicator is stopped here.
           if (!RequestHelper.sendNoArgRequestIfNeed(this, RequestType.USER_UNGOT_AWARD, localDataValue)) {
               mPtrFrame.refreshComplete();
           }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent Data) {
        MvLog.debug(this, "onActivityResult %s %s", requestCode, resultCode);
        super.onActivityResult(requestCode, resultCode, Data);
        // Before loadTabData has run there is no frame to refresh.
        if (mPtrFrame != null) {
            mPtrFrame.autoRefresh();
        }
    }

}
