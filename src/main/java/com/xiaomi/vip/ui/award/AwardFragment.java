/*
 * Lists the awards the user has received, with pull-to-refresh, a placeholder for loading, empty
 * and offline states, and a multi-select mode for deleting. loadTabData finds the views, sends a
 * forced USER_AWARD request, installs the adapter and shows awards cached in VipModel. Replies to
 * USER_AWARD, DELETE_AWARD and USE_AWARD all arrive in onData, which replaces the list and marks
 * it as viewed. Selection mode is recorded only as the ListView's choice mode: the adapter
 * callback enters it, mCheckState holds the chosen positions, a custom title bar shows the count,
 * and confirmed deletes go out as DELETE_AWARD. The action bar and paging belong to the host and
 * are reached through OnSelectModeListener, so without a listener there is no title bar.
 */
package com.xiaomi.vip.ui.award;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ListView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.AwardInfo;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.service.NetworkEvent;
import com.xiaomi.vip.utils.AwardUtils;
import com.xiaomi.vip.utils.ChoiceModeTitleBarHelper;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.EmptyViewHelper;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.SelectedStateHelper;
import com.xiaomi.vip.utils.ToastUtil;
import com.xiaomi.vip.utils.UIConstants;
import com.xiaomi.vip.utils.VipPullToRefreshHandler;
import com.xiaomi.vip.utils.VipUtils;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;

import miui.app.ActionBar;
import miui.cloud.util.NetworkUtils;

public class AwardFragment extends AwardFragmentBase {
    private ListView mListView;
    private AwardListAdapter mAdapter;
    private View mDelete;
    private View mEmptyView;
    private PtrClassicFrameLayout mPtrFrame;
    /**
     * Set when a USER_AWARD request is sent and cleared by any of the three handled replies. It
     * decides whether an empty list shows "loading" or "no award".
     */
    private boolean mIsLoading;
    private ChoiceModeTitleBarHelper mTitleBarHelper;
    /**
     * Keyed by the positions the adapter callback reports; onDeleteAwards reads the same positions
     * from 0 up to the adapter count.
     */
    private SelectedState mCheckState = new ListViewCheckState();
    private OnSelectModeListener mOnSelectModeListener;

    @Override
    public void onData(RequestType reqType, VipResponse result, Object ... params) {
        // Replies that arrive while the tab is hidden or destroyed are dropped entirely, including
        // the refreshComplete call.
        if (isShown() && !isDestroyed()) {
            if (reqType == RequestType.USER_AWARD
                    || reqType == RequestType.DELETE_AWARD
                    || reqType == RequestType.USE_AWARD) {
                mIsLoading = false;
                List<AwardInfo> list = null;
                // A value that is not a List leaves list null, which setAwards shows as the empty
                // placeholder.
                if (result.value instanceof List) {
                    //noinspection unchecked
                    list = (List<AwardInfo>) result.value;
                }

                // On failure the loading flag is already cleared, but the list is left as it was.
                // The pull-to-refresh header is still completed, and a showing empty view is
                // redrawn so that it no longer shows loading.
                if (!result.isSuccess()) {
                    MvLog.warn(this, "failed request : %s", reqType);
                    ToastUtil.show(result.errMsg);
                    if (mEmptyView.getVisibility() == View.VISIBLE) {
                        setAwards(null);
                    }
                    mPtrFrame.refreshComplete();
                    return;
                }

                setAwards(list);
                setAsViewed(list);

                // The reply has already replaced the list, so a successful delete only has to
                // leave selection mode.
                if (reqType == RequestType.DELETE_AWARD) {
                    restoreNormalModeUI();
                }
            }

            // Also reached for request types this fragment does not handle, so the refresh header
            // is closed for any reply while shown.
            mPtrFrame.refreshComplete();
        }
    }

    public void setOnSelectModeListener(OnSelectModeListener onSelectModeListener) {
        mOnSelectModeListener = onSelectModeListener;
    }

    @Override
    protected View createTabView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.common_list_activity, container, false);
    }

    @Override
    protected void loadTabData() {
        // setupViews must run first because updateData and the cached load use mPtrFrame and
        // mListView. initData must create mAdapter before the cached onLoaded calls setAwards.
        setupViews();
        updateData(true);
        initData();
        VipModel.loadAwards(new VipModel.ModelDataLoader<List<AwardInfo>>() {
            @Override
            public void onLoaded(List<AwardInfo> data) {
                setAwards(data);
                setAsViewed(data);
            }
        });
    }

    private void setupViews() {
        mEmptyView = findViewById(R.id.empty);
        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.rotate_header_list_view_frame);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mListView = (ListView) findViewById(R.id.list);
        // Pulling the list always forces a network request, whatever the refresh interval.
        mPtrFrame.setPtrHandler(new VipPullToRefreshHandler(mListView) {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                updateData(true);
            }
        });
    }

    private void initData() {
        // A header count of 0 means the list is not set up yet; the check stops a second header
        // and adapter from being added when loadTabData runs again.
        if (mListView == null
                || mListView.getHeaderViewsCount() == 0) {
            mAdapter = new AwardListAdapter(getContext());
            // An empty header view whose minimum height is large_margin only adds spacing above
            // the first award.
            View header = new View(getActivity());
            header.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.large_margin));
            mListView.addHeaderView(header);
            mListView.setAdapter(mAdapter);
            // With CHOICE_MODE_NONE, isInChoiceMode reports false until enterChoiceMode runs.
            mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            setupAdapterCallback();
        }

    }

    private void setupAdapterCallback() {
        mAdapter.setOnEditModeCallback(new AwardListAdapter.OnChoiceModeCallback() {
            @Override
            public boolean isChoiceMode() {
                return isInChoiceMode();
            }

            @Override
            public void onChecked(AwardListAdapter adapter, int position, boolean checked) {
                // Each toggle updates the stored selection, then the title count, then redraws the
                // rows so their checked state matches.
                mCheckState.setSelected(position, checked);
                updateCheckedNumUI();

                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onEnterChoiceMode() {
                enterChoiceMode();
                showChoiceModeUI(true);
            }

            @Override
            public boolean isChecked(int position) {
                return mCheckState.isSelected(position);
            }
        });
    }

    private void enterChoiceMode() {
        // This mode change is the only record of being in selection mode that isInChoiceMode and
        // the host's back handling read.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Starting from a clear selection sized to the current item count means earlier choices
        // never carry over.
        mCheckState.setAllSelected(false, mAdapter.getCount());
        mAdapter.notifyDataSetChanged();
        // A ViewStub can inflate only once, so the delete bar is inflated on first entry and kept
        // in mDelete for later entries.
        if (mDelete == null) {
            ViewStub stub = (ViewStub) findViewById(R.id.bottom_bar);
            mDelete = stub.inflate().findViewById(R.id.bottom_bar_id);
            mDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDeleteAwards();
                }
            });
        }
        mDelete.setVisibility(View.VISIBLE);
        if (mOnSelectModeListener != null) {
            // Paging is turned off so the host cannot change tabs while items are selected;
            // restoreNormalModeUI turns it back on.
            mOnSelectModeListener.enablePaging(false);
        }
    }

    private void onDeleteAwards() {
        // With nothing selected, the delete button does nothing and no dialog appears.
        final int checkedItemCount = mCheckState.getSelectedCount();
        if (checkedItemCount == 0) {
            return;
        }
        final ArrayList<AwardInfo> deleting = new ArrayList<>();
        int count = mAdapter.getCount();
        // Selected positions whose item is not an AwardInfo are skipped, so the list can be
        // shorter than checkedItemCount.
        for (int i = 0; i < count; i++) {
            if (mCheckState.isSelected(i)) {
                Object object = mAdapter.getItem(i);
                if (object instanceof AwardInfo) {
                    deleting.add((AwardInfo) object);
                }
            }
        }

        showDeleteDialog(deleting);
    }

    private void showDeleteDialog(final ArrayList<AwardInfo> deleting) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setCancelable(true)
                .setTitle(R.string.delete)
                .setMessage(R.string.award_delete_confirmation)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the confirm button sends the request; its reply goes to onData,
                        // which updates the list and leaves selection mode.
                        sendRequest(VipRequest.buildRequest(RequestType.DELETE_AWARD).setParams(AwardUtils.composeDeleteArg(deleting)).setRef(this));
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                })
                .create();
        dialog.show();
    }

    private void updateCheckedNumUI() {
        // Reinstalls the choice-mode title bar without animation, creating the helper if it does
        // not exist yet.
        showChoiceModeUI(false);
        if (mTitleBarHelper != null) {
            int checkedItemCount = mCheckState.getSelectedCount();
            mTitleBarHelper.setTitle(getResources().getQuantityString(R.plurals.select_x_items,
                    checkedItemCount, checkedItemCount));

            // "Select all" is offered while not every item is selected. For example, 2 of 5
            // selected gives true and 5 of 5 gives false.
            mTitleBarHelper.setSelectAllOrUnSelectAll(checkedItemCount < mAdapter.getCount());
        }
    }

    private void showChoiceModeUI(final boolean animate) {
        final ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            MvLog.error(this, "No action bar");
            return;
        }

        // The custom layout is inflated and wired only once; later calls put the same root view
        // back on the action bar.
        if (mTitleBarHelper == null) {
            actionBar.setCustomView(R.layout.common_choice_mode_title_bar);
            mTitleBarHelper = new ChoiceModeTitleBarHelper(actionBar.getCustomView());
            mTitleBarHelper.setOnTitleBarClickListener(new ChoiceModeTitleBarHelper.OnTitleBarClickListener() {
                @Override
                public void onCancel() {
                    Activity activity = getActivity();
                    if (activity != null) {
                        // Cancel goes through the activity's back handling, which in AwardActivity
                        // calls restoreNormalModeUI while selection mode is active.
                        activity.onBackPressed();
                    }
                }

                @Override
                public void onSelectOrUnSelectAll(boolean selection) {
                    mCheckState.setAllSelected(selection, mAdapter.getCount());
                    updateCheckedNumUI();
                    mAdapter.notifyDataSetChanged();
                }
            });
        } else {
            actionBar.setCustomView(mTitleBarHelper.getRootView());
        }

        if (animate) {
            View view = actionBar.getCustomView();
            MvLog.debug(this, "start choice mode animation %s", actionBar.getHeight());
            // Moves the bar from one action-bar height above its place down to 0, so it drops in
            // from the top.
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", -actionBar.getHeight(), 0);
            animator.start();
        }
    }

    public void restoreNormalModeUI() {
        // The delete bar is hidden even when there is no action bar or adapter, which otherwise
        // leave the selection and choice mode unchanged.
        if (mDelete != null) {
            mDelete.setVisibility(View.GONE);
        }
        final ActionBar actionBar = getActionBar();
        if (actionBar == null || mAdapter == null) {
            return;
        }
        mCheckState.setAllSelected(false, mAdapter.getCount());
        if (mListView != null) {
            mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        }
        mAdapter.notifyDataSetChanged();
        View customView = actionBar.getCustomView();
        // When a custom view is present it slides up by its own height, and the default bar is
        // restored only when that slide ends.
        if (customView != null) { // Have an animation
            MvLog.debug(this, "start restore animation");
            ObjectAnimator animator = ObjectAnimator
                    .ofFloat(customView, "translationY", 0, -customView.getHeight());
            animator.start();
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (mOnSelectModeListener != null) {
                        mOnSelectModeListener.restoreCustomDefaultActionBar();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        } else { // No animation
            if (mOnSelectModeListener != null) {
                mOnSelectModeListener.restoreCustomDefaultActionBar();
            }
        }
        // Paging comes back at once rather than after the slide finishes.
        if (mOnSelectModeListener != null) {
            mOnSelectModeListener.enablePaging(true);
        }
    }

    private ActionBar getActionBar() {
        return mOnSelectModeListener == null ? null : mOnSelectModeListener.getActionBar();
    }

    public boolean isInChoiceMode() {
        return mListView != null && mListView.getChoiceMode() != ListView.CHOICE_MODE_NONE;
    }

    @Override
    public void onNetworkEventData(NetworkEvent networkEvent) {
        // Reconnecting forces a reload; disconnecting only redraws the placeholder, which then
        // shows the no-network state, if it is already showing.
        if (networkEvent == NetworkEvent.Connected) {
            updateData(true);
        } else if (networkEvent == NetworkEvent.Disconnected) {
            if (mEmptyView.getVisibility() == View.VISIBLE) {
                setAwards(null);
            }
        }
    }

    private void updateData(boolean forceRequest) {
        // Cached awards are used only when the request is not forced and VipUtils reports that
        // USER_AWARD needs no update within the pull-to-refresh interval; otherwise a new request
        // is sent.
        if (!forceRequest && !VipUtils.isNeedUpdateIn(RequestType.USER_AWARD, UIConstants.PULL_TO_REFRESH_INTERVAL)) {
            setAwards(VipModel.getAwards());
            mPtrFrame.refreshComplete();
        } else {
            mIsLoading = true;
            sendRequest(VipRequest.buildRequest(RequestType.USER_AWARD).setRef(this));
        }
    }

    private void setAwards(List<AwardInfo> awards) {
        setAwards(awards, true);
    }

    /**
     * Every call shown passes checkShown as true, so nothing is drawn while the tab is hidden.
     */
    private void setAwards(List<AwardInfo> awards, boolean checkShown) {
        if (checkShown && !isShown()) {
            return;
        }
        MvLog.info(this, "setAwards %s", ContainerUtil.getSize(awards));
        // Lists without data get the placeholder. Connected and loading shows the loading image
        // and "loading"; connected and not loading shows no image (0) and "no award"; offline
        // shows the no-network icon and text whatever mIsLoading is.
        if (ContainerUtil.hasData(awards)) {
            showContentView();
            mAdapter.setAwardList(awards);
        } else {
            int imageViewResId = 0;
            int textPromptResId;

            boolean networkConnected = NetworkUtils.isNetworkConnected(getApplicationContext());
            boolean loading = mIsLoading;

            if (networkConnected) {
                if (loading) {
                    imageViewResId = R.drawable.loading;
                }
            } else {
                imageViewResId = R.drawable.icon_no_network;
            }
            textPromptResId = networkConnected ? (loading ? R.string.loading : R.string.no_award) : R.string.no_network;

            EmptyViewHelper.setEmptyView(mEmptyView, imageViewResId, textPromptResId, loading);
            showEmptyView();

            // With nothing to delete, the delete bar is hidden even if selection mode was active.
            if (mDelete != null) {
                mDelete.setVisibility(View.GONE);
            }
        }
    }

    private void showContentView() {
        mListView.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
    }

    private void showEmptyView() {
        mEmptyView.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
    }

    private void setAsViewed(List<AwardInfo> awardInfoList) {
        AwardUtils.setViewedAwards(awardInfoList);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the pull-to-refresh handler after the base teardown.
        releasePtrFrameHandler(mPtrFrame);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        MvLog.debug(this, "onActivityResult %s %s", requestCode, resultCode);
        // autoRefresh starts the pull-to-refresh cycle, which runs onRefreshBegin and so sends a
        // forced request.
        super.onActivityResult(requestCode, resultCode, data);
        if (mPtrFrame != null) {
            mPtrFrame.autoRefresh();
        }
    }

    @Override
    public void onActivityResultResumed() {
        // Unlike onActivityResult, this path reuses the cache unless the refresh interval has
        // passed.
        updateData(false);
    }

    /**
     * Stores which list positions are selected; the fragment uses only this interface, not the
     * helper behind it.
     */
    private interface SelectedState {
        int getSelectedCount();

        boolean isSelected(int pos);

        @SuppressWarnings("SameParameterValue")
        void setSelected(int pos, boolean checked);

        void setAllSelected(boolean checked, int size);
    }

    /**
     * Hooks the host must supply: the action bar for the choice-mode title, paging control, and
     * restoring the default bar when selection ends.
     */
    public interface OnSelectModeListener {
        ActionBar getActionBar();

        @SuppressWarnings("SameParameterValue")
        void enablePaging(boolean enable);

        void restoreCustomDefaultActionBar();
    }

    /**
     * Passes every call straight to a SelectedStateHelper.
     */
    private static class ListViewCheckState implements SelectedState {
        private SelectedStateHelper mHelper = new SelectedStateHelper();

        @Override
        public int getSelectedCount() {
            return mHelper.getSelectedCount();
        }

        @Override
        public boolean isSelected(int pos) {
            return mHelper.isSelected(pos);
        }

        @Override
        public void setSelected(int pos, boolean checked) {
            mHelper.setSelected(pos, checked);
        }

        @Override
        public void setAllSelected(boolean checked, int size) {
            mHelper.setAllSelected(checked, size);
        }
    }
}
