/*
 * Binds a ranking list of RankInfoElement entries to rows showing rank number, name, level,
 * experience, avatar and a trend arrow. Each row's RankViewHolder fills its views in updateUI:
 * ranks 1 to 3 get medal backgrounds without text, other ranks below 11 get a plain badge with
 * white text, and ranks of 11 or more show orange text on no background. Avatars load
 * asynchronously through one PhotoLoader per adapter and are applied only if the row still shows
 * the same user icon.
 */
package com.xiaomi.vip.ui.rank;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.protocol.RankInfoElement;
import com.xiaomi.vip.ui.BaseListAdapter;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.ImageUtils;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.PhotoLoader;
import com.xiaomi.vip.utils.RankUtils;
import com.xiaomi.vip.utils.StringUtils;
import com.xiaomi.vip.utils.ViewHolderCreator;
import com.xiaomi.vip.utils.VipUtils;

import java.util.List;

public class RankListAdapter extends BaseListAdapter {
    /**
     * Rank numbers at or above this value show in the highlight colour with no badge background.
     */
    private static final long BIG_NUMBER_THRESHOLD = 11;

    /**
     * The wildcard type makes reads come back as Object, hence the cast in getView.
     */
    private List<? super RankInfoElement> mRankInfoList;

    /**
     * Maps ranks 1, 2 and 3 to medal drawables; any other key yields the default passed to get.
     */
    private final SparseIntArray mFrontDrawables = new SparseIntArray();
    /**
     * Per-drawable-id loaders that setRankNo consults before making a new one.
     */
    private final SparseArray<ImageUtils.DrawableLoader> mDrawablesLoaders = new SparseArray<>();
    private final PhotoLoader mPhotoLoader = new PhotoLoader(1);

    private final int mBigNumberColor;
    private final int mOtherNumberColor;
    private final String mExperiencePrefix;
    private final IHolderFactory mHolderFactory;

    public RankListAdapter(Context ctx) {
        super(ctx);

        mFrontDrawables.put(1, R.drawable.rank_1);
        mFrontDrawables.put(2, R.drawable.rank_2);
        mFrontDrawables.put(3, R.drawable.rank_3);

        mBigNumberColor = ctx.getResources().getColor(R.color.text_color_orange_6);
        mOtherNumberColor = Color.WHITE;
        // Label plus a space, so a score of 120 renders as the label, a space and 120.
        mExperiencePrefix = ctx.getResources().getString(R.string.exp) + " ";

        // Inner-class holders need the adapter instance, so the factory is created per adapter
        // rather than statically.
        mHolderFactory = ViewHolderCreator.createForInnerClass(this, RankViewHolder.class);
    }

    public void setRankInfoList(List<RankInfoElement> rankInfoList) {
        // Stores the caller's list reference; no change notification is sent here.
        mRankInfoList = rankInfoList;
        MvLog.debug(this, "setRankInfoList %s", ContainerUtil.getSize(rankInfoList));
    }

    @Override
    public int getCount() {
        return ContainerUtil.getSize(mRankInfoList);
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions yield null rather than an exception.
        return position >= 0 && position < getCount() ? mRankInfoList.get(position) : null;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        convertView = createItemView(convertView, mHolderFactory, R.layout.rank_list_item, viewGroup);
        RankViewHolder holder = (RankViewHolder) convertView.getTag();
        holder.updateUI((RankInfoElement) mRankInfoList.get(i));
        return convertView;
    }

    class RankViewHolder {
        TextView rankNo;
        TextView name;
        TextView level;
        TextView experience;
        ImageView icon;
        ImageView trend;

        RankViewHolder(View root) {
            rankNo = (TextView) root.findViewById(R.id.rank_no);
            name = (TextView) root.findViewById(R.id.name);
            level = (TextView) root.findViewById(R.id.level);
            experience = (TextView) root.findViewById(R.id.experience);
            icon = (ImageView) root.findViewById(R.id.photo);
            trend = (ImageView) root.findViewById(R.id.growth_trend);
        }

        void updateUI(final RankInfoElement rankInfo) {
            long rankSeq = getRankSeq(rankInfo);
            setRankNo(rankInfo, rankSeq);
            name.setText(getName(rankInfo));
            level.setText(getLevel(rankInfo));
            experience.setText(getExp(rankInfo));

            // The tag marks which user icon this row currently expects; rows are recycled, so a
            // photo that finishes after the row was rebound to another entry is ignored in the
            // callback.
            icon.setTag(rankInfo.userIcon);
            mPhotoLoader.loadPhoto(rankInfo, new PhotoLoader.OnPhotoLoadedListener() {
                @Override
                public void onPhotoLoaded(RankInfoElement rankInfoElement, Bitmap bitmap) {
                    Object tag = icon.getTag();
                    if (tag instanceof String) {
                        String tagStr = (String) tag;
                        if (StringUtils.equals(tagStr, rankInfoElement.userIcon)) {
                            icon.setImageBitmap(bitmap);
                        }
                    }
                }
            });

            // A last rank of 0 clears the trend image; otherwise the arrow comes from
            // getTrendDrawable.
            if (rankInfo.getLastRank() == 0) {
                trend.setImageResource(0);
            } else {
                ImageUtils.setDrawable(trend, new ImageUtils.DrawableLoader() {
                    @Override
                    public Drawable load() {
                        return getContext().getResources().getDrawable(getTrendDrawable(rankInfo));
                    }
                });
            }
        }

        private void setRankNo(RankInfoElement rankInfo, long rankSeq) {
            // Worked cases: rank 2 gives rank_2 and empty text; rank 7 finds no medal, so it gets
            // rank_normal_sign with a white "7"; rank 15 is big, so no background and an orange
            // "15"; rank 0 also falls to the normal sign.
            int bgId = isBigNumber(rankSeq) ? 0 : mFrontDrawables.get((int) rankSeq, 0);

            boolean isFrontNumbers = bgId != 0;
            boolean isBigNumber = isBigNumber(rankSeq);

            if (!isFrontNumbers && !isBigNumber) {
                bgId = R.drawable.rank_normal_sign;
            }

            if (bgId != 0) {
                // Looks up a loader for this drawable id, otherwise creates one that fetches the
                // drawable from resources.
                ImageUtils.DrawableLoader loader = mDrawablesLoaders.get(bgId);
                if (loader == null) {
                    final int drawableId = bgId;
                    loader = new ImageUtils.DrawableLoader() {
                        @Override
                        public Drawable load() {
                            return getContext().getResources().getDrawable(drawableId);
                        }
                    };
                }
                ImageUtils.setBackground(rankNo, loader);
            } else {
                rankNo.setBackground(null);
            }

            // Medal ranks rely on the image alone; every other rank shows its number, and the
            // colour is set each time so a recycled row does not keep the previous colour.
            if (isFrontNumbers) {
                rankNo.setText("");
            } else {
                rankNo.setText(getRankNo(rankInfo));
                rankNo.setTextColor(isBigNumber ? mBigNumberColor : mOtherNumberColor);
            }
        }

        private boolean isBigNumber(long seq) {
            return seq >= BIG_NUMBER_THRESHOLD;
        }

        long getRankSeq(RankInfoElement rankInfo) {
            return rankInfo.currentRank;
        }

        String getRankNo(RankInfoElement rankInfo) {
            return String.valueOf(getRankSeq(rankInfo));
        }

        String getName(RankInfoElement rankInfo) {
            return rankInfo.userName;
        }

        String getLevel(RankInfoElement rankInfo) {
            return VipUtils.getLevelString(getLevelInt(rankInfo));
        }

        int getLevelInt(RankInfoElement rankInfo) {
            return rankInfo.userLevel;
        }

        String getExp(RankInfoElement rankInfo) {
            return mExperiencePrefix + rankInfo.getRankScore();
        }

        int getTrendDrawable(RankInfoElement rankInfo) {
            long trend = RankUtils.getRankTrend(rankInfo);
            // A negative trend means rank_down, zero rank_keep and positive rank_up.
            return trend < 0 ? R.drawable.rank_down : trend == 0 ? R.drawable.rank_keep : R.drawable.rank_up;
        }
    }
}
