/*
 * Shows the user's boosts as a list under a header with their total, inside a pull-to-refresh
 * frame. onCreate first shows the buffs cached in VipModel, then asks for USER_BUFF. onResult
 * fills the adapter and switches between the list and the empty view. A row's button ends in
 * onBuffActive, which routes by command: install, uninstall, or open the app or web and expire the
 * buff. That last branch sets a flag so the next onResume forces a reload. Network events show the
 * empty view on disconnect, and on reconnect reload when no buffs are shown.
 */
package com.xiaomi.vip.ui.buff;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.R;
import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.Buff;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.service.NetworkEvent;
import com.xiaomi.vip.ui.BaseActivity;
import com.xiaomi.vip.ui.widget.SwipeListView;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.EmptyViewHelper;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.NetworkUtils;
import com.xiaomi.vip.utils.RequestHelper;
import com.xiaomi.vip.utils.TaskUtils;
import com.xiaomi.vip.utils.UiUtils;
import com.xiaomi.vip.utils.VipPullToRefreshHandler;
import com.xiaomi.vip.utils.VipUtils;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.List;

public class UpgradeBoostActivity extends BaseActivity implements BuffViewHolder.BuffActiveListener {

    private SwipeListView mBuffListView;
    private TextView mBuffValue;
    private TextView mBuffDescription;
    private UpgradeBoostAdapter mAdapter;
    private View mEmptyView;
    private EmptyViewHelper mEmptyViewHelper;
    private PtrClassicFrameLayout mPtrFrame;
    /**
     * Set in onBuffActive after an EXPIRE_BUFF request is sent. requestIfDataChanged reads it and
     * clears it on the next onResume.
     */
    private boolean mIsBuffUpdated;

    @Override
    public void onResult(RequestType request, VipResponse res, Object... requestParams) {
        MvLog.debug(this, "onResult %s %s", request, res.value);
        // Only USER_BUFF results are handled. Other request types, such as EXPIRE_BUFF, fall
        // through untouched.
        if (request == RequestType.USER_BUFF) {
            if (res.isSuccess()) {
                List<Buff> buffList = (List<Buff>)res.value;
                updateBuff(buffList);
                if (ContainerUtil.isEmpty(buffList)) {
                    showEmptyView(false);
                } else {
                    showContentView();
                }
            }
            // Runs on both success and failure so the pull-to-refresh header leaves its refreshing
            // state. On failure the list and empty view are left as they were.
            mPtrFrame.refreshComplete();
        }
    }

    private void updateBuff(List<Buff> buffList) {
        setBuffListData(buffList);
    }

    private void customActionBar() {
        ViewGroup actionBar = (ViewGroup)this.findViewById(R.id.action_bar_container);
        TextView text = (TextView)actionBar.findViewById(R.id.value_unit);
        // The header's unit label is fixed to a percent sign.
        text.setText("%");
        View backBtn = actionBar.findViewById(R.id.action_bar_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpgradeBoostActivity.this.onBackPressed();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upgrade_boost_activity);
        customActionBar();

        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.pull_to_refresh);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setLastUpdateTimeTextColor(getResources().getColor(R.color.white_alpha_50));
        mPtrFrame.setTitleTextColor(getResources().getColor(R.color.white_alpha_80));
        mPtrFrame.setPtrHandler(new VipPullToRefreshHandler(null) {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull always forces the request, skipping the cache check in
                // sendNoArgRequestIfNeed.
                requestData(true, null);
            }
        });

        mBuffListView = (SwipeListView) findViewById(R.id.buff_list);

        mBuffValue = (TextView) findViewById(R.id.immersive_title);
        mBuffDescription = (TextView) findViewById(R.id.immersive_subtitle);

        mEmptyView = findViewById(R.id.empty);
        mEmptyViewHelper = new EmptyViewHelper(mEmptyView, false);

        // Placeholder values until setBuffListData writes the total from VipModel.
        mBuffValue.setText("0");
        mBuffDescription.setText(MiVipAppDelegate.getApp().getString(R.string.speed_boost));

        requestData();
    }

    @Override
    public void onResume() {
        super.onResume();
        requestIfDataChanged();

    }

    /**
     * Nothing is sent while offline. With force set, the request is sent unconditionally.
     * Otherwise buffList goes to sendNoArgRequestIfNeed to decide whether a request is needed.
     */
    private void requestData(boolean force, List<Buff> buffList) {
        if (NetworkUtils.isNetworkConnected(getContext())) {
            MvLog.debug(this, "requestData");
            if (force) {
                RequestHelper.sendNoArgRequestForce(this, RequestType.USER_BUFF);
            } else {
                RequestHelper.sendNoArgRequestIfNeed(this, RequestType.USER_BUFF, buffList);
            }
        }
    }

    private void requestData() {
        // Cached buffs are shown first, before any network reply.
        List<Buff> buffList = VipModel.getUserBuff();
        if (ContainerUtil.hasData(buffList)) {
            updateBuff(buffList);
        }

        // True when no rows are displayed. The loading view is then shown and the request forced.
        // When the cache already filled the list, the request is only sent if RequestHelper deems
        // it needed.
        boolean hasShowLoading = (mAdapter == null || mAdapter.isEmpty());
        if (hasShowLoading) {
            showEmptyView(true);
        }

        requestData(hasShowLoading, buffList);
    }

    private void requestIfDataChanged() {
        // Does nothing unless a buff was used since the last reload. The mPtrFrame check skips the
        // call when the views from onCreate are not set up.
        if (!mIsBuffUpdated || mPtrFrame == null) {
            return;
        }
        mIsBuffUpdated = false;
        requestData(true, null);
    }

    private void setBuffListData(final List<Buff> buffs) {
        // The header total comes from VipModel, not from summing the given list.
        mBuffValue.setText(Integer.toString(VipModel.getTotalBuff()));

        // The adapter is created on first data, so a null mAdapter means no list has been bound
        // yet.
        if (mAdapter == null) {
            mAdapter = new UpgradeBoostAdapter(this);
            mAdapter.setListener(this);
            mBuffListView.setAdapter(mAdapter);
        }
        mAdapter.setData(buffs);
    }

    private boolean isEmptyData(List<Buff> userBuff) {
        // True when the given list is null or empty, or when the adapter exists but holds no rows.
        return ContainerUtil.isEmpty(userBuff) || (mAdapter != null && mAdapter.isEmpty());
    }

    @Override
    public void onNetworkEvent(NetworkEvent event) {
        if (event == NetworkEvent.Disconnected) {
            showEmptyView();
        } else {
            // On any event other than Disconnected with nothing shown, the loading view goes up
            // and the cache-then-network load runs again.
            if (mAdapter == null || isEmptyData(VipModel.getUserBuff())) {
                showEmptyView(true);
                requestData();
            } else {
                showContentView();
            }
        }
    }

    private void showEmptyView(boolean isLoading) {
        UiUtils.showOrHide(mBuffListView, false);
        boolean isNetworkConnected = NetworkUtils.isNetworkConnected(getContext());
        // The reason is LOADING when asked for. Otherwise it is NO_DATA when online and NO_NETWORK
        // when offline.
        mEmptyViewHelper.showEmptyView(isLoading ?
                EmptyViewHelper.EmptyReason.LOADING : isNetworkConnected ? EmptyViewHelper.EmptyReason.NO_DATA : EmptyViewHelper.EmptyReason.NO_NETWORK);
    }

    private void showEmptyView() {
        showEmptyView(false);
    }

    private void showContentView() {
        // Hides the empty view directly rather than through mEmptyViewHelper.
        UiUtils.showOrHide(mEmptyView, false);
        UiUtils.showOrHide(mBuffListView, true);
    }

    @Override
    public void onGradient(int color) {
        if (mPtrFrame != null) {
            mPtrFrame.setBackgroundColor(color);
        }
    }

    @Override
    public void onBuffActive(Buff buff) {
        // Commands are checked in order, so a buff with both install and uninstall takes the
        // install branch.
        if (buff.hasCommand("install")) {
            TaskUtils.tryDownloadApp(this, buff.clientExtension);
        } else if (buff.hasCommand("uninstall")) {
            final String uri = "android.settings.MANAGE_APPLICATIONS_SETTINGS";
            // Opens the system's manage-applications settings screen, launched from the
            // application context.
            VipUtils.startActivity(this.getApplication(), new Intent(uri));
        } else {
            TaskUtils.startAppOrWeb(this, buff.clientExtension);
            // Only this branch expires the buff and flags a forced reload for the next onResume.
            sendRequest(VipRequest.buildRequest(RequestType.EXPIRE_BUFF).setParams(buff.buffId));
            mIsBuffUpdated = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The refresh handler is released after the base teardown.
        releasePtrFrameHandler(mPtrFrame);
    }
}
