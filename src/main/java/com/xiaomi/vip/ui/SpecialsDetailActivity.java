/*
 * Shows the details of one Specials item passed in the launching intent: icon, title, expiry time,
 * a state button, and eligibility, description and award sections. onCreate binds every view and
 * then updateUI fills them from mSpecials through SpecialsUtils helpers. Tapping the button hands
 * the item to SpecialsUtils.processSpecialButtonClick, and a result of 1 sets
 * mPendingRefreshOnTakeAwardResponse. A later TAKE_AWARDED_PACKAGE result in onResult then writes
 * the returned awards and status back into mSpecials and redraws the award-related sections.
 * Network events switch between the pull-to-refresh content and an empty view.
 */
package com.xiaomi.vip.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.protocol.AwardInfo;
import com.xiaomi.vip.protocol.AwardPackage;
import com.xiaomi.vip.protocol.AwardTaskInfo;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.Specials;
import com.xiaomi.vip.protocol.SpecialsExtInfo;
import com.xiaomi.vip.service.NetworkEvent;
import com.xiaomi.vip.ui.widget.TitleDescriptionView;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.FileServerImageLoader;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.SpecialsUtils;
import com.xiaomi.vip.utils.VipPullToRefreshHandler;
import com.xiaomi.vip.utils.VipUtils;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.io.Serializable;

public class SpecialsDetailActivity extends BaseActivity {
    private PtrClassicFrameLayout mPtrFrame;
    private ViewGroup mIconFrame;
    private ImageView mIcon;
    private TextView mTitle;
    private TextView mExpiredTime;
    private TextView mTake;
    private TitleDescriptionView mEligible;
    private TitleDescriptionView mDescription;
    private TitleDescriptionView mAwards;
    private Specials mSpecials;
    private View mEmptyView;
    private FileServerImageLoader mFileServerImageLoader;
    /**
     * Set when a button click started an award request; it gates onResult so that only a response
     * expected by this screen is applied, and it is cleared once the returned awards are stored.
     */
    private boolean mPendingRefreshOnTakeAwardResponse;

    @Override
    public void onResult(RequestType type, VipResponse res, Object... requestParams) {
        // Both conditions must hold: results of other request types, and award responses that
        // arrive when no click set the flag, are ignored. A response whose value is not an
        // AwardTaskInfo leaves the flag set.
        if (type == RequestType.TAKE_AWARDED_PACKAGE && mPendingRefreshOnTakeAwardResponse) { // requested by this activity
            if (res.value instanceof AwardTaskInfo) {
                AwardInfo[] info = ((AwardTaskInfo) res.value).awards;
                updateAwardsInUIImmediately(info, ((AwardTaskInfo) res.value).taskStatus);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The item arrives serialized under the "Specials" key; a missing extra, or one of another
        // type, finishes the activity before the layout is set or any view is bound.
        Serializable arg = getIntent().getSerializableExtra("Specials");

        if (!(arg instanceof Specials)) {
            MvLog.error(this, "missing arg or unexpected arg %s", arg);
            finish();
            return;
        }

        setContentView(2130903094);

        mSpecials = (Specials) arg;

        MvLog.info(this, "privilege detail for %s", mSpecials);

        mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.ptr_frame);
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        // The refresh gesture is wired up, but the handler completes the refresh straight away
        // without reloading anything; the header only records its last update time against this
        // activity.
        mPtrFrame.setPtrHandler(new VipPullToRefreshHandler(null) {
            @Override
            public void onRefreshBegin(PtrFrameLayout frameLayout) {
                mPtrFrame.refreshComplete();
            }
        });
        // empty view
        mEmptyView = findViewById(R.id.empty);

        mIconFrame = (ViewGroup) findViewById(R.id.icon_frame);
        // Level defaults to 0 when the caller omits it, and it selects the background color of the
        // icon frame.
        int level = getIntent().getIntExtra("Level", 0);
        mIconFrame.setBackgroundColor(VipUtils.getTabColorValue(this, level));

        mIcon = (ImageView) findViewById(R.id.icon);

        mTitle = (TextView) findViewById(2131427380);

        if (SpecialsUtils.isGrayed(mSpecials))
            mTitle.setTextColor(getResources().getColor(2131034170));

        mExpiredTime = (TextView) findViewById(R.id.expired_time);

        mTake = (TextView) findViewById(R.id.take);
        mTake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int res = SpecialsUtils.processSpecialButtonClick(SpecialsDetailActivity.this, mSpecials);

                // Only a return of 1 sets the pending flag; with any other value onResult ignores
                // the next award response.
                if (res == 1)
                    mPendingRefreshOnTakeAwardResponse = true;
            }
        });

        mEligible = (TitleDescriptionView) findViewById(R.id.eligible);
        mDescription = (TitleDescriptionView) findViewById(2131427459);
        mAwards = (TitleDescriptionView) findViewById(R.id.awards);

        updateUI();
    }

    /**
     * Must run after onCreate has bound all views, because each step writes into one of them using
     * the current mSpecials.
     */
    private void updateUI() {
        updateIcon();
        updateTitle();
        updateStatus();
        updateExpiredTime();
        updateEligibleDescriptionAndAwards();
    }

    private void updateIcon() {
        if (mFileServerImageLoader == null)
            mFileServerImageLoader = new FileServerImageLoader(this, getPicasso());

        SpecialsUtils.setIcon(this, mFileServerImageLoader, mIcon, mSpecials, null);
    }

    private void updateStatus() {
        Specials privilege = mSpecials;
        // -1 stands for a specials without an award package and is passed to the state helpers as
        // its status.
        int stat = privilege.getAwardPackage() != null ? privilege.getAwardPackage().stat : -1;
        SpecialsExtInfo detail = privilege.getExtension();

        updateStatus(detail, stat);
    }

    private void updateStatus(SpecialsExtInfo detail, int stat) {
        String msg = SpecialsUtils.getStateString(this, detail, stat);
        // An empty state string hides the button entirely; otherwise a color of 0 keeps the
        // button's current text color.
        mTake.setVisibility(ContainerUtil.isEmpty(msg) ? View.GONE : View.VISIBLE);
        if (!ContainerUtil.isEmpty(msg)) {
            int color = SpecialsUtils.getButtonTextColor(this, detail, stat);
            if (color != 0)
                mTake.setTextColor(color);

            mTake.setText(msg);
        }
    }

    private void updateExpiredTime() {
        mExpiredTime.setText(SpecialsUtils.getReadableExpireTime(this, mSpecials, true));
    }

    private void updateTitle() {
        mTitle.setText(SpecialsUtils.getTitle(mSpecials));
    }

    private void updateEligibleDescriptionAndAwards() {
        boolean hasDetail = mSpecials.hasExtension(false);
        SpecialsExtInfo detail = mSpecials.getExtension();

        // A section is hidden when its text is null or empty. Without an extension, eligibility
        // and description are hidden, and the awards section falls back to the first award name of
        // the award package, or is hidden when there is no package.
        updateDesText(mEligible, hasDetail ? detail.eligibility : null);
        updateDesText(mDescription, hasDetail ? detail.detail : null);
        updateDesText(mAwards, hasDetail ? detail.award :
                mSpecials.isAwardPackage() ? mSpecials.getAwardPackage().getFirstAwardName() : null);

    }

    /**
     * Called from onResult with the response's awards and task status. It redraws only the
     * eligibility, description and awards sections, leaving the button text as it was. It clears
     * the pending flag, so further award responses are ignored until the next click.
     */
    private void updateAwardsInUIImmediately(AwardInfo[] data, int stat) {
        // store the returned awards and status in the specials and refresh the UI right away
        if (!mSpecials.isAwardPackage())
            mSpecials.specialTask = new AwardPackage();

        mSpecials.getAwardPackage().awards = data;
        mSpecials.getAwardPackage().stat = stat;
        updateEligibleDescriptionAndAwards();
        mPendingRefreshOnTakeAwardResponse = false;
    }

    private void updateDesText(TitleDescriptionView v, String text) {
        boolean hasData = ContainerUtil.hasData(text);
        v.setVisibility(hasData ? View.VISIBLE : View.GONE);

        if (hasData)
            v.getDescriptionView().setText(text);
    }

    private void showDataView() {
        mPtrFrame.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
    }

    private void showEmptyView() {
        mPtrFrame.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);

        VipUtils.setEmptyView(mEmptyView, 2130837606, 2131099706);
    }

    @Override
    public void onNetworkEvent(NetworkEvent event) {
        // Disconnected swaps the content for the empty view and Connected restores it; any other
        // event leaves the screen unchanged.
        if (event == NetworkEvent.Disconnected) {
            showEmptyView();
        } else if (event == NetworkEvent.Connected) {
            showDataView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the refresh handler that onCreate attached, after the base class teardown.
        releasePtrFrameHandler(mPtrFrame);
    }

}
