/*
 * Shows one badge: its icon, lock, progress or achieved time, condition, a launch button and a
 * list of awards with redeem links. The badge comes either as a serialized KEY_ACHIEVEMENT extra
 * or as an id read from the intent; with neither, the activity finishes. updateData(long, boolean)
 * sends BADGE requests, and onResult replaces mAchievement, recomputes mIsOwned, redraws through
 * updateUI and stores the badge in the model. Tapping redeem sends TAKE_AWARDED_PACKAGE, whose
 * result updates the award status and triggers a USER_AWARD request. AwardAdapter and the
 * launch-button listener read the mAchievement field when they run, so each reads the latest
 * loaded badge.
 */
package com.xiaomi.vip.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.accountsdk.utils.EasyMap;
import com.xiaomi.vip.R;
import com.xiaomi.vip.SimpleImageLoader;
import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.Achievement;
import com.xiaomi.vip.protocol.AchievementExtInfo;
import com.xiaomi.vip.protocol.AchievementTaskInfo;
import com.xiaomi.vip.protocol.AwardTaskInfo;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.service.NetworkEvent;
import com.xiaomi.vip.ui.award.AwardActivity;
import com.xiaomi.vip.utils.AchievementUtils;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.EmptyViewHelper;
import com.xiaomi.vip.utils.ImageUtils;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.NetworkUtils;
import com.xiaomi.vip.utils.StatisticsReporter;
import com.xiaomi.vip.utils.TaskUtils;
import com.xiaomi.vip.utils.UIConstants;
import com.xiaomi.vip.utils.ViewHolderCreator;
import com.xiaomi.vip.utils.VipPullToRefreshHandler;
import com.xiaomi.vip.utils.VipUtils;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.io.Serializable;

import miui.date.DateUtils;
import miui.widget.ProgressBar;

public class AchievementDetailActivity extends BaseActivity {

    public static final String KEY_ACHIEVEMENT = "Achievement";
    public static final String KEY_BADGE_ID = "badgeId";
    /**
     * Builds an AwardHolder for each award row; AwardHolder is a static nested class taking the
     * row view.
     */
    private final BaseListAdapter.IHolderFactory mHolderFactory = ViewHolderCreator.createForStaticClass(AwardHolder.class);
    private Achievement mAchievement;
    private TextView mName;
    private ImageView mBadge;
    private SimpleImageLoader mImageLoader;
    private ImageView mLock;
    private TextView mProgressText;
    private ProgressBar mProgressBar;
    private ImageView mOwnedSign;
    private TextView mCondition;
    private TextView mAchievedTime;
    private TextView mAwardsTitle;
    private PtrClassicFrameLayout mPtrFrame;
    private View mEmptyView;
    /**
     * Cached result of AchievementUtils.isOwned, recomputed whenever mAchievement is replaced;
     * onActivityResultResumed reads it.
     */
    private boolean mIsOwned;
    private AwardAdapter mAdapter;
    private ListView mListView;
    private TextView mUse;
    /**
     * Set only when the screen was opened by id; it stays 0 when a badge object was passed.
     */
    private long mAchievementId;
    /**
     * Created once, so repeated updateUI calls do not attach a new listener each time.
     */
    private View.OnClickListener mUseClickListener;

    @Override
    public boolean haveCustomStatistic() {
        return true;
    }

    @Override
    public void onResult(RequestType type, VipResponse res, Object... requestParams) {
        if (type == RequestType.TAKE_AWARDED_PACKAGE) {
            // On success the award status is written into the current badge and the screen is
            // redrawn with the cached ownership flag. A failure is only logged, so the screen
            // keeps its previous state.
            if (res.isSuccess() && res.value instanceof AwardTaskInfo) {
                AwardTaskInfo taskInfo = (AwardTaskInfo) res.value;
                AchievementUtils.updateAwardedStatus(mAchievement, taskInfo);
                showData(mAchievement, mIsOwned);
                // update user award immediately
                sendRequest(VipRequest.buildRequest(RequestType.USER_AWARD).setRef(this));
            } else {
                MvLog.error(this, "Failed to take award or result type unexpected %s", res.value);
            }
        } else if (type == RequestType.BADGE) {
            // A failed BADGE result keeps the badge already shown. In both cases the spinner stops
            // and the content frame replaces any loading view.
            Achievement achievement = (res.isSuccess() && res.value instanceof Achievement) ? (Achievement) res.value : null;
            if (achievement != null) {
                mAchievement = achievement;
                mIsOwned = AchievementUtils.isOwned(mAchievement);
                updateUI();
                // save to model
                AchievementUtils.updateStatusIntoModel(achievement, false);
            }
            mPtrFrame.refreshComplete();
            showContent();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.achievement_detail_activity);
        Serializable serializable = getIntent().getSerializableExtra(KEY_ACHIEVEMENT);
        // The cast yields null when the extra is missing, which leads to the id fallback below.
        mAchievement = (Achievement) serializable;
        initUI();
        if (mAchievement != null) {
            mIsOwned = AchievementUtils.isOwned(mAchievement);
            MvLog.info(this, "Achievement info %s , owned ? %b", mAchievement, mIsOwned);
            updateUI();
            updateData(true);
        } else {
            // 0 is both the default and the "no id" value, so a missing or zero id closes the
            // screen.
            long badgeId = AchievementUtils.findBadgeIdFromIntent(getIntent(), 0L);
            mAchievementId = badgeId;
            if (badgeId == 0) {
                finish();
            } else {
                // Forced request. Because mAchievement is still null, updateData shows the loading
                // view until the result arrives.
                updateData(badgeId, true);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        long achievementId = mAchievementId;
        // Falls back to the loaded badge's id when the screen was opened with a badge object.
        if (achievementId == 0 && mAchievement != null) {
            achievementId = mAchievement.badgeId;
        }
        EasyMap<String, String> params = new EasyMap<String, String>().easyPut("badgeid", String.valueOf(achievementId));
        StatisticsReporter.sendPageReport(this, params);
    }

    @Override
    public void onActivityResultResumed() {
        // Refetches only on an unmetered network and only while the badge is not owned. Otherwise
        // it redraws from the data already held.
        if (NetworkUtils.isUnMeteredNetwork(this) && !mIsOwned) {
            updateData(getAchievementId(), true);
        } else {
            updateUI();
        }
    }

    public long getAchievementId() {
        // Prefers the loaded badge's id, which onResult may have replaced, over the id read from
        // the intent.
        return mAchievement != null ? mAchievement.badgeId : mAchievementId;
    }

    private void initUI() {
        mEmptyView = findViewById(R.id.empty);

        mPtrFrame = findViewById(R.id.pull_to_refresh);
        // The handler gets null instead of a list view. Without a known badge id, pulling only
        // stops the spinner.
        mPtrFrame.setPtrHandler(new VipPullToRefreshHandler(null) {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // With no badge id known, no request can be built.
                if (getAchievementId() == 0) {
                    mPtrFrame.refreshComplete();
                } else {
                    updateData(getAchievementId(), true);
                }
            }
        });

        mName = findViewById(R.id.achievement_name);
        mBadge = findViewById(R.id.icon);

        mLock = findViewById(R.id.lock);
        mOwnedSign = findViewById(R.id.owned_sign);
        mAchievedTime = findViewById(R.id.achievement_time);
        mProgressText = findViewById(R.id.progress_text);
        mProgressBar = findViewById(R.id.progress_bar);
        mCondition = findViewById(R.id.achieve_condition);
        mAwardsTitle = findViewById(R.id.awards_title);
        mUse = findViewById(R.id.use_immediately);

        mImageLoader = new SimpleImageLoader();
    }

    private void updateUI() {
        // Does nothing until a badge is loaded. initAdapter has to run before showData, because
        // showData calls notifyDataSetChanged on mAdapter.
        if (mAchievement != null) {
            initAdapter();
            setActionBarTitle(mAchievement.badgeName);
            showData(mAchievement, mIsOwned);
            setupBtnListeners();
        }
    }

    private void initAdapter() {
        // Lookup and adapter are created lazily, so repeated calls reuse them and only set the
        // adapter again.
        if (mListView == null) {
            mListView = findViewById(R.id.awards_list);
        }
        if (mAdapter == null) {
            mAdapter = new AwardAdapter(this);
        }
        mListView.setAdapter(mAdapter);
    }

    private void setupBtnListeners() {
        if (mUseClickListener == null) {
            mUseClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AchievementUtils.jumpActivityOrWeb(AchievementDetailActivity.this, mAchievement);
                }
            };
            mUse.setOnClickListener(mUseClickListener);
        }
    }

    private void updateData(boolean forceRequest) {
        // Without a badge object this overload does nothing; opening by id uses the long overload
        // directly.
        if (mAchievement != null) {
            updateData(mAchievement.badgeId, forceRequest);
        }
    }

    private void showData(Achievement achievement, boolean owned) {
        AchievementExtInfo extension = achievement.getExtension();
        // The icon is loaded only when an icon URL is present; otherwise the badge image view is
        // left as it is.
        if (extension != null && ContainerUtil.hasData(extension.iconUrl)) {
            mImageLoader.load(extension.iconUrl, R.drawable.achievement_default, mBadge);
        }
        mLock.setVisibility(owned ? View.GONE : View.VISIBLE);
        ImageUtils.setDrawable(mLock, R.drawable.achievement_lock, this);
        ImageUtils.setDrawable(mOwnedSign, owned ? R.drawable.achieved_sign : R.drawable.unachieved_sign, this);
        mName.setText(achievement.badgeName);
        if (extension != null) {
            mCondition.setText(extension.condition);
        }
        mAwardsTitle.setVisibility(mAchievement.getAwardCount() > 0 ? View.VISIBLE : View.GONE);
        long achievedTime = achievement.getAchievedTime();
        // The achieved time needs both a positive timestamp and an owned badge; any other case
        // shows progress instead.
        if (achievedTime > 0 && AchievementUtils.isOwned(achievement)) {
            mAchievedTime.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
            mProgressText.setVisibility(View.GONE);
            String date = DateUtils.formatDateTime(achievedTime, 896);
            mAchievedTime.setText(getString(R.string.achieved_time, date));
        } else {
            mAchievedTime.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressText.setVisibility(View.VISIBLE);
            // Example: finishTarget 0 becomes target 1 so the bar has a nonzero maximum, and a
            // finishCount of 7 against a target of 5 shows 5 of 5.
            int target = Math.max(1, mAchievement.finishTarget);
            mProgressBar.setMax(target);
            int progress = Math.min(target, mAchievement.finishCount);
            mProgressBar.setProgress(progress);
            mProgressText.setText(getString(R.string.achievement_progress, progress, target));
        }
        boolean hasLaunchText = extension != null && ContainerUtil.hasData(extension.launchTxt);
        // The button is shown only when TaskUtils.hasValidAction accepts the extension, labelled
        // with launchTxt or the default text. Launch text without a valid action only produces a
        // warning.
        if (TaskUtils.hasValidAction(extension)) {
            if (hasLaunchText) {
                mUse.setText(extension.launchTxt);
            } else {
                mUse.setText(R.string.use_immediately);
            }
            mUse.setVisibility(View.VISIBLE);
        } else {
            mUse.setVisibility(View.GONE);
            if (hasLaunchText) {
                MvLog.warn(this, "has launch text but no action %s", achievement);
            }
        }
        // Award rows read mAchievement at bind time, so this notification redraws them against the
        // current badge.
        mAdapter.notifyDataSetChanged();
    }

    private void updateData(long badgeId, boolean forceRequest) {
        // Three cases: offline stops the spinner and shows the no-network view; forced or
        // interval-due sends BADGE with the id; otherwise the spinner is stopped, because no
        // response will come.
        if (!miui.cloud.util.NetworkUtils.isNetworkConnected(this)) {
            mPtrFrame.refreshComplete();
            showEmptyView();
        } else if (forceRequest || VipUtils.isNeedUpdateIn(RequestType.BADGE, UIConstants.PULL_TO_REFRESH_INTERVAL)) {
            if (mAchievement == null) {
                // The loading view appears only when there is no badge to show yet; an existing
                // badge stays visible while it refreshes.
                showEmptyView(true);
            }
            sendRequest(VipRequest.buildRequest(RequestType.BADGE).setParams(badgeId));
        } else {
            mPtrFrame.refreshComplete();
        }
    }

    @Override
    public void onNetworkEvent(NetworkEvent networkEvent) {
        if (networkEvent == NetworkEvent.Connected) {
            showContent();
            // On reconnect the request is not forced while a badge is loaded, so
            // PULL_TO_REFRESH_INTERVAL still applies. If no badge is loaded yet, it is requested by
            // id.
            updateData(getAchievementId(), mAchievement == null);
        } else if (networkEvent == NetworkEvent.Disconnected) {
            showEmptyView();
        }
    }

    private void showContent() {
        mEmptyView.setVisibility(View.GONE);
        mPtrFrame.setVisibility(View.VISIBLE);
    }

    private void showEmptyView() {
        showEmptyView(false);
    }

    private void showEmptyView(boolean isLoading) {
        // The empty view and the pull frame are mutually exclusive; isLoading chooses between the
        // loading and no-network icon and text.
        mPtrFrame.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
        int iconRes = isLoading ? R.drawable.loading : R.drawable.icon_no_network;
        int noticeRes = isLoading ? R.string.loading : R.string.no_network;
        EmptyViewHelper.setEmptyView(mEmptyView, iconRes, noticeRes, isLoading);
        MvLog.info(this, "show empty view : loading %s", isLoading);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every return from a launched activity forces a refetch of the current badge.
        updateData(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePtrFrameHandler(mPtrFrame);
    }

    private static boolean shouldShowAwardElement(AchievementTaskInfo achievementTaskInfo) {
        // An award row needs task info with a non-empty award name.
        return achievementTaskInfo != null && ContainerUtil.hasData(achievementTaskInfo.getAwardName());
    }

    @Override
    public boolean shouldDelegateAwardPopups() {
        return true;
    }

    private class AwardAdapter extends BaseListAdapter {

        public AwardAdapter(Context context) {
            super(context);
        }

        @Override
        public int getCount() {
            // Zero rows until a badge is loaded; afterwards one row per entry in badgeAwards.
            return mAchievement == null ? 0 : ContainerUtil.getSize(mAchievement.badgeAwards);
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            view = createItemView(view, mHolderFactory, R.layout.achievement_detail_awards_list_item);
            // The holder is read back from the row's tag, set up through mHolderFactory.
            AwardHolder holder = (AwardHolder) view.getTag();
            holder.updateUI(mAchievement, mAchievement.getAward(position), AchievementDetailActivity.this);
            return view;
        }
    }

    static class AwardHolder {

        TextView mAward;
        TextView mRedeem;

        AwardHolder(View view) {
            mAward = view.findViewById(R.id.awards);
            mRedeem = view.findViewById(R.id.redeem);
        }

        void updateUI(final Achievement achievement, final AchievementTaskInfo achievementTaskInfo, final AchievementDetailActivity activity) {
            // Null task info is logged and the method returns without touching the row's views.
            if (achievementTaskInfo == null) {
                MvLog.error(this, "task info invalid for %s", achievement);
                return;
            }
            boolean hasAwardName = shouldShowAwardElement(achievementTaskInfo);
            mAward.setVisibility(hasAwardName ? View.VISIBLE : View.GONE);
            if (hasAwardName) {
                mAward.setText(achievementTaskInfo.getAwardName());
            }
            boolean owned = AchievementUtils.isOwned(achievement);
            if (owned) {
                // Owned badges use gray_1 for the award name, others gray_4.
                mAward.setTextColor(activity.getResources().getColor(R.color.text_color_gray_1));
            } else {
                mAward.setTextColor(activity.getResources().getColor(R.color.text_color_gray_4));
            }
            int redeemTxt = 0;
            int redeemTxtColor = 0;
            // Redeem text appears only for named awards of owned badges, checked in order: to be
            // redeemed, already redeemed, expired. If none applies, redeemTxt stays 0 and the link
            // is hidden.
            if (hasAwardName && owned) {
                if (AchievementUtils.isAwardToBeRedeemed(achievementTaskInfo)) {
                    redeemTxt = R.string.redeem;
                } else if (AchievementUtils.isAwardAlreadyRedeemed(achievementTaskInfo)) {
                    redeemTxt = R.string.awarded_package_was_redeemed;
                } else if (AchievementUtils.isAwardExpired(achievementTaskInfo)) {
                    redeemTxt = R.string.awarded_package_is_expired;
                }
                if (AchievementUtils.isAwardToBeRedeemed(achievementTaskInfo)) {
                    redeemTxtColor = activity.getResources().getColor(R.color.text_take_award);
                } else {
                    redeemTxtColor = activity.getResources().getColor(R.color.text_color_gray_4);
                }
            }
            if (redeemTxt != 0) {
                mRedeem.setTextColor(redeemTxtColor);
                mRedeem.setText(redeemTxt);
                mRedeem.setVisibility(View.VISIBLE);
            } else {
                mRedeem.setVisibility(View.GONE);
            }
            // The listener is replaced on every bind, even for a hidden link, and captures this
            // row's task info, badge and activity.
            mRedeem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (AchievementUtils.isAwardToBeRedeemed(achievementTaskInfo)) {
                        // Claims the award by taskId with USER_INFO as a dependent request. The
                        // activity ref routes the TAKE_AWARDED_PACKAGE result to its onResult.
                        VipRequest req = VipRequest.buildRequest(RequestType.TAKE_AWARDED_PACKAGE).
                                addDependRequest(RequestType.USER_INFO).setParams(achievementTaskInfo.taskId)
                                .setRef(activity);
                        activity.sendRequest(req);
                    } else if (AchievementUtils.isAwardAlreadyRedeemed(achievementTaskInfo)) {
                        Intent intent = new Intent(activity, AwardActivity.class);
                        VipUtils.startActivity(activity, intent, true, 4);
                    } else {
                        MvLog.error(this, "Illegal state of achievement %s", achievement);
                    }
                }
            });
        }
    }

}
