/*
 * Shows one user's profile header (name, level, experience bar and photo) above a list of
 * achievement rows, starting from a RankInfoElement passed in the launching Intent. onCreate draws
 * the header at once from that element, then sends a RANK_DETAIL request. onResult takes the
 * UserDetailInfo reply, swaps in its achievements and redraws the header. Pull-to-refresh resends
 * the same request, and success and failure both end the refresh animation. Header data reaches
 * showUserProfile through the UserProfileAdapter interface, so the first and the refreshed data
 * share one drawing path.
 */
package com.xiaomi.vip.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.accountsdk.utils.EasyMap;
import com.xiaomi.vip.R;
import com.xiaomi.vip.SimpleImageLoader;
import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.Achievement;
import com.xiaomi.vip.protocol.RankInfoElement;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.UserDetailInfo;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.PhotoLoader;
import com.xiaomi.vip.utils.StatisticsReporter;
import com.xiaomi.vip.utils.VipPullToRefreshHandler;
import com.xiaomi.vip.utils.VipUtils;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import miui.widget.ProgressBar;

/**
 * Requests go out through sendRequest, and their replies come back into the overridden onResult.
 */
public class UserDetailActivity extends BaseActivity {
    /**
     * The Intent extra under this key must hold a RankInfoElement, or the activity finishes
     * straight away.
     */
    public static final String RANK_INFO_KEY = "RankInfo";

    /**
     * Held for the whole life of the screen. Its userId keys every request, and its name, id and
     * icon overwrite those fields in later replies.
     */
    private RankInfoElement mPassedIn;

    private PhotoLoader mPhotoLoader;
    private ListView mListView;
    private PtrClassicFrameLayout mPtrFrame;

    private TextView mName;
    private TextView mLevel;
    private TextView mExperience;
    private ProgressBar mExpProgress;
    private ImageView mIcon;
    private UserAchievementAdapter mAdapter;

    @Override
    public void onResult(RequestType type, VipResponse res, Object... requestParams) {
        // Replies of any other request type are ignored.
        if (type == RequestType.RANK_DETAIL) {
            // On failure only the refresh spinner stops; the header and list keep what they
            // already show.
            if (!res.isSuccess()) {
                mPtrFrame.refreshComplete();
            } else {
                UserDetailInfo userDetailInfo = (UserDetailInfo)res.value;
                show(userDetailInfo);
                mPtrFrame.refreshComplete();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Serializable info = intent.getSerializableExtra(RANK_INFO_KEY);
        // instanceof is false for null, so a missing extra also leads to finish.
        if (info instanceof RankInfoElement) {
            mPassedIn = (RankInfoElement)info;

            setContentView(R.layout.user_detail_activity);
            mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.rotate_header_list_view_frame);
            mPtrFrame.setLastUpdateTimeRelateObject(this);
            mListView = (ListView) findViewById(R.id.list);
            mPtrFrame.setPtrHandler(new VipPullToRefreshHandler(mListView) {
                @Override
                public void onRefreshBegin(PtrFrameLayout frame) {
                    updateData();
                }
            });
            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated against the list for layout params but not attached, because addHeaderView
            // attaches it.
            final View top = inflater.inflate(R.layout.user_detail_view_top, mListView, false);
            mName = (TextView) top.findViewById(R.id.name);
            mLevel = (TextView) top.findViewById(R.id.level);
            mExperience = (TextView) top.findViewById(R.id.experience);
            mExpProgress = (ProgressBar) top.findViewById(R.id.progress);
            mIcon = (ImageView) top.findViewById(R.id.icon);

            // Added before setupAdapter sets the adapter; older Android versions reject headers
            // added after an adapter is set.
            mListView.addHeaderView(top);

            mPhotoLoader = new PhotoLoader(1);

            // First show the data in the rank info, then download the missing data
            UserProfileFromRankInfoAdapter infoAdapter = new UserProfileFromRankInfoAdapter(mPassedIn, null);
            // passedIn is null here, so the intent's element is shown as it came.
            showUserProfile(infoAdapter);
            // The adapter starts with no achievements until the first reply fills it.
            setupAdapter();

            // Fetches the fuller detail; the same call serves pull-to-refresh.
            updateData();

            StatisticsReporter.sendPageReport(this, new EasyMap<String, String>()
                    .easyPut("userid", String.valueOf(mPassedIn.userId)));
        } else {
            // Just do a simple check if the argument type is correctly passed in
            finish();
        }
    }

    @Override
    public boolean haveCustomStatistic() {
        return true;
    }

    private void show(UserDetailInfo userDetailInfo) {
        // setupAdapter already ran in onCreate before any request was sent, so replies normally
        // take the else branch, which loads the reply's badges and refreshes the list.
        if (mAdapter == null) {
            setupAdapter();
        } else {
            mAdapter.setAchievements(userDetailInfo.clientBadges);
            mAdapter.notifyDataSetChanged();
        }

        RankInfoElement userStatus = userDetailInfo.getUserStatus();
        if (userStatus != null) {
            // Passing mPassedIn overwrites the reply's name, id and icon in its own object, so the
            // header keeps the identity the screen was opened with.
            UserProfileFromRankInfoAdapter info = new UserProfileFromRankInfoAdapter(userStatus, mPassedIn);
            showUserProfile(info);
        }
    }

    private void setupAdapter() {
        mAdapter = new UserAchievementAdapter(this);
        mListView.setAdapter(mAdapter);
    }

    private void showUserProfile(UserProfileAdapter info) {
        mName.setText(info.getName());
        mLevel.setText(VipUtils.getLevelString(info.getLevel()));
        mExperience.setText(getString(R.string.level_exp_value,
                info.getCurrentScore(), info.getLevelScore()));
        // ProgressBar takes int, so both long scores are narrowed by cast; the bar then shows the
        // current score out of the level score.
        mExpProgress.setMax((int) info.getLevelScore());
        mExpProgress.setProgress((int) info.getCurrentScore());
        // The loader calls back with the bitmap for this element, which replaces the header icon.
        mPhotoLoader.loadPhoto(info.getUserStatus(), new PhotoLoader.OnPhotoLoadedListener() {
            @Override
            public void onPhotoLoaded(RankInfoElement rankInfo, Bitmap bitmap) {
                mIcon.setImageBitmap(bitmap);
            }
        });
    }

    private void updateData() {
        // Always keyed by the passed-in user id, for the first load and for every refresh.
        sendRequest(VipRequest.buildRequest(RequestType.RANK_DETAIL).setParams(mPassedIn.userId));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePtrFrameHandler(mPtrFrame);
    }

    /**
     * Holds the achievement rows built by setAchievements, and hands row layout and view building
     * to AchievementsListAdapter.
     */
    private static class UserAchievementAdapter extends BaseAdapter {
        List<AchievementsListAdapter.AchievementRow> rows;
        SimpleImageLoader fileServerImageLoader = new SimpleImageLoader();
        Context context;

        public UserAchievementAdapter(Activity activity) {
            this.context = activity;
        }

        public void setAchievements(Achievement[] achievements) {
            // Each call starts a fresh list, so null or empty achievements clear any old rows
            // instead of keeping them.
            rows = new ArrayList<AchievementsListAdapter.AchievementRow>();
            if (ContainerUtil.hasData(achievements)) {
                Resources resources = context.getResources();

                final int margin = resources.getDimensionPixelSize(R.dimen.grid_view_top_margin);
                // Bottom gap for rows other than the last is the middle margin minus the top
                // margin. For example, 8 and 20 give 12, so 12 plus the next row's 8 top margin
                // gives 20 between rows.
                final int nonLastLineBottom = resources.getDimensionPixelSize(R.dimen.grid_view_middle_margin) - margin;
                AchievementsListAdapter.arrangeElements(rows, Arrays.asList(achievements),
                        margin, nonLastLineBottom);
            }
        }

        @Override
        public int getCount() {
            return ContainerUtil.getSize(rows);
        }

        @Override
        public Object getItem(int pos) {
            // Out-of-range positions give null here, while getView and getItemViewType index rows
            // directly.
            return ContainerUtil.isOutOfBound(pos, rows) ? null : rows.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            return AchievementsListAdapter.getView(convertView, parent, rows.get(pos), context,
                    fileServerImageLoader, null);
        }

        /**
         * BaseAdapter requires every getType value to lie from 0 up to one less than this count,
         * so row types must stay within 0 to 5.
         */
        @Override
        public int getViewTypeCount() {
            return 6;
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position).getType();
        }
    }

    /**
     * Supplies the header fields, so showUserProfile does not depend on where the data came from.
     */
    interface UserProfileAdapter {
        RankInfoElement getUserStatus();
        String getName();
        int getLevel();
        long getCurrentScore();
        long getLevelScore();
        String getIconUrl();
    }

    /**
     * Wraps a RankInfoElement. When passedIn is given, it copies passedIn's name, id and icon into
     * the wrapped element, changing that element in place.
     */
    static class UserProfileFromRankInfoAdapter implements UserProfileAdapter {
        private final RankInfoElement mRankInfoElement;

        UserProfileFromRankInfoAdapter(RankInfoElement rankInfoElement, RankInfoElement passedIn) {
            mRankInfoElement = rankInfoElement;
            if (passedIn != null) {
                // These three fields are overwritten, not merged, so a reply's values for them
                // never reach the header.
                mRankInfoElement.userName = passedIn.userName;
                mRankInfoElement.userId = passedIn.userId;
                mRankInfoElement.userIcon = passedIn.userIcon;
            }
        }

        @Override
        public RankInfoElement getUserStatus() {
            return mRankInfoElement;
        }

        @Override
        public String getName() {
            return mRankInfoElement.userName;
        }

        @Override
        public int getLevel() {
            return mRankInfoElement.userLevel;
        }

        @Override
        public long getCurrentScore() {
            return mRankInfoElement.userScore;
        }

        @Override
        public long getLevelScore() {
            return mRankInfoElement.levelScore;
        }

        @Override
        public String getIconUrl() {
            return mRankInfoElement.userIcon;
        }
    }
}
