/*
 * Shows the user's weekly rank history as a headline with the latest week's rank above a list of
 * past weeks. In onCreate it sends a network request and, separately, applies cached history from
 * VipModel only while the list is still empty. If the account id or level is not yet known
 * locally, it first requests USER_INFO, and onResult then chains the WEEKLY_RANK_HISTORY request.
 * mLevel is shared across these replies and passed to the adapter. mDataInitialized stops the
 * user-info reply from sending a second history request. Network events either request again or
 * switch to the empty view.
 */
package com.xiaomi.vip.ui.rank;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.UserInfo;
import com.xiaomi.vip.protocol.WeeklyRankHistory;
import com.xiaomi.vip.protocol.WeeklyScoreRank;
import com.xiaomi.vip.service.NetworkEvent;
import com.xiaomi.vip.ui.BaseActivity;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.EmptyViewHelper;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.RankUtils;
import com.xiaomi.vip.utils.VipUtils;

import miui.app.ActionBar;
import miui.cloud.util.NetworkUtils;

public class WeeklyRankActivity extends BaseActivity {

    private TextView mBackTitleText;
    private ListView mWeeklyRankListView;
    private RankHistoryListAdapter mAdapter;
    private TextView mLatestRankValue;
    private TextView mLatestTimeValue;
    private TextView mRankUnitValue;
    private View mEmptyView;
    /**
     * User level passed to the adapter; 0 means it is not loaded, and in that case the adapter's
     * level is left unchanged.
     */
    private int mLevel;
    /**
     * Set only when requestData sends the history request directly, so that a later USER_INFO
     * reply does not request history again.
     */
    private boolean mDataInitialized;

    @Override
    public void onResult(RequestType code, VipResponse response, Object... args) {
        MvLog.debug(this, "onResult %s %s", code, response.value);
        // A USER_INFO reply stores the level and, unless history was already requested, asks for
        // history using the returned user id.
        if (code == RequestType.USER_INFO) {
            if (response.isSuccess() && response.value instanceof UserInfo) {
                UserInfo userInfo = (UserInfo) response.value;
                mLevel = userInfo.level;
                if (!mDataInitialized) {
                    queryWeeklyRankListHistory(userInfo.userId);
                }
            }
        } else if (code == RequestType.WEEKLY_RANK_HISTORY) {
            // Keeps the larger of the stored and locally known levels, so a level fetched with
            // user info is not lowered; for example, mLevel 3 from user info with getUserLevel
            // returning 0 stays 3.
            int level = getUserLevel();
            if (level > mLevel) {
                mLevel = level;
            }
            if (response.isSuccess()) {
                // The value is cast without checking its type; a null value reaches updateData,
                // which shows the empty view.
                updateData((WeeklyRankHistory) response.value);
            }
        }
    }

    @Override
    public void customDefaultActionBar(ActionBar actionBar) {
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.action_bar_immersive);
        actionBar.getCustomView().findViewById(R.id.action_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weekly_rank_actvity);
        mWeeklyRankListView = (ListView) findViewById(R.id.rank_history_list);
        mBackTitleText = (TextView) findViewById(R.id.action_bar_title);
        mBackTitleText.setText(R.string.my_weekly_rank_history);
        mLatestRankValue = (TextView) findViewById(R.id.immersive_title);
        mLatestTimeValue = (TextView) findViewById(R.id.immersive_subtitle);
        mRankUnitValue = (TextView) findViewById(R.id.value_unit);
        mEmptyView = findViewById(R.id.empty);

        requestData();

        VipModel.loadWeeklyRankHistory(new VipModel.ModelDataLoader<WeeklyRankHistory>() {
            @Override
            public void onLoaded(WeeklyRankHistory data) {
                // Cached data is applied only if the activity is still alive and the adapter has
                // no rows, so a late cache load never overwrites data that came from the network.
                if (!isActivityDestroyed() && (mAdapter == null || mAdapter.getCount() == 0)) {
                    updateData(data);
                }
            }
        }, true);
    }

    private void updateData(WeeklyRankHistory data) {
        // Content is shown only when the history yields a non-empty week list; otherwise the empty
        // view's text depends on whether the device is connected.
        if (data != null && ContainerUtil.hasData(RankUtils.getWeekRankHistory(data, false))) {
            setHistoryListData(data);
            setLatestWeekInfo(data);
        } else {
            showEmptyView(NetworkUtils.isNetworkConnected(this));
        }
    }

    private void requestData() {
        long uid = getAccountId();
        mLevel = getUserLevel();
        // If either the id or the level is 0, user info is fetched first and the history request
        // follows from onResult.
        if (uid == 0 || mLevel == 0) {
            sendRequest(VipRequest.buildRequest(RequestType.USER_INFO));
		} else {
            mDataInitialized = true;
            sendRequest(VipRequest.buildRequest(RequestType.WEEKLY_RANK_HISTORY)
                    .setParams(uid));
        }
    }

    private void setLatestWeekInfo(WeeklyRankHistory weeklyRankHistory) {
        // The action bar title is cleared once data is shown, because the rank headline takes its
        // place.
        mBackTitleText.setText("");
        mRankUnitValue.setText(R.string.rank_suffix);
        WeeklyScoreRank currentWeekData = RankUtils.getCurrentWeekRank(weeklyRankHistory);
        if (currentWeekData != null) {
            // The subtitle is set only when a current-week entry exists, but the rank text below
            // is set in every case.
            mLatestTimeValue.setText(weeklyRankHistory.titleDesc);
        }
        mLatestRankValue.setText(RankUtils.getCurrentWeekRankRepresentation(weeklyRankHistory));
    }

    private void setHistoryListData(WeeklyRankHistory weeklyRankHistory) {
        if (mLevel == 0) {
            // This only logs; the list is still filled, using whatever level the adapter already
            // holds.
            MvLog.error(this, "level not loaded before setting history data, rank color will err");
        }
        // The first data creates the adapter, fills it, then attaches it to the list; later data
        // refills the same adapter and notifies the list.
        if (mAdapter == null) {
            mAdapter = new RankHistoryListAdapter(getContext());
            setRankListAndLevelDataToAdapter(mLevel, weeklyRankHistory);
            mWeeklyRankListView.setAdapter(mAdapter);
        } else {
            setRankListAndLevelDataToAdapter(mLevel, weeklyRankHistory);
            mAdapter.notifyDataSetChanged();
        }
    }

    private int getUserLevel() {
        return VipUtils.getUserLevel();
    }

    private long getAccountId() {
        return VipUtils.getUserId();
    }

    private void setRankListAndLevelDataToAdapter(int finalLevel, WeeklyRankHistory weeklyRankHistory) {
        if (finalLevel != 0) { // if level not correctly loaded, just not update
            mAdapter.setUserLevel(finalLevel);
        }
        mAdapter.setRankList(weeklyRankHistory);
        // This check runs after setRankList, so getCount reflects the new data.
        if (isEmptyData(weeklyRankHistory)) {
            showEmptyView(NetworkUtils.isNetworkConnected(this));
        } else {
            showContentView();
        }
    }

    private boolean isEmptyData(WeeklyRankHistory weeklyRankHistory) {
        // Because && binds tighter than ||, the data counts as empty when it is null, or when the
        // adapter exists with no rows and there is no current-week rank.
        return weeklyRankHistory == null ||
                mAdapter != null && mAdapter.getCount() == 0 && RankUtils.getCurrentWeekRank(weeklyRankHistory) == null;
    }

    private void queryWeeklyRankListHistory(long userId) {
        MvLog.info(this, "query rank details of %s", userId);
        sendRequest(VipRequest.buildRequest(RequestType.WEEKLY_RANK_HISTORY)
                .setParams(userId));
    }

    @Override
    public void onNetworkEvent(NetworkEvent event) {
        if (event == NetworkEvent.Connected) {
            // On reconnect, data is requested again only if nothing is shown yet, judged against
            // the history cached in VipModel.
            if (mAdapter == null || isEmptyData(VipModel.getWeeklyRankHistory())) {
                requestData();
            }
        } else if (event == NetworkEvent.Disconnected) {
            if (isEmptyData(VipModel.getWeeklyRankHistory())) {
                showEmptyView(false);
            }
        }
    }

    private void showEmptyView(boolean hasNetwork) {
        mEmptyView.setVisibility(View.VISIBLE);
        // Connected shows the "rank not ready" text and offline shows "no network"; the icon
        // argument is 0.
        int text = hasNetwork ? R.string.my_rank_not_ready : R.string.no_network;
        EmptyViewHelper.setEmptyView(mEmptyView, 0, text);
    }

    private void showContentView() {
        mEmptyView.setVisibility(View.GONE);
        // The list stays hidden when the adapter is missing or empty, even though the empty view
        // is hidden too.
        mWeeklyRankListView.setVisibility(mAdapter == null || mAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
    }
}
