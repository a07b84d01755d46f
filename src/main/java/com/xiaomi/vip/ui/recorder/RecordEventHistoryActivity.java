/*
 * Lists the history entries for the recorder given by the "record" extra, with pull-to-refresh.
 * onCreate connects the refresh handler and forces a RECORDER_HISTORY request, and each pull
 * forces another one. onResult fills the adapter, ends the refresh indicator and shows the list.
 * Network events either show the no-network view or reload using history cached in VipModel, and
 * onDestroy releases the pull frame's handler.
 */
package com.xiaomi.vip.ui.recorder;

import android.os.Bundle;
import android.view.View;

import com.xiaomi.vip.R;
import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.RecordListResult;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.service.NetworkEvent;
import com.xiaomi.vip.ui.BaseActivity;
import com.xiaomi.vip.ui.widget.SwipeListView;
import com.xiaomi.vip.utils.EmptyViewHelper;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.NetworkUtils;
import com.xiaomi.vip.utils.RequestHelper;
import com.xiaomi.vip.utils.UiUtils;
import com.xiaomi.vip.utils.VipPullToRefreshHandler;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;

public class RecordEventHistoryActivity extends BaseActivity {

    private View mEmptyView;
    private SwipeListView mListView;
    private PtrClassicFrameLayout mPtrFrame;
    private RecordEventHistoryAdapter mAdapter;

    @Override
    public void onResult(RequestType reqCode, VipResponse response, Object... args) {
        MvLog.debug(this, "onResult %s %s", reqCode, response.value);
        if (reqCode == RequestType.RECORDER_HISTORY) {
            if (response.isSuccess()) {
                RecordListResult result = (RecordListResult) response.value;
                updateData(result);
            }
            // The refresh is ended and the list shown even when the request fails, so the spinner
            // and loading view never remain.
            mPtrFrame.refreshComplete();
            showContentView();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_list_activity);
        mEmptyView = findViewById(R.id.empty);
        mListView = (SwipeListView) findViewById(R.id.listview);
        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.pull_to_refresh);
        mPtrFrame.setPtrHandler(new VipPullToRefreshHandler(mListView) {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                requestData(true, null);
            }
        });
        // Cached data is passed here, but force is true, so it does not affect whether the request
        // is sent.
        requestData(true, fetchCacheData());
    }

    private RecordListResult fetchCacheData() {
        return VipModel.getRecordHistory();
    }

    private void requestData(boolean force, RecordListResult cachedData) {
        if (NetworkUtils.isNetworkConnected(getContext())) {
            // The loading view appears only while there are no rows, so a pull refresh keeps the
            // existing list visible.
            if (mAdapter == null || mAdapter.isEmpty()) {
                showEmptyView(true);
            }
            long recorderId = getIntent().getExtras().getLong("record");
            VipRequest request = VipRequest.buildRequest(RequestType.RECORDER_HISTORY).setParams(recorderId);
            if (force) {
                RequestHelper.sendRequestForce(this, request);
            } else {
                RequestHelper.sendRequestIfNeed(this, RequestType.RECORDER_DETAIL, cachedData, request);
            }
        }
    }

    private void updateData(RecordListResult data) {
        if (mAdapter == null) {
            mAdapter = new RecordEventHistoryAdapter(this);
            mListView.setAdapter(mAdapter);
        }
        // Null data leaves the existing rows untouched, though the adapter is still created and
        // attached.
        if (data != null)
            mAdapter.setData(data.userRecorders);
    }

    @Override
    public void onNetworkEvent(NetworkEvent event) {
        if (event == NetworkEvent.Connected) {
            showContentView();
            // On reconnect a non-forced request is made with the cached history, leaving
            // RequestHelper to decide whether to send it.
            requestData(false, fetchCacheData());
        } else if (event == NetworkEvent.Disconnected) {
            showEmptyView(false);
        }
    }

    private void showEmptyView(boolean isLoading) {
        UiUtils.showOrHide(mEmptyView, true);
        UiUtils.showOrHide(mListView, false);
        int drawableId = isLoading ? R.drawable.loading : R.drawable.icon_no_network;
        int string = isLoading ? R.string.loading : R.string.no_network;
        EmptyViewHelper.setEmptyView(mEmptyView, drawableId, string, isLoading);
        MvLog.info(this, "show empty view : loading %s", isLoading);
    }

    private void showContentView() {
        UiUtils.showOrHide(mListView, true);
        UiUtils.showOrHide(mEmptyView, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePtrFrameHandler(mPtrFrame);
    }
}
