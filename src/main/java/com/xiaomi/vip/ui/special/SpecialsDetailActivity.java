/*
 * Shows the detail of one special: icon, title, expiry time, eligibility, description, award and
 * an action button. Data comes from a Specials passed in the intent, or else is fetched by the id
 * found in the intent, with a loading view shown until onResult. A pull re-requests the special by
 * mSpecialId. A click on the award button goes to SpecialsUtils.processSpecialButtonClick; a
 * result of 1 sets mPendingRefreshOnTakeAwardResponse, so the next TAKE_AWARDED_PACKAGE response
 * updates the award package in place.
 */
package com.xiaomi.vip.ui.special;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.accountsdk.utils.EasyMap;
import com.xiaomi.vip.R;
import com.xiaomi.vip.SimpleImageLoader;
import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.AwardInfo;
import com.xiaomi.vip.protocol.AwardPackage;
import com.xiaomi.vip.protocol.AwardTaskInfo;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.Specials;
import com.xiaomi.vip.protocol.SpecialsExtInfo;
import com.xiaomi.vip.service.NetworkEvent;
import com.xiaomi.vip.ui.BaseActivity;
import com.xiaomi.vip.ui.widget.TitleDescriptionView;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.EmptyViewHelper;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.SpecialsUtils;
import com.xiaomi.vip.utils.StatisticsReporter;
import com.xiaomi.vip.utils.VipPullToRefreshHandler;
import com.xiaomi.vip.utils.VipUtils;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;

public class SpecialsDetailActivity extends BaseActivity {

    public static final String KEY_LEVEL = "Level";

    /**
     * Carries a Serializable Specials, read in onCreate.
     */
    public static final String KEY_SPECIALS = "Specials";

    public static final String KEY_SPECIAL_ID = "specialId";

    private Specials mSpecials;

    /**
     * The id sent on each pull-to-refresh. It comes from the intent's Specials or from the id
     * passed to requestSpecialInfo.
     */
    private long mSpecialId;

    private ViewGroup mIconFrame;

    private ImageView mIcon;

    private View mEmptyView;

    private TextView mTitle;

    private TextView mExpiredTime;

    private TitleDescriptionView mEligible;

    private PtrClassicFrameLayout mPtrFrame;

    private TitleDescriptionView mDescription;

    private TitleDescriptionView mAwards;

    private SimpleImageLoader mImageLoader;

    /**
     * Set by a button click that returns 1 and cleared once the matching award response is
     * applied.
     */
    private boolean mPendingRefreshOnTakeAwardResponse;

    @Override
    public void onResult(RequestType type, VipResponse res, Object... requestParams) {
        if (type == RequestType.SPECIAL) {
            // A null value means the request failed and the activity closes. Otherwise the fetched
            // specials replace the current ones and any pull in progress ends.
            mSpecials = (Specials) res.value;
            if (mSpecials != null) {
                updateUI();
                showDataView();
                mPtrFrame.refreshComplete();
            } else {
                MvLog.info(this, "failed to request specials info %s", getSpecialId());
                finish();
            }
        } else if (type == RequestType.TAKE_AWARDED_PACKAGE && mPendingRefreshOnTakeAwardResponse && res.value instanceof AwardTaskInfo) {
            if (mSpecials == null) {
                return;
            }
            AwardInfo[] awards = ((AwardTaskInfo) res.value).awards;
            // When the special has no award package, a new AwardPackage is set as its task so the
            // awards and status have somewhere to go.
            if (!mSpecials.isAwardPackage()) {
                mSpecials.specialTask = new AwardPackage();
            }
            mSpecials.getAwardPackage().awards = awards;
            mSpecials.getAwardPackage().stat = ((AwardTaskInfo) res.value).taskStatus;
            updateEligibleDescriptionAndAwards();
            // Clearing the flag means only the first matching response after a click changes the
            // view.
            mPendingRefreshOnTakeAwardResponse = false;
        }
    }

    private void requestSpecialInfo(long specialId) {
        // An id of 0 means no id was found, since 0 is the default passed to
        // findSpecialIdFromIntent; the pull is ended and the activity closes.
        if (specialId == 0) {
            mPtrFrame.refreshComplete();
            finish();
        } else {
            mSpecialId = specialId;
            VipRequest req = VipRequest.buildRequest(RequestType.SPECIAL).setParams(specialId);
            sendRequest(req);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.level_specials_detail_activity);
        mSpecials = (Specials) getIntent().getSerializableExtra(KEY_SPECIALS);
        MvLog.info(this, "privilege detail for %s", mSpecials);

        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.pull_to_refresh);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        mPtrFrame.setPtrHandler(new VipPullToRefreshHandler(null) {
            @Override
            public void onRefreshBegin(PtrFrameLayout pullToRefreshBase) {
                requestSpecialInfo(mSpecialId);
            }
        });

        mEmptyView = findViewById(R.id.empty);
        mIconFrame = (ViewGroup) findViewById(R.id.icon_frame);
        mIcon = (ImageView) findViewById(R.id.icon);
        mTitle = (TextView) findViewById(R.id.name);
        mExpiredTime = (TextView) findViewById(R.id.expire_time);
        mEligible = (TitleDescriptionView) findViewById(R.id.eligible);
        mDescription = (TitleDescriptionView) findViewById(R.id.specials_description);
        mAwards = (TitleDescriptionView) findViewById(R.id.awards);

        if (mSpecials == null) {
            long specialId = SpecialsUtils.findSpecialIdFromIntent(getIntent(), 0);
            requestSpecialInfo(specialId);
            // Shows the loading variant of the empty view until the SPECIAL response arrives.
            showEmptyView(true);
        } else {
            mSpecialId = mSpecials.id;
            updateUI();
        }

        // Reports the page with the special id and the user level as strings; the id can still be
        // 0 if none was found.
        EasyMap<String, String> params = new EasyMap<String, String>().easyPut("privilege", String.valueOf(getSpecialId())).easyPut("level", String.valueOf(VipUtils.getUserLevel()));
        StatisticsReporter.sendPageReport(this, params);
    }

    @Override
    public boolean shouldDelegateAwardPopups() {
        return true;
    }

    public long getSpecialId() {
        // Prefers the loaded special's id and falls back to the requested id while mSpecials is
        // null.
        return mSpecials != null ? mSpecials.id : mSpecialId;
    }

    private void updateUI() {
        updateIcon();
        updateTitle();
        updateExpiredTime();
        updateEligibleDescriptionAndAwards();
    }

    private void updateIcon() {
        if (mImageLoader == null) {
            mImageLoader = new SimpleImageLoader();
        }
        SpecialsUtils.setIcon(this, mImageLoader, mIcon, mSpecials, null);
    }

    private void updateStatus(TextView takeView) {
        Specials specials = mSpecials;
        // Uses -1 as the status when there is no award package.
        int stat = specials.getAwardPackage() != null ? specials.getAwardPackage().stat : -1;
        updateStatus(takeView, specials.getExtension(), stat);
    }

    private void updateStatus(TextView takeView, final SpecialsExtInfo extInfo, int stat) {
        // The listener is set again on each update so it always acts on the current mSpecials.
        takeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int result = SpecialsUtils.processSpecialButtonClick(SpecialsDetailActivity.this, mSpecials);
                if (result == 1) {
                    mPendingRefreshOnTakeAwardResponse = true;
                }
            }
        });

        String tx = SpecialsUtils.getStateString(this, extInfo, stat);
        // An empty state string hides the button. A color of 0 leaves the current text color.
        takeView.setVisibility(ContainerUtil.isEmpty(tx) ? View.GONE : View.VISIBLE);
        if (!ContainerUtil.isEmpty(tx)) {
            int color = SpecialsUtils.getButtonTextColor(this, extInfo, stat);
            if (color != 0) {
                takeView.setTextColor(color);
            }
            takeView.setText(tx);
        }
    }

    private void updateExpiredTime() {
        mExpiredTime.setText(SpecialsUtils.getReadableExpireTime(this, mSpecials, true));
    }

    private void updateTitle() {
        // A grayed special gets 50% white text. This method never restores the color.
        if (SpecialsUtils.isGrayed(mSpecials)) {
            mTitle.setTextColor(getResources().getColor(R.color.white_alpha_50));
        }
        mTitle.setText(SpecialsUtils.getTitle(mSpecials));
    }

    private void updateEligibleDescriptionAndAwards() {
        // The eligibility and description rows depend on hasExtension(false). The award row uses
        // the extension's award text, or else the package name, or is hidden.
        boolean isEligible = mSpecials.hasExtension(false);
        SpecialsExtInfo extension = mSpecials.getExtension();
        updateDesText(mEligible, isEligible ? extension.eligibility : null);
        updateDesText(mDescription, isEligible ? extension.detail : null);
        updateDesText(mAwards, mSpecials.hasAward() ? extension.award :
                (mSpecials.isAwardPackage() ? mSpecials.getAwardPackage().name : null));
        // The button belongs to the awards view, and its status is refreshed even when that row is
        // hidden.
        updateStatus(mAwards.getTakeAwardView());
    }

    private void updateDesText(TitleDescriptionView titleDescriptionView, String text) {
        // Null or empty text hides the whole row.
        boolean isEligible = ContainerUtil.hasData(text);
        titleDescriptionView.setVisibility(isEligible ? View.VISIBLE : View.GONE);
        if (isEligible) {
            titleDescriptionView.getDescriptionView().setText(text);
        }
    }

    @Override
    public void onGradient(int color) {
        // Guards against calls that come before onCreate has found the icon frame.
        if (mIconFrame != null) {
            mIconFrame.setBackgroundColor(color);
        }
    }

    private void showDataView() {
        mPtrFrame.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
    }

    private void showEmptyView() {
        showEmptyView(false);
    }

    private void showEmptyView(boolean loading) {
        mPtrFrame.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
        int resId = loading ? R.drawable.loading : R.drawable.icon_no_network;
        int strId = loading ? R.string.loading : R.string.no_network;
        EmptyViewHelper.setEmptyView(mEmptyView, resId, strId, loading);
        MvLog.info(this, "show empty view : loading %s", loading);
    }

    @Override
    public void onNetworkEvent(NetworkEvent networkEvent) {
        // Any other network event leaves the view unchanged.
        if (networkEvent == NetworkEvent.Disconnected) {
            showEmptyView();
        } else if (networkEvent == NetworkEvent.Connected) {
            showDataView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the pull handler set in onCreate.
        releasePtrFrameHandler(mPtrFrame);
    }
}
