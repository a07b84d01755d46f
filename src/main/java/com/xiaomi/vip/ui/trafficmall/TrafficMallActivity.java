/*
 * Shows a pull-to-refresh list of traffic-piece items and lets the user exchange a tapped item for
 * experience. onCreate builds the views, then initData fills the adapter from the suite cached in
 * VipModel and starts an automatic refresh. Every refresh goes through updateData, which sends a
 * TRAFFIC_MALL_DETAILS request only while the network is connected. onResult handles both that
 * request and the conversion request issued through mExchanger, and each loaded suite is shared by
 * the adapter and mExchanger so an exchange acts on the list on screen.
 */
package com.xiaomi.vip.ui.trafficmall;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.AwardTaskInfo;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.TrafficPiecesElemInfo;
import com.xiaomi.vip.protocol.TrafficPiecesExtInfo;
import com.xiaomi.vip.protocol.TrafficPiecesSuite;
import com.xiaomi.vip.service.NetworkEvent;
import com.xiaomi.vip.ui.BaseActivity;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.EmptyViewHelper;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.NetworkUtils;
import com.xiaomi.vip.utils.TrafficPiecesUtils;
import com.xiaomi.vip.utils.VipPullToRefreshHandler;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;

public class TrafficMallActivity extends BaseActivity {
    private TrafficMallViewAdapter mAdapter;
    private View mEmptyView;
    private PtrClassicFrameLayout mPtrFrame;
    private ListView mListView;

    /**
     * Receives each freshly loaded suite in showResultData and carries out the exchange for a
     * tapped item; its outcome arrives back in onResult as CONVERT_TRAFFIC_INTO_EXPERIENCE.
     */
    private TrafficToExperienceExchanger mExchanger =
            new TrafficToExperienceExchanger();

    @Override
    public void onResult(RequestType type, VipResponse res, Object... requestParams) {
        MvLog.debug(this, "onResult %s", type);
        if (type == RequestType.TRAFFIC_MALL_DETAILS) {
            // The refresh header still has to be ended with refreshComplete here, or the
            // pull-to-refresh spinner keeps running; passing false selects the no-network icon and
            // text, and the list is hidden even if cached items were showing.
            if (!res.isSuccess()) {
                MvLog.warn(this, "failed to load traffic mall details");
                mPtrFrame.refreshComplete();
                showEmptyView(false);
            } else {
                MvLog.debug(this, "suc to load traffic mall details");
                showResultData(res);
            }

        } else if (type == RequestType.CONVERT_TRAFFIC_INTO_EXPERIENCE) {
            if (res.isSuccess()) {
                MvLog.info(this, "refresh latest pieces info after converting, and set activity result to refresh task list later.");
                setResult(7); // 刷新任务列表

                // Reloads the details so piece counts reflect the exchange; the dialog below is
                // shown whether or not this reload can start.
                updateData();

                AwardTaskInfo awardTaskInfo = (AwardTaskInfo) res.value;
                // The detailed success dialog needs an AwardTaskInfo carrying pExt; without one, a
                // generic success message is shown instead.
                if (awardTaskInfo != null && awardTaskInfo.pExt != null) {
                    TrafficPiecesUtils.showExchangeSuccessDialog(this,
                            getString(R.string.exchange_toast),
                            awardTaskInfo.pExt);
                } else {
                    TrafficPiecesUtils.showToastDialog(this,
                            getString(R.string.exchange_toast),
                            getString(R.string.exchange_success),
                            null);
                }
            } else {
                MvLog.error(this, "Failed to exchange traffic to experience");
                // The server's errMsg becomes the dialog body, with a confirm button to close it.
                TrafficPiecesUtils.showToastDialog(this,
                        getString(R.string.exchange_toast),
                        res.errMsg,
                        getString(R.string.button_confirm));
            }
        }
    }

    /**
     * res.value is cast to TrafficPiecesSuite with no null check, and that same suite is handed to
     * both mExchanger and the adapter.
     */
    private void showResultData(VipResponse res) {
        showDataView();
        TrafficPiecesSuite suite = (TrafficPiecesSuite) res.value;
        mExchanger.setTrafficPisces(suite);
        mAdapter.setItemsData(suite, true);
        mPtrFrame.refreshComplete();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_list_activity1);
        setupViews();
        initData();
    }

    private void setupViews() {
        mEmptyView = findViewById(R.id.empty);

        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.rotate_header_list_view_frame);
        mPtrFrame.setLastUpdateTimeRelateObject(this);

        mListView = (ListView) findViewById(R.id.list);

        // Both a pull gesture and the autoRefresh call in initData arrive in onRefreshBegin, which
        // routes into updateData.
        mPtrFrame.setPtrHandler(new VipPullToRefreshHandler(mListView) {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                MvLog.debug(this, "begin refresh frame layout");
                TrafficMallActivity.this.updateData();
            }
        });

    }

    /**
     * Has to run after setupViews, because it uses mListView and mPtrFrame.
     */
    private void initData() {
        mAdapter = new TrafficMallViewAdapter(getContext());
        mAdapter.setOnTrafficMallItemClickListener(new TrafficMallViewAdapter.OnTrafficMallItemClickListener() {
            @Override
            public void onClick(View itemView, TrafficPiecesSuite trafficPiecesSuite,
                                TrafficPiecesElemInfo trafficPiecesElemInfo) {
                // 如果要兑换的物品被上锁，则不能兑换
                if (TrafficPiecesUtils.isLocked(trafficPiecesElemInfo) ||
                        TrafficPiecesUtils.isNotEnoughPiscesForExchange(trafficPiecesElemInfo)) {
                    TrafficPiecesUtils.showDisabledExchangeToast(TrafficMallActivity.this, trafficPiecesSuite, trafficPiecesElemInfo);
                } else {
                    mExchanger.exchange(TrafficMallActivity.this, trafficPiecesElemInfo);
                }

            }

            @Override
            public void onHelp() {
                showHelpDialog();
            }
        });
        mListView.setAdapter(mAdapter);

        // The cached suite lets items appear before the request returns; with nothing cached the
        // adapter stays empty and the loading empty view is shown instead.
        TrafficPiecesSuite trafficPisces = VipModel.getTrafficPisces();
        if (trafficPisces != null) {
            mAdapter.setItemsData(trafficPisces, true);
        }

        if (mAdapter.getCount() == 0) {
            showEmptyView(true);
        }

        // to load
        mPtrFrame.autoRefresh();

        // The title comes only from the cached suite; a suite loaded later does not change it
        // here.
        if (trafficPisces != null && ContainerUtil.hasData(trafficPisces.innerTitle)) {
            super.setActionBarTitle(trafficPisces.innerTitle);
        }
    }

    /**
     * true shows the loading icon and text, false the no-network ones; either way the list is
     * hidden.
     */
    private void showEmptyView(boolean loading) {
        mListView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);

        int iconId = loading ? R.drawable.loading : R.drawable.icon_no_network;
        int text = loading ? R.string.loading : R.string.no_network;

        EmptyViewHelper.setEmptyView(mEmptyView, iconId, text, loading);
    }

    private void showDataView() {
        mListView.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
    }

    /**
     * Reads the suite cached in VipModel, not the adapter's data.
     */
    private void showHelpDialog() {
        TrafficPiecesSuite trafficPisces = VipModel.getTrafficPisces();

        // 帮助对话框优先采用客户端定制的内容
        if (trafficPisces != null && trafficPisces.clientExtension != null) {
            TrafficPiecesExtInfo extInfo = trafficPisces.clientExtension;

            // helpBody is preferred and helpInfo is the fallback, but the title and button text
            // always come from clientExtension, so no dialog appears without it.
            String helpText = ContainerUtil.hasData(extInfo.helpBody) ? extInfo.helpBody : trafficPisces.helpInfo;

            if (ContainerUtil.isEmpty(helpText)) {
                MvLog.warn(this, "No help message");
            } else {
                HelpInfoDialog helpInfoDialog =
                        new HelpInfoDialog();
                helpInfoDialog.show(this,
                        extInfo.helpTitle,
                        helpText,
                        extInfo.helpOK);
            }
        } else {
            MvLog.warn(this, "No client extension");
        }
    }

    @Override
    public void onNetworkEvent(NetworkEvent event) {
        // Reconnecting reloads the data; disconnecting only swaps the empty view's icon and text
        // to no-network and leaves the visibility of the list and the empty view unchanged.
        if (event == NetworkEvent.Connected) {
            updateData();
        } else if (event == NetworkEvent.Disconnected) {
            EmptyViewHelper.setEmptyView(mEmptyView, R.drawable.icon_no_network, R.string.no_network);
        }
    }

    private void updateData() {
        // With no network no request is sent, and refreshComplete stops the spinner started by the
        // pull or by autoRefresh.
        if (!NetworkUtils.isNetworkConnected(this)) {
            MvLog.warn(this, "cannot load traffic mall details data for network not connected");
            mPtrFrame.refreshComplete();
        } else {
            MvLog.debug(this, "send request");
            sendRequest(VipRequest.buildRequest(RequestType.TRAFFIC_MALL_DETAILS));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the pull-to-refresh handler attached in setupViews once the base class has been
        // destroyed.
        releasePtrFrameHandler(mPtrFrame);
    }
}
