/*
 * Shows one tab of a ranking: a pull-to-refresh list of rank entries plus a bottom bar with the
 * user's own rank and its trend. The host must call initialize with the element class and data
 * reader before the view is built, because createTabView only creates the GenericRankModel when
 * both are present. loadTabData then wires this fragment as the model's event and data listener
 * and either renders the cached list or requests fresh data. Model callbacks (onDataRefreshed,
 * onMyRankData, onExtensionData, onFail, onNetworkEventData) update the views. Pull-to-refresh,
 * resume after the my-rank bar was clicked, network reconnects and failure retries all go through
 * updateData.
 */
package com.xiaomi.vip.ui.rank;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.model.rank.GenericRankModel;
import com.xiaomi.vip.protocol.RankInfoElement;
import com.xiaomi.vip.service.NetworkEvent;
import com.xiaomi.vip.ui.UserDetailActivity;
import com.xiaomi.vip.ui.tabs.TabFragment;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.EmptyViewHelper;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.RankUtils;
import com.xiaomi.vip.utils.RunnableHelper;
import com.xiaomi.vip.utils.ToastUtil;
import com.xiaomi.vip.utils.UIConstants;
import com.xiaomi.vip.utils.VipPullToRefreshHandler;
import com.xiaomi.vip.utils.VipUtils;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import miui.cloud.util.NetworkUtils;

/**
 * @param <T> subclass of {@link RankInfoElement}
 */
public class GenericRankFragment<T extends RankInfoElement> extends TabFragment

        implements GenericRankModel.OnEventListener,
   GenericRankModel.OnRankDataListener<T> {

    /**
     * Delay before retrying after a failure while the network is down.
     */
    public static final long TRY_DELAY_LONG = TimeUnit.SECONDS.toMillis(5);
    /**
     * Delay before retrying after a failure while the network is connected.
     */
    public static final long TRY_DELAY_SHORT = TimeUnit.SECONDS.toMillis(1);

    private Class<T> mElementClass;
    private RankListAdapter mAdapter;
    private View mEmptyView;
    private PtrClassicFrameLayout mPtrFrame;
    private ListView mListView;

    private GenericRankModel<T> mRankModel;
    private GenericRankModel.DataReader<T> mReader;
    /**
     * Decremented on every failure and never reset, so starting from 3 at most two automatic
     * retries happen over the fragment's life: 3→2 retries, 2→1 retries, 1→0 stops.
     */
    private int mRemainingRetryTimes = 3;

    private TextView mRankCaption;
    private TextView mRankValue;
    private TextView mRankTrend;

    private int mTrendRightIcon;
    private int mUpwardTrendResId;
    private int mDownwardTrendResId;
    private OnMyRankClickedListener mOnMyRankClickedListener;
    private OnRenderExtensionDataListener mOnRenderExtensionDataListener;

    /**
     * Set when the my-rank bar hands control to its listener, and consumed once in onResume to
     * force a refresh.
     */
    private boolean mIsNeedUpdate;

    /**
     * Called when the bar showing the user's own rank is clicked.
     */
    public interface OnMyRankClickedListener {
        void onMyRankClicked();
    }

    /**
     * Called from {@link GenericRankFragment#onExtensionData(Object)}
     * to let the caller render the extension data
     */
    public interface OnRenderExtensionDataListener {
        void onRenderExtensionData(Object extensionData, RankListAdapter adapter, ListView listView);
    }

    public GenericRankFragment() {
        MvLog.debug(this, "GenericRankFragment constructor");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs in onCreate, which comes before the view is created, so anything the setter
        // configures on this fragment is already in place by createTabView.
        new RankFragmentArgumentSetter(getActivity()).setArgument(this);
    }

    /**
     * User MUST call this method after creating this fragment instance.
     * @param elementClass one subclass of {@link RankInfoElement}
     * @param reader a data source {@link GenericRankModel.DataReader}
     */
    public void initialize(Class<T> elementClass, GenericRankModel.DataReader<T> reader) {
        mElementClass = elementClass;
        mReader = reader;
    }

    /**
     * Sets the resources used for the rank trend; 0 keeps the defaults.
     * @param upwardTrendResId plurals resource for an upward trend
     * @param downwardTrendResId plurals resource for a downward trend
     * @param rightIcon drawable shown right of the trend text
     */
    public void initializeResources(int upwardTrendResId, int downwardTrendResId,
                                    int rightIcon) {
        mUpwardTrendResId = upwardTrendResId;
        mDownwardTrendResId = downwardTrendResId;
        mTrendRightIcon = rightIcon;
    }

    /**
     * set listener of {@link OnMyRankClickedListener#onMyRankClicked()}
     * @param onMyRankClickedListener
     */
    public void setOnMyRankClickedListener(OnMyRankClickedListener onMyRankClickedListener) {
        mOnMyRankClickedListener = onMyRankClickedListener;
    }

    /**
     * set listener of
     * {@link OnRenderExtensionDataListener#onRenderExtensionData(Object, RankListAdapter, ListView)}
     * @param onRenderExtensionDataListener
     */
    public void setOnRenderExtensionDataListener(
            OnRenderExtensionDataListener onRenderExtensionDataListener) {
        mOnRenderExtensionDataListener = onRenderExtensionDataListener;
    }

    @Override
    protected View createTabView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rank_fragment, container, false);
        setupViews(view);
        // The model is built only once and only after initialize has supplied both the reader and
        // the element class; initModel later assumes it exists.
        if (mRankModel == null && mReader != null && mElementClass != null) {
            mRankModel = new GenericRankModel<>(mReader, mElementClass);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared before refreshing so a later resume does not refresh again unless the bar is
        // clicked again.
        if (mIsNeedUpdate) {
            mIsNeedUpdate = false;
            updateData(true);
        }
    }

    @Override
    protected void loadTabData() {
        MvLog.debug(this, "loadTabData %s", mElementClass);
        initModel();
    }

    @Override
    public void onSelected() {
        super.onSelected();
        // Rebinds visible rows when the tab becomes selected again, but only once views exist and
        // the adapter has rows.
        if (isViewCreated() && mAdapter != null && mAdapter.getCount() != 0) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void initModel() {
        // Listeners are attached after the model is initialized and before any update is
        // requested, so the first results reach this fragment.
        mRankModel.initialize();
        mRankModel.setOnEventListener(this);
        mRankModel.setOnRankDataListener(this);

        List<T> curRankList = mRankModel.getCurRankList();
        // Cached rows render immediately without a network request; with no cache the loading
        // state is shown and a fetch starts.
        if (ContainerUtil.hasData(curRankList)) {
            setDataToAdapter(curRankList);
        } else {
            showEmptyView(true);
            mRankModel.updateData();
        }
    }

    private void setupViews(View view) {
        mEmptyView = view.findViewById(R.id.empty);
        mPtrFrame = (PtrClassicFrameLayout) view.findViewById(R.id.rotate_header_list_view_frame);
        // Keys the header's last-update time to this fragment instance.
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mListView = (ListView) view.findViewById(R.id.list);
        mPtrFrame.setPtrHandler(new VipPullToRefreshHandler(mListView) {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                updateData(true);
            }
        });
        mAdapter = new RankListAdapter(getContext());
        mListView.setAdapter(mAdapter);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Written by onScroll and read by onScrollStateChanged: true when the last row is on
            // screen.
            private boolean mIsBottomReached;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // More data is fetched only when the user starts dragging or flinging while
                // already at the bottom, not when scrolling comes to rest.
                if (mIsBottomReached) {
                    switch (scrollState) {
                        case SCROLL_STATE_TOUCH_SCROLL:
                        case SCROLL_STATE_FLING:
                            fetchMore();
                            break;
                        default:
                            break;
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Example: first 15 + visible 5 >= total 20 means the bottom is reached; an empty
                // list (0 + 0 >= 0) also counts as reached.
                mIsBottomReached = firstVisibleItem + visibleItemCount >= totalItemCount;
            }
        });

        View myRankBar = view.findViewById(R.id.bottom_bar);
        myRankBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnMyRankClickedListener != null) {
                    mIsNeedUpdate = true; // refresh when returning to this page
                    mOnMyRankClickedListener.onMyRankClicked();
                }
            }
        });
        mRankCaption = (TextView) myRankBar.findViewById(R.id.my_rank_caption);
        mRankValue = (TextView) myRankBar.findViewById(R.id.my_rank_value);
        mRankTrend = (TextView) myRankBar.findViewById(R.id.my_rank_trend);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // skip the list's header views
                position -= mListView.getHeaderViewsCount();
                // Header views shift positions, so the index is adjusted before asking the
                // adapter; a null item ends the click.
                Object rankElement = mAdapter.getItem(position);
                if (rankElement == null) {
                    return;
                }

                // Only items of the configured element class open the user detail page.
                if (!mElementClass.isInstance(rankElement)) {
                    return;
                }

                VipUtils.startActivity(getActivity(),
                        new Intent(getActivity(), UserDetailActivity.class)
                        .putExtra("RankInfo", ((RankInfoElement) rankElement)));
            }
        });
    }

    @Override
    public void onMyRankData(T myRank) {
        // A null rank or a rank of zero or below counts as not ranked, which hides the value and
        // trend and shows the not-ready caption.
        boolean notRanked = myRank == null || myRank.getCurrentRank() <= 0;
        mRankValue.setVisibility(notRanked ? View.GONE : View.VISIBLE);
        mRankTrend.setVisibility(notRanked ? View.GONE: View.VISIBLE);
        if (notRanked) {
            mRankCaption.setText(R.string.my_rank_not_ready);
        } else {
            mRankCaption.setText(R.string.my_rank);
            mRankValue.setText(String.valueOf(myRank.getCurrentRank()));
            // Positive trend uses the upward plural, negative is negated first (e.g. -3 becomes 3)
            // for the downward plural, and zero shows nothing when there was no previous rank,
            // otherwise the unchanged text.
            int trendValue = RankUtils.getRankTrend(myRank);
            int color;
            if (trendValue > 0) {
                // A resource id of 0 from initializeResources falls back to the default plurals.
                int resId = mUpwardTrendResId == 0 ? R.plurals.rank_up_by : mUpwardTrendResId;
                String text = getResources().getQuantityString(resId, trendValue, trendValue);
                mRankTrend.setText(text);
                color = R.color.up;
            } else if (trendValue < 0) {
                trendValue = -trendValue;
                int resId = mDownwardTrendResId == 0 ? R.plurals.rank_down_by
                            : mDownwardTrendResId;
                String text = getResources().getQuantityString(resId, trendValue, trendValue);
                mRankTrend.setText(text);
                color = R.color.down;
            } else if (myRank.getLastRank() == 0) {
                mRankTrend.setText(null);
                color = R.color.text_color_gray_5;
            } else {
                mRankTrend.setText(getResources().getString(R.string.rank_keeps));
                color = R.color.text_color_gray_5;
            }
            mRankTrend.setTextColor(getResources().getColor(color));
            // The right icon is only added when one was configured; with 0 the drawables are left
            // untouched.
            if (mTrendRightIcon != 0) {
                mRankTrend.setCompoundDrawablesWithIntrinsicBounds(0, 0, mTrendRightIcon, 0);
            }
        }
    }

    @Override
    public void onExtensionData(Object extensionData) {
        // Extension data arriving before the list and adapter exist is only logged; otherwise it
        // is handed to the render listener, if any, together with the adapter and list.
        if (extensionData != null && (mListView == null || mAdapter == null)) {
            MvLog.error(this, "error may happen, to be refined.");
        } else if (extensionData != null && mOnRenderExtensionDataListener != null) {
            mOnRenderExtensionDataListener.onRenderExtensionData(extensionData, mAdapter, mListView);
        }
    }

    private void setDataToAdapter(List<T> newList) {
        if (ContainerUtil.hasData(newList)) {
            showDataView();
            // The adapter takes a List of RankInfoElement, and a List of T is not assignable to
            // it, so the entries are copied into a new list.
            List<RankInfoElement> list = new ArrayList<>();
            for (T e : newList) {
                list.add(e);
            }
            mAdapter.setRankInfoList(list);
            mAdapter.notifyDataSetChanged();
        } else {
            showEmptyView();
        }
    }

    private void updateView() {
        // Chooses between the empty and list views from what the adapter already holds, without
        // reloading.
        if (mAdapter.getCount() == 0) {
            showEmptyView();
        } else {
            showDataView();
        }
    }

    private void showDataView() {
        mListView.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
        MvLog.info(this, "show data view");
    }

    private void showEmptyView() {
        showEmptyView(false);
    }

    private void showEmptyView(boolean isLoading) {
        mListView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);

        // The loading state shows a spinner image and text; otherwise the no-network image and
        // text are used.
        int drawableId = isLoading ? R.drawable.loading : R.drawable.icon_no_network;
        int textId = isLoading ? R.string.loading : R.string.no_network;
        EmptyViewHelper.setEmptyView(mEmptyView, drawableId, textId, isLoading);

        MvLog.info(this, "show empty view : loading %s", isLoading);
    }

    private void fetchMore() {
        mRankModel.fetchMore();
    }

    @Override
    public void onNetworkEventData(NetworkEvent obj) {
        MvLog.debug(this, "onNetworkEventData %s", obj);
        // A reconnect forces a refresh; a disconnect only re-evaluates whether the list or the
        // empty view should show.
        if (obj == NetworkEvent.Connected) {
            updateData(true);
        } else if (obj == NetworkEvent.Disconnected) {
            updateView();
        }
    }

    private void updateData(boolean isForce) {
        Context application = getContext();
        // Nothing happens while detached from a context or before the refresh frame exists.
        if (application == null || mPtrFrame == null) {
            return;
        }

        // Offline, the pull-to-refresh header is closed and the no-network view shown instead of
        // requesting.
        if (!NetworkUtils.isNetworkConnected(application)) {
            mPtrFrame.refreshComplete();
            showEmptyView();
        } else if (isForce || needSendRequest()) {
            mRankModel.updateData();
        } else {
            mPtrFrame.refreshComplete();
        }
    }

    private boolean needSendRequest() {
        // True when the time since the first range's cache timestamp has reached
        // PULL_TO_REFRESH_INTERVAL.
        return System.currentTimeMillis() -
                mRankModel.getCacheTimeStamp(mRankModel.getFirstRangeId())
                >= UIConstants.PULL_TO_REFRESH_INTERVAL;
    }

    @Override
    public void onDataRefreshed(List<T> list) {
        // Results that arrive after destruction are ignored so no views are touched.
        if (!isDestroyed()) {
            MvLog.debug(this, "onDataRefreshed %s", mElementClass);
            setDataToAdapter(list);
            mPtrFrame.refreshComplete();
        }
    }

    @Override
    public void onFail(int errorCode) {
        MvLog.warn(this, "failed to load or update data %s", errorCode);
        if (!isDestroyed()) {
            boolean isNetworkConnected =
                    NetworkUtils.isNetworkConnected(getApplicationContext());
            // The no-network toast appears only for error code -2 while offline and while this
            // fragment is shown.
            if (isShown() && errorCode == -2 && !isNetworkConnected) {
                ToastUtil.show(R.string.no_network);
            }
            mPtrFrame.refreshComplete();

            // Existing rows are kept on failure; the empty view replaces only an empty list.
            if (mAdapter == null || mAdapter.getCount() == 0) {
                showEmptyView();
            }

            mRemainingRetryTimes--;
            if (mRemainingRetryTimes > 0) {
                RunnableHelper.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        updateData(true);
                    }
                }, isNetworkConnected ? TRY_DELAY_SHORT : TRY_DELAY_LONG);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mRankModel != null) {
            // The model is released only if it was ever created.
            mRankModel.destroy();
        }
        releasePtrFrameHandler(mPtrFrame);
    }
}
