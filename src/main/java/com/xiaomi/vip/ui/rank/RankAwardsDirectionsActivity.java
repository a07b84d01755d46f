/*
 * Shows the rank awards directions page: tagged text with an optional title and a top image scaled
 * to the text width. Loading first reads data through VipModel's loader and renders it, then asks
 * RequestHelper whether a network request is needed, passing the loaded data only if it rendered.
 * A response of type RANK_AWARD_DIRECTION arriving in onResult renders through the same
 * showContentData. A network reconnect restarts loading unless one is already running.
 */
package com.xiaomi.vip.ui.rank;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.SimpleImageLoader;
import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.protocol.RankAwardsDirectionInfo;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.service.NetworkEvent;
import com.xiaomi.vip.ui.BaseActivity;
import com.xiaomi.vip.ui.textutils.TaggedTextParser;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.EmptyViewHelper;
import com.xiaomi.vip.utils.ImageUtils;
import com.xiaomi.vip.utils.RequestHelper;
import com.xiaomi.vip.utils.UiUtils;

public class RankAwardsDirectionsActivity extends BaseActivity {

    private TextView mContentView;
    private View mEmptyView;

    /**
     * Loads the icon shown above the directions text.
     */
    private SimpleImageLoader mImageLoader = new SimpleImageLoader();
    /**
     * Tracks whether a load is running so onCreate and reconnect events do not start overlapping
     * loads.
     */
    private LoadCacheOrRequestHelper mHelper = new LoadCacheOrRequestHelper();

    @Override
    public void onResult(RequestType requestType, VipResponse vipResponse,
                         Object... requestParams) {
        // Only successful responses of this request type that carry a RankAwardsDirectionInfo are
        // rendered; other results are ignored.
        if (requestType == RequestType.RANK_AWARD_DIRECTION
                && vipResponse.isSuccess() && vipResponse.value instanceof RankAwardsDirectionInfo) {
            RankAwardsDirectionInfo rankAwardsDirectionInfo =
                    (RankAwardsDirectionInfo) vipResponse.value;
            showContentData(rankAwardsDirectionInfo);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rank_awards_directions);
        mContentView = (TextView) findViewById(R.id.directions);
        mEmptyView = findViewById(R.id.empty);

        mHelper.start();
    }

    private void showContentView() {
        // Only hides the empty view; the text view's own visibility is never changed.
        mEmptyView.setVisibility(View.GONE);
    }

    private void showEmptyView() {
        EmptyViewHelper.setEmptyView(mEmptyView, R.drawable.icon_no_network, R.string.no_achievements);
        mEmptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onNetworkEvent(NetworkEvent networkEvent) {
        if (networkEvent == NetworkEvent.Connected) {
            mHelper.start();
        }
    }

    private class LoadCacheOrRequestHelper {
        /**
         * Set when a load starts and cleared in onLoaded, so start does nothing while a load is
         * pending.
         */
        private boolean mIsRunning;

        public boolean isRunning() {
            return mIsRunning;
        }

        public void start() {
            if (!isRunning()) {
                startForce();
            }
        }

        public void startForce() {
            mIsRunning = true;
            VipModel.loadRankAwardsDirectionInfo(new VipModel.ModelDataLoader<RankAwardsDirectionInfo>() {
                @Override
                public void onLoaded(RankAwardsDirectionInfo data) {
                    mIsRunning = false;
                    // Valid content is passed along so RequestHelper can decide using it; null is
                    // passed when nothing could be shown.
                    boolean hasValidContent = showContentData(data);
                    RequestHelper.sendNoArgRequestIfNeed(RankAwardsDirectionsActivity.this,
                            RequestType.RANK_AWARD_DIRECTION, hasValidContent ? data : null);
                }
            });
        }
    }

    private boolean showContentData(RankAwardsDirectionInfo data) {
        boolean shown = false;
        if (data == null) {
            showEmptyView();
        } else {
            String title = data.awardNoticeTitle;
            // The action bar title changes only when the data has a non-empty title, even if the
            // notice itself is empty.
            if (ContainerUtil.hasData(title)) {
                super.setActionBarTitle(title); // update action bar title
            }

            String awardDirection = data.awardNotice;
            if (ContainerUtil.isEmpty(awardDirection)) {
                showEmptyView();
            } else {
                mContentView.setText(TaggedTextParser.parseTaggedText(this, awardDirection));
                showContentView();
                mImageLoader.load(RankAwardsDirectionsActivity.this, data.awardNoticeIcon,
                        new SimpleImageLoader.OnImageLoadedHandler() {
                            @Override
                            public void onLoaded(Object tag, final Bitmap result) {
                                final BitmapDrawable top = ImageUtils.bitmapToDrawable(getContext(), result);
                                // Waits for layout so the content view has a real width before the
                                // drawable is sized.
                                UiUtils.waitLayoutComplete(new UiUtils.OnLayoutCompleteListener() {
                                    @Override
                                    public void onLayoutComplete(boolean wasLayoutComplete) {
                                        // Usable width is the view width minus left and right
                                        // padding.
                                        int width =
                                                  mContentView.getWidth()
                                                - mContentView.getPaddingLeft()
                                                - mContentView.getPaddingRight();
                                        // Height keeps the bitmap's aspect ratio: a 300x150 bitmap
                                        // in a 600 px width gives 150 * 600 / 300 = 300 px.
                                        top.setBounds(0, 0, width,
                                                result.getHeight() * width / result.getWidth());
                                        mContentView.setCompoundDrawables(null, top, null, null);
                                    }
                                }, mContentView);
                            }
                        });
                // True only when notice text was rendered; null data or an empty notice return
                // false.
                shown = true;
            }
        }
        return shown;
    }
}
