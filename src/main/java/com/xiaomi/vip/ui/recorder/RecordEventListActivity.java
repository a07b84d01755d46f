/*
 * Shows the user's record events in a pull-to-refresh list and opens a detail screen for a tapped
 * event. onCreate and pull gestures call requestData, which sends a RECORDER_LIST request only
 * while the network is connected. The reply comes back through onResult, which passes it to
 * updateData to fill a lazily created RecordEventListAdapter. Network events either retry with the
 * cached result or switch to the no-network empty view, and mIsNeedUpdate links an item click to
 * onResume so returning to this screen reloads the list.
 */
package com.xiaomi.vip.ui.recorder;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.protocol.RecordEvent;
import com.xiaomi.vip.protocol.RecordListResult;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.service.NetworkEvent;
import com.xiaomi.vip.statistics.Steps;
import com.xiaomi.vip.statistics.Whetstone;
import com.xiaomi.vip.ui.BaseActivity;
import com.xiaomi.vip.ui.widget.SwipeListView;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.EmptyViewHelper;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.NetworkUtils;
import com.xiaomi.vip.utils.RequestHelper;
import com.xiaomi.vip.utils.UiUtils;
import com.xiaomi.vip.utils.VipPullToRefreshHandler;
import com.xiaomi.vip.utils.VipUtils;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;

public class RecordEventListActivity extends BaseActivity{

    private PtrClassicFrameLayout mPtrFrame;
    private SwipeListView mListView;
    private RecordEventListAdapter mAdapter;
    private View mEmptyView;
    /**
     * Set when an event row opens another activity; onResume clears it and forces a reload.
     */
    private boolean mIsNeedUpdate;

    @Override
    public void onResult(RequestType requestType, VipResponse response, Object... extras) {
        MvLog.debug(this, "onResult %s %s", requestType, response.value);

        // Whether the request succeeded or not, the refresh spinner is stopped and the list is
        // shown again.
        if (requestType == RequestType.RECORDER_LIST) {
            if (response.isSuccess()) {
                RecordListResult result = (RecordListResult) response.value;
                updateData(result);
            }
            mPtrFrame.refreshComplete();
            showContentView();
        } else if (RequestType.isStatisType(requestType)) {
            if (response.isSuccess()) {
                requestData(true, null);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.record_list_activity);

        mEmptyView = findViewById(R.id.empty);

        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.pull_to_refresh);
        mPtrFrame.setPtrHandler(new VipPullToRefreshHandler(null) {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                RecordEventListActivity.this.requestData(true, null);
            }
        });

        mListView = (SwipeListView) findViewById(R.id.listview);
        
        // The cached events from VipModel are passed along, but a forced request ignores that
        // argument, and nothing is sent while offline.
        requestData(true, fetchCacheData());
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Both collectors run with true on every resume, before the optional reload.
        Whetstone.collectUnlockCount(true);
        Steps.collectStepsCount(true);

        if (mIsNeedUpdate) {
            mIsNeedUpdate = false; 
            requestData(true, fetchCacheData());
        }
    }

    private RecordListResult fetchCacheData() {
        return VipModel.getRecordEvents();
    }
    /**
     * When force is false the cache goes to sendNoArgRequestIfNeed, which decides whether to send;
     * when true the request goes out regardless. The loading view appears only while there is no
     * adapter or it has no rows, so a refresh over existing rows keeps them visible.
     */
    private void requestData(boolean force, RecordListResult cache) {
        if (NetworkUtils.isNetworkConnected(getContext())) {
            if (mAdapter == null || mAdapter.isEmpty()) {
                showEmptyView(true);
            }

            if (force) {
                RequestHelper.sendNoArgRequestForce(this, RequestType.RECORDER_LIST);
            } else {
                RequestHelper.sendNoArgRequestIfNeed(this, RequestType.RECORDER_LIST, cache);
            }
        }
    }

    private void updateData(RecordListResult result) {
        // The adapter and its click listener are created on the first result only; later results
        // just replace the adapter's data.
        if (mAdapter == null) {
            mAdapter = new RecordEventListAdapter(this);
            mListView.setAdapter(mAdapter);

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (mAdapter == null) {
                        MvLog.error(this, "mAdapter not set");
                        return;
                    }
                    
                    RecordEvent event = (RecordEvent) mAdapter.getItem(position);
                    // Events with an action launch the activity named by event.action.activity,
                    // passing the title and id under the ActionBarTitle and record keys that
                    // SpecialEventDetailActivity reads.
                    if (event.hasAction()) {
                        mIsNeedUpdate = true;
                        Intent intent = new Intent(event.action.activity);
                        intent.putExtra("ActionBarTitle", event.title); 
                        intent.putExtra("record", event.id);
                        VipUtils.startActivity(RecordEventListActivity.this, intent);
                    } else {
                        MvLog.error(this, "Invalid Event %s at pos %s", event, position);
                    }
                }
            });
        }
        
        // A null result, or one with no userRecorders, leaves the old adapter rows untouched and
        // shows the no-network style empty view.
        if (result == null || !ContainerUtil.hasData(result.userRecorders)) {
            showEmptyView(false);
        } else {
            mAdapter.setData(result.userRecorders);
            showContentView();
        }
        mPtrFrame.refreshComplete();
    }
    
    private void showEmptyView() {
        showEmptyView(false);
    }
    
    private void showEmptyView(boolean loading) {
        UiUtils.showOrHide(mEmptyView, true);
        UiUtils.showOrHide(mListView, false);

        // The loading flag picks either the loading drawable and hint or the no-network pair.
        int drawable = loading ? R.drawable.loading : R.drawable.icon_no_network;
        int hintId = loading ? R.string.loading : R.string.no_network;
        EmptyViewHelper.setEmptyView(mEmptyView, drawable, hintId, loading);

        MvLog.info(this, "show empty view : loading %s", loading);
    }
    
    private void showContentView() {
        UiUtils.showOrHide(mListView, true);
        UiUtils.showOrHide(mEmptyView, false);
    }

    @Override
    public void onNetworkEvent(NetworkEvent event) {
        // On reconnect a non-forced request is made with the cached result, so it may not be sent;
        // on disconnect the no-network view replaces the list.
        if (event == NetworkEvent.Connected) {
            showContentView();
            requestData(false, fetchCacheData());
        } else if (event == NetworkEvent.Disconnected) {
            showEmptyView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the pull-to-refresh handler that was installed in onCreate.
        releasePtrFrameHandler(mPtrFrame);
    }
}
