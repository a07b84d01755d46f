/*
 * Shows the detail of one record event, identified by the long extra record, under a custom action
 * bar titled from the ActionBarTitle extra. onCreate builds the action bar and asks for
 * RECORDER_DETAIL data. onResult hands a successful EventData to updateData, which puts the
 * totalInfo text into a centered header view and the parsed recorderResults into a
 * RecordEventDetailAdapter. Network events retry the request or show the no-network view, and
 * onGradient recolors the action bar.
 */
package com.xiaomi.vip.ui.recorder;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.EventData;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.service.NetworkEvent;
import com.xiaomi.vip.statistics.StatisHelper;
import com.xiaomi.vip.ui.BaseActivity;
import com.xiaomi.vip.ui.textutils.TaggedTextParser;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.EmptyViewHelper;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.NetworkUtils;
import com.xiaomi.vip.utils.RequestHelper;
import com.xiaomi.vip.utils.ScreenUtils;
import com.xiaomi.vip.utils.UiUtils;

public class SpecialEventDetailActivity extends BaseActivity {
    private ListView mListView;
    private RecordEventDetailAdapter mAdapter;
    private View mEmptyView; 
    private ViewGroup mActionBar;
    private ViewGroup mCustomLayout;
    
    /**
     * Used with an extra spacing of 0 in addCustomView, which gives the TextView its normal line
     * height.
     */
    private static final float LINE_MULTIPLIER_FOR_TAGGED_TEMPLATE = 1;

    @Override
    public void onResult(RequestType requestType, VipResponse response, Object... extras) {
        MvLog.debug(this, "onResult %s %s", requestType, response.value);

        // The content view is shown after any RECORDER_DETAIL reply, including a failed one.
        if (requestType == RequestType.RECORDER_DETAIL) {
            if (response.isSuccess()) {
                EventData result = (EventData) response.value;
                updateData(result);
            }
            showContentView();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.record_special_event_activity);
        
        customActionBar();
        
        mCustomLayout = (ViewGroup) findViewById(R.id.custom_layout);
        mListView = (ListView) findViewById(R.id.event_list);
        mEmptyView = findViewById(R.id.empty);
        // A non-forced request with no cache, sent only if the network is connected.
        requestData(false, null);
    }

    private void customActionBar() {
        mActionBar = (ViewGroup) findViewById(R.id.action_bar);
        TextView titleView = (TextView) mActionBar.findViewById(R.id.action_bar_title);
        // A missing or empty extra falls back to the activity's own title.
        String title = getIntent().getStringExtra("ActionBarTitle"); 
        if (ContainerUtil.hasData(title)) {
            titleView.setText(title);
        } else {
            titleView.setText(getTitle());
        }
        
        View back = mActionBar.findViewById(R.id.action_bar_back);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void requestData(boolean force, EventData cache) {
        if (NetworkUtils.isNetworkConnected(getContext())) {
            if (mAdapter == null || mAdapter.isEmpty()) {
                showEmptyView(true);
            }

            // The id is read from the launching intent on each call, so a retry after reconnect
            // asks for the same record.
            long recorderId = getIntent().getExtras().getLong("record"); 

            // The force flag chooses between an unconditional send and sendRequestIfNeed, which
            // also receives the cache and the same prepared request.
            VipRequest request = VipRequest.buildRequest(RequestType.RECORDER_DETAIL).setParams(recorderId);
            if (force) {
                RequestHelper.sendRequestForce(this, request);
            } else {
                RequestHelper.sendRequestIfNeed(this, RequestType.RECORDER_DETAIL, cache, request);
            }
        }
    }

    private void addCustomView(ViewGroup customLayout, String htmlText) {
        // Old children are removed first, so repeated results replace the header text rather than
        // stacking views.
        customLayout.removeAllViews();
        CharSequence parsedText = TaggedTextParser.parseTaggedText(this, htmlText);
        TextView textView = new TextView(this);
        textView.setText(parsedText);
        textView.setGravity(Gravity.CENTER);
        textView.setLineSpacing(0, LINE_MULTIPLIER_FOR_TAGGED_TEMPLATE);
        // The dimension is in pixels, while setTextSize(float) takes sp, so it is converted first.
        textView.setTextSize(ScreenUtils.pxToSp(this, UiUtils.getDimen(R.dimen.text_size_1)));
        customLayout.addView(textView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    
    private void updateData(EventData result) {
        // An absent or empty totalInfo keeps any header text already shown.
        if (result != null && ContainerUtil.hasData(result.totalInfo)) {
            addCustomView(mCustomLayout, result.totalInfo);
        }
        if (mAdapter == null) {
            mAdapter = new RecordEventDetailAdapter(this);
            mListView.setAdapter(mAdapter);
        }

        // A null result passes null to setData instead of parsed items.
        mAdapter.setData(result == null ? null : StatisHelper.parseItems(result.recorderResults));
    }

    @Override
    public void onNetworkEvent(NetworkEvent event) {
        if (event == NetworkEvent.Connected) {
            showContentView();
            // Reconnecting repeats the initial non-forced request.
            requestData(false, null);
        } else if (event == NetworkEvent.Disconnected) {
            showEmptyView(false);
        }
    }

    private void showEmptyView(boolean loading) {
        UiUtils.showOrHide(mEmptyView, true);
        UiUtils.showOrHide(mListView, false);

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
    public void onGradient(int main) {
        // The null check covers a call that arrives before customActionBar has assigned
        // mActionBar.
        if (mActionBar != null) {
            mActionBar.setBackgroundColor(main);
        }
    }
}
