/*
 * Shows the details of one recorder, chosen by the "record" long extra. A list header holds
 * today/total text, a graph and a description, and the list below holds items parsed from the
 * recorder results. onCreate reads the id, builds the header and forces a RECORDER_DETAIL request;
 * onResult then fills the header and the adapter. A successful statistics-type reply forces
 * another detail request. The action bar's history button opens RecordEventHistoryActivity for the
 * same id.
 */
package com.xiaomi.vip.ui.recorder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.EventData;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.service.NetworkEvent;
import com.xiaomi.vip.statistics.StatisHelper;
import com.xiaomi.vip.statistics.Steps;
import com.xiaomi.vip.statistics.Whetstone;
import com.xiaomi.vip.ui.BaseActivity;
import com.xiaomi.vip.ui.textutils.TaggedTextParser;
import com.xiaomi.vip.ui.widget.GraphView;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.EmptyViewHelper;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.NetworkUtils;
import com.xiaomi.vip.utils.RequestHelper;
import com.xiaomi.vip.utils.UiUtils;
import com.xiaomi.vip.utils.VipUtils;

import miui.app.ActionBar;

public class RecordEventDetailActivity extends BaseActivity {

    private ListView mListView;
    private View mEmptyView;
    private long mRecordId;
    private GraphView mGraphView;
    private View mHeaderView;
    private TextView mLeftTemplate;
    private TextView mRightTemplate;
    private TextView mDescText;
    private RecordEventDetailAdapter mAdapter;

    @Override
    public void onResult(RequestType reqCode, VipResponse response, Object... args) {
        MvLog.debug(this, "onResult %s %s", reqCode, response.value);
        // The content view is shown whether or not the request succeeded, so the loading view also
        // goes away on failure.
        if (reqCode == RequestType.RECORDER_DETAIL) {
            if (response.isSuccess()) {
                EventData data = (EventData) response.value;
                updateData(data);
            }
            showContentView();
        } else if (RequestType.isStatisType(reqCode)) { // after statistics are sent, request the latest data again
            if (response.isSuccess()) {
                requestData(true, null);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id must be read before requestData builds its request; this assumes the intent
        // carries extras.
        initData();
        setContentView(R.layout.event_data_detail_activity);
        mListView = (ListView) findViewById(R.id.event_list);
        mEmptyView = findViewById(R.id.empty);

        initHeader();
        requestData(true, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // These run on every resume; whenever a statistics-type request succeeds, onResult fetches
        // the detail again.
        Whetstone.collectUnlockCount(true);
        Steps.collectStepsCount(true);
    }

    private void initData() {
        mRecordId = getIntent().getExtras().getLong("record");
    }

    @Override
    public void customDefaultActionBar(ActionBar actionBar) {
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.action_bar_record_event);
        View customView = actionBar.getCustomView();
        TextView titleView =  (TextView) customView.findViewById(R.id.action_bar_title);
        // Uses the "ActionBarTitle" extra when it is present and non-empty, and falls back to the
        // activity title otherwise.
        String title = getIntent().getStringExtra("ActionBarTitle");
        if (ContainerUtil.hasData(title)) {
            titleView.setText(title);
        } else {
            titleView.setText(getTitle());
        }
        customView.findViewById(R.id.action_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        customView.findViewById(R.id.btn_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = RecordEventDetailActivity.this;
                Intent intent = new Intent(RecordEventDetailActivity.this, RecordEventHistoryActivity.class);
                // Passes the same id under the "record" key, which RecordEventHistoryActivity
                // reads.
                intent.putExtra("record", mRecordId);
                VipUtils.startActivity(context, intent);
            }
        });
    }

    private void initHeader() {
        // The header is inflated with the list as parent only for its layout params, then added
        // here before updateData first sets the adapter.
        mHeaderView = LayoutInflater.from(this).inflate(R.layout.event_detail_header, mListView, false);
        mListView.addHeaderView(mHeaderView);
        View valueLayoutToday = mHeaderView.findViewById(R.id.today_value_layout);
        View valueLayoutTotal = mHeaderView.findViewById(R.id.total_value_layout);
        // Both value layouts contain a view with the template id, so each lookup is scoped to its
        // own layout.
        mLeftTemplate = (TextView) valueLayoutToday.findViewById(R.id.template);
        mRightTemplate = (TextView) valueLayoutTotal.findViewById(R.id.template);
        mDescText = (TextView) mHeaderView.findViewById(R.id.description);
        mGraphView = (GraphView) mHeaderView.findViewById(R.id.graph_view);
    }

    private void requestData(boolean force, EventData cachedData) {
        // When offline nothing is sent; the no-network view comes from onNetworkEvent instead.
        if (NetworkUtils.isNetworkConnected(getContext())) {
            // The loading view is shown only when nothing is displayed yet, so a refresh keeps the
            // current content visible.
            if (mAdapter == null || mAdapter.isEmpty()) {
                showEmptyView(true);
            }
            VipRequest request = VipRequest.buildRequest(RequestType.RECORDER_DETAIL).setParams(mRecordId);
            // A forced request is always sent; otherwise RequestHelper decides using cachedData,
            // which every caller here passes as null.
            if (force) {
                RequestHelper.sendRequestForce(this, request);
            } else {
                RequestHelper.sendRequestIfNeed(this, RequestType.RECORDER_DETAIL, cachedData, request);
            }
        }
    }

    private void updateData(EventData event) {
        if (event != null) {
            // The today and total texts are each hidden when their content is empty.
            if (ContainerUtil.hasData(event.todayInfo)) {
                mLeftTemplate.setVisibility(View.VISIBLE);
                TaggedTextParser.setTaggedText(mLeftTemplate, event.todayInfo);
            } else {
                mLeftTemplate.setVisibility(View.GONE);
            }
            if (ContainerUtil.hasData(event.totalInfo)) {
                mRightTemplate.setVisibility(View.VISIBLE);
                TaggedTextParser.setTaggedText(mRightTemplate, event.totalInfo);
            } else {
                mRightTemplate.setVisibility(View.GONE);
            }
            mGraphView.setData(event, mDescText, true);
            // The adapter is created and attached when the first non-null data arrives.
            if (mAdapter == null) {
                mAdapter = new RecordEventDetailAdapter(this);
                mListView.setAdapter(mAdapter);
            }
            mAdapter.setData(StatisHelper.parseItems(event.recorderResults));
        }
    }

    @Override
    public void onNetworkEvent(NetworkEvent event) {
        if (event == NetworkEvent.Connected) {
            // On reconnect the list is shown first, then requestData replaces it with the loading
            // view if the adapter is still empty.
            showContentView();
            requestData(false, null);
        } else if (event == NetworkEvent.Disconnected) {
            showEmptyView(false);
        }
    }

    private void showEmptyView(boolean isLoading) {
        UiUtils.showOrHide(mEmptyView, true);
        UiUtils.showOrHide(mListView, false);
        // The icon and the text are chosen together: loading or no network.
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
    public void onGradient(int color) {
        // mHeaderView stays null until initHeader runs in onCreate, so gradient callbacks that
        // arrive earlier are ignored.
        if (mHeaderView != null)
            mHeaderView.setBackgroundColor(color);
    }
}
