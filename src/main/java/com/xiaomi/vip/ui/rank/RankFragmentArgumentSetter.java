/*
 * Configures a GenericRankFragment as either the overall or the weekly rank list, choosing by the
 * fragment's "Tab" argument, and for the weekly list adds a clickable banner header to the
 * ListView. The header is built from the list's extension data, either as one full image or as an
 * icon plus caption, and is attached only after its image loads asynchronously. mBanner and
 * mHeader record the banner and view currently attached, so clearOldHeaderIfChanged can replace a
 * header when the banner changes and skip a duplicate when it has not. Both click paths start an
 * activity through the stored context.
 */
package com.xiaomi.vip.ui.rank;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.SimpleImageLoader;
import com.xiaomi.vip.model.rank.GlobalRankListDataReader;
import com.xiaomi.vip.model.rank.WeeklyRankListDataReader;
import com.xiaomi.vip.protocol.RankInfoElement;
import com.xiaomi.vip.protocol.WeeklyScoreRank;
import com.xiaomi.vip.protocol.WeeklyScoreRankExt;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.ImageUtils;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.RankUtils;
import com.xiaomi.vip.utils.StringUtils;
import com.xiaomi.vip.utils.UiUtils;
import com.xiaomi.vip.utils.VipUtils;

public class RankFragmentArgumentSetter {
    /**
     * Banner whose header is currently attached; it is set only inside a load callback, together
     * with mHeader, so the two always describe the same header.
     */
    private WeeklyScoreRankExt mBanner;
    private View mHeader;

    private Context mContext;

    public RankFragmentArgumentSetter(Context context) {
        mContext = context;
    }

    /**
     * A null Bundle, a missing "Tab" value or any non-weekly value falls through to the overall
     * list; the weekly match ignores case. The raw-typed fragment lets one reference reach both
     * typed setters.
     */
    public void setArgument(GenericRankFragment fragment) {
        Bundle arguments = fragment.getArguments();
        String tabKey = arguments == null ? null : arguments.getString("Tab");
        if (StringUtils.equalsIgnoreCase(tabKey, RankActivity.TAB_VALUE_WEEKLY)) {
            setWeekly(fragment);
        } else {
            setOverall(fragment);
        }
    }

    public void setOverall(GenericRankFragment<RankInfoElement> fragment) {
        fragment.initialize(RankInfoElement.class, new GlobalRankListDataReader());
    }

    /**
     * Besides the data reader, the weekly list gets plural resources for moving up or down, an
     * arrow drawable, a click handler for the user's own rank and a hook that receives extension
     * data when the list renders.
     */
    public void setWeekly(GenericRankFragment<WeeklyScoreRank> fragment) {
        fragment.initialize(WeeklyScoreRank.class, new WeeklyRankListDataReader());
        fragment.initializeResources(R.plurals.weekly_rank_up_by, R.plurals.weekly_rank_down_by, R.drawable.arrow_right);
        fragment.setOnMyRankClickedListener(new GenericRankFragment.OnMyRankClickedListener() {
            @Override
            public void onMyRankClicked() {
                Intent intent = new Intent(getContext(), WeeklyRankActivity.class);
                VipUtils.startActivity(getContext(), intent);
            }
        });
        fragment.setOnRenderExtensionDataListener(new GenericRankFragment.OnRenderExtensionDataListener() {
            @Override
            public void onRenderExtensionData(final Object extensionData, RankListAdapter adapter, ListView listView) {
                // The header is tried only when the list has no header yet, the extension data is
                // a WeeklyScoreRankExt and the adapter has rows, so an empty list or a repeat
                // render adds nothing.
                if (listView.getHeaderViewsCount() == 0 && extensionData instanceof WeeklyScoreRankExt && adapter.getCount() != 0) {
                    setWeekRankListHeaderView(listView, (WeeklyScoreRankExt) extensionData);
                }
            }
        });
    }

    private Context getContext() {
        return mContext;
    }

    private void setWeekRankListHeaderView(final ListView listView, final WeeklyScoreRankExt ext) {
        // First check, before any inflation: returns early when a header for the same banner is
        // already shown.
        if (!clearOldHeaderIfChanged(listView, ext)) return;

        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RankAwardsDirectionsActivity.class);
                VipUtils.startActivity(getContext(), intent);
            }
        };

        SimpleImageLoader loader = new SimpleImageLoader();
        // A full image URL takes precedence; the icon-and-caption form is used only when both
        // iconUrl and caption have data, and with neither no header is built.
        if (ContainerUtil.hasData(ext.fullUrl)) {
            MvLog.info(this, "add header by full url way");
            final ImageView imageView = (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.weekly_rank_list_full_image_header, listView, false);

            loader.load(this, ext.fullUrl, new SimpleImageLoader.OnImageLoadedHandler() {
                @Override
                public void onLoaded(Object tag, Bitmap result) {
                    // Checked again because the image arrives later; a header for the same banner
                    // may have been attached in the meantime, or an older one must be removed
                    // first.
                    if (clearOldHeaderIfChanged(listView, ext)) {
                        MvLog.info(this, "add header by full url way suc");

                        imageView.setImageBitmap(result);
                        listView.addHeaderView(imageView);
                        imageView.setOnClickListener(listener);
                        // Recorded only once the header is really in the list, which is what later
                        // checks compare against.
                        mBanner = ext;
                        mHeader = imageView;
                    }
                }
            });
        } else if (ContainerUtil.hasData(ext.iconUrl) && ContainerUtil.hasData(ext.caption)) {
            MvLog.info(this, "add headerContent by icon and caption way");

            final View header = LayoutInflater.from(getContext()).inflate(R.layout.weekly_rank_list_icon_text_header, listView, false);
            final TextView headerContent = (TextView) header.findViewById(R.id.header_text_view);

            // parseColor falls back to 0, so a missing or unparseable colour keeps the layout's
            // own; a colour that parses to 0 is treated the same way.
            int color = UiUtils.parseColor(ext.bgColor, 0);
            if (color != 0) {
                headerContent.setBackgroundColor(color);
            }

            color = UiUtils.parseColor(ext.captionColor, 0);
            if (color != 0) {
                headerContent.setTextColor(color);
            }

            UiUtils.setTaggedText(getContext(), headerContent, ext.caption, false);

            loader.load(this, ext.iconUrl, new SimpleImageLoader.OnImageLoadedHandler() {
                @Override
                public void onLoaded(Object tag, Bitmap result) {
                    if (clearOldHeaderIfChanged(listView, ext)) {
                        // The log records whether the bitmap and the drawable made from it are
                        // non-null; the header is added either way, with whatever drawable
                        // results.
                        BitmapDrawable bitmapDrawable = ImageUtils.bitmapToDrawable(getContext(), result);

                        MvLog.info(this, "add headerContent by icon and caption way suc %s %s",
                                result != null, bitmapDrawable != null);

                        headerContent.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, null, null);
                        listView.addHeaderView(header);
                        header.setOnClickListener(listener);

                        mBanner = ext;
                        mHeader = header;
                    }
                }
            });
        }
    }

    // Removes the current header if the banner changed; returns whether a header should be added.
    private boolean clearOldHeaderIfChanged(final ListView listView, final WeeklyScoreRankExt ext) {
        // Example: with no header yet the result is true; with a header for the same banner it is
        // false; with a header for a different banner that header is removed, mHeader cleared and
        // the result is true.
        boolean needAdd = true;

        // The comparison is delegated to RankUtils.isSameBanner, which receives mBanner even while
        // it is still null.
        if (!RankUtils.isSameBanner(mBanner, ext) && mHeader != null) {
            listView.removeHeaderView(mHeader);
            mHeader = null;
        } else if (mHeader != null) {
            needAdd = false;
        }

        return needAdd;
    }
}
