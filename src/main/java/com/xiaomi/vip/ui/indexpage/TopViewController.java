/*
 * Drives the header at the top of the index page. initialize binds the header views from the
 * activity. After that, updateUserInfo takes one IndexPageUserInfo and passes it to helpers that
 * fill in the name and level, tint and animate the experience bar, load up to four badges, set the
 * photo and level icon, set the hint icon and show the boost button. initialize must run first,
 * because the other methods use the fields it sets. The last info shown is kept so the next call
 * can tell whether experience changed. Images are written to their views later, from loader
 * callbacks.
 */
package com.xiaomi.vip.ui.indexpage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.SimpleImageLoader;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.protocol.Achievement;
import com.xiaomi.vip.protocol.IndexPageUserInfo;
import com.xiaomi.vip.protocol.RankInfoElement;
import com.xiaomi.vip.ui.AchievementActivity;
import com.xiaomi.vip.ui.BaseActivity;
import com.xiaomi.vip.ui.buff.UpgradeBoostActivity;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.ImageUtils;
import com.xiaomi.vip.utils.IndexPageUtils;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.PhotoLoader;
import com.xiaomi.vip.utils.ProgressAnimationHelper;
import com.xiaomi.vip.utils.ProtoUtils;
import com.xiaomi.vip.utils.StringUtils;
import com.xiaomi.vip.utils.TypefaceUtils;
import com.xiaomi.vip.utils.UiUtils;
import com.xiaomi.vip.utils.VipUtils;

public class TopViewController {

    /**
     * Resource ids of the badge slots. The array's length sets the size of mAchievements and the
     * most badges that can be shown.
     */
    private static final int[] ACHIEVEMENTS_LIST_IDS = {
            R.id.achievement_icon_1, R.id.achievement_icon_2,
            R.id.achievement_icon_3, R.id.achievement_icon_4
    };

    private TextView mTitle;
    /**
     * mLevel holds the level number. mLevelSign holds the "Lv" label, whose right margin depends
     * on how many digits the level has.
     */
    private TextView mLevel,mLevelSign;
    private ProgressBar mExpProgress;
    private TextView mExpInfo;
    private TextView mHintIcon;
    private TextView mAccelerateBtn;

    /**
     * The previous info shown, which showProgressUI compares against to decide whether to animate.
     */
    private IndexPageUserInfo mIndexPageUserInfo;

    /**
     * Created on the first showProgressUI call and reused after that.
     */
    private ProgressAnimationHelper mProgressAnimationHelper = null;

    private BaseActivity mActivity;
    private ImageView mPhoto;
    private ImageView[] mAchievements = new ImageView[ACHIEVEMENTS_LIST_IDS.length];
    private ImageView mLevelIcon;
    private TextView mName;
    private PhotoLoader mPhotoLoader;
    private SimpleImageLoader mImageLoader;

    /**
     * Looks up the header views once. The accelerate button is not looked up here; updateBuff
     * looks it up on every call.
     */
    public void initialize(final BaseActivity activity) {
        MvLog.debug(this, "initializeTopCtl");
        mActivity = activity;
        mPhoto = (ImageView) activity.findViewById(R.id.photo);
        mLevelIcon = (ImageView) activity.findViewById(R.id.level_icon);
        mName = (TextView) activity.findViewById(R.id.user_name);
        mTitle = (TextView) activity.findViewById(R.id.user_title);
        // A click anywhere on the achievement strip opens AchievementActivity; the single badges
        // have no listeners of their own.
        mActivity.findViewById(R.id.achievement_list_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(activity, AchievementActivity.class);
                VipUtils.startActivity(activity, intent);
            }
        });

        for (int i = 0; i < ACHIEVEMENTS_LIST_IDS.length; ++i) {
            mAchievements[i] = (ImageView) activity.findViewById(ACHIEVEMENTS_LIST_IDS[i]);
        }

        mLevel = (TextView) activity.findViewById(R.id.level_value);
        mLevelSign = (TextView) activity.findViewById(R.id.level_sign);
        mLevelSign.setText("Lv");
        // If the custom typeface is unavailable, the level keeps the view's default typeface.
        final Typeface typeface = TypefaceUtils.getMiuiExLightTypeface();
        if (typeface != null) {
            mLevel.setTypeface(typeface);
        }

        mExpProgress = (ProgressBar) activity.findViewById(R.id.exp_progress);
        mExpInfo = (TextView) activity.findViewById(R.id.exp_info);
        mHintIcon = (TextView) activity.findViewById(R.id.hint_icon);

        final int margin = mActivity.getResources().getDimensionPixelSize(R.dimen.small_margin_8);
        final int transparent = mActivity.getResources().getColor(R.color.black_alpha_00);
        mPhotoLoader = new PhotoLoader(margin, transparent);
        mImageLoader = new SimpleImageLoader();
    }

    /**
     * Builds the boost label from the model's total buff. For example, a buff of 15 gives the
     * accelerate string followed by "15%". Zero or a negative value gives null, so the caller has
     * no cached label to fall back on.
     */
    private String getCachedBuff() {
        final int buff = VipModel.getTotalBuff();
        MvLog.debug(this, "cached total buff %s", buff);
        if (buff > 0) {
            return mActivity.getString(R.string.accelerate) + buff + "%";
        }
        return null;
    }

    /**
     * Shows the button only when buff has data and hides it otherwise. The text and listener are
     * set again each time it is shown.
     */
    public void updateBuff(final String buff) {
        final boolean showBuff = StringUtils.hasData(buff);
        mAccelerateBtn = (TextView) mActivity.findViewById(R.id.accelerate);
        UiUtils.showOrHide(mAccelerateBtn, showBuff);
        MvLog.debug(this, "show buff %s %s", showBuff, buff);
        if (showBuff) {
            mAccelerateBtn.setText(buff);
            mAccelerateBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VipUtils.startActivity(mActivity, new Intent(mActivity, UpgradeBoostActivity.class));
                }
            });
        }
    }

    /**
     * The name comes from the local profile and overwrites the one set by updateBriefTextUI,
     * because updateUserInfo calls this method later. The photo loads asynchronously, while the
     * level icon is set at once. With no profile URL the default photo is used.
     */
    public void updateUserImageAndName(final int userLevel) {
        final ImageUtils.UserProfileInfo profileInfo = ImageUtils.getUserProfileInfo(mActivity);
        mName.setText(profileInfo.userName);

        MvLog.info(this, "load user profile %s", profileInfo.url);

        if (ContainerUtil.hasData(profileInfo.url)) {
            final RankInfoElement userInfo = new RankInfoElement();
            userInfo.userIcon = profileInfo.url;
            userInfo.userLevel = userLevel;
            // The level travels with the icon URL in a throwaway RankInfoElement. The callback
            // writes the bitmap whenever it arrives.
            mPhotoLoader.loadPhoto(userInfo, new PhotoLoader.OnPhotoLoadedListener() {
                @Override
                public void onPhotoLoaded(RankInfoElement userInfo, Bitmap photo) {
                    mPhoto.setImageBitmap(photo);
                }
            });
        } else {
            ImageUtils.setDrawable(mPhoto, R.drawable.default_photo, mActivity);
        }
        ImageUtils.setDrawable(mLevelIcon, VipUtils.getLevelIconDrawable(userLevel), mActivity);
    }

    /**
     * A null argument is ignored and leaves every view as it was. A buff sent by the server is
     * preferred; if there is none, the cached total buff is used.
     */
    public void updateUserInfo(IndexPageUserInfo indexPageUserInfo) {
        if (indexPageUserInfo != null) {
            MvLog.debug(this, "updateUserInfo");
            updateBriefTextUI(indexPageUserInfo);
            showProgressUI(indexPageUserInfo);
            updateAchievements(indexPageUserInfo);
            updateUserImageAndName(indexPageUserInfo.level);
            loadHintIcon(indexPageUserInfo);
            adjustLevelViewPosition(indexPageUserInfo);
            updateBuff(StringUtils.getFirstNonEmpty(indexPageUserInfo.buff, getCachedBuff()));
        }
    }

    private void updateBriefTextUI(IndexPageUserInfo indexPageUserInfo) {
        mName.setText(indexPageUserInfo.name);
        // The title is hidden on every update, whatever data arrives.
        mTitle.setVisibility(View.GONE);
        mLevel.setText(String.valueOf(indexPageUserInfo.level));
    }

    private void showProgressUI(IndexPageUserInfo indexPageUserInfo) {
        // The comparison must run before mIndexPageUserInfo is replaced. On the first call the
        // previous value is null.
        boolean notEquals = !IndexPageUtils.isSameExperience(indexPageUserInfo, mIndexPageUserInfo);
        mIndexPageUserInfo = indexPageUserInfo;

        // The cast assumes the bar's drawable is a LayerDrawable. Only the android.R.id.progress
        // layer is tinted with the level colour, and SRC_IN keeps that layer's shape.
        LayerDrawable progressDrawable = (LayerDrawable) mExpProgress.getProgressDrawable();
        if (progressDrawable != null) {
            Drawable drawable = progressDrawable.findDrawableByLayerId(android.R.id.progress);
            if (drawable != null) {
                int levelColorValue = VipUtils.getLevelColorValue(mActivity, indexPageUserInfo.level);
                drawable.setColorFilter(levelColorValue, PorterDuff.Mode.SRC_IN);
            }
        }

        MvLog.info(this, "userScore %s, totalScoreToNextLevel %s", indexPageUserInfo.userScore,
                indexPageUserInfo.totalScoreToNextLevel);

        if (mProgressAnimationHelper == null) {
            mProgressAnimationHelper = new ProgressAnimationHelper(mActivity) {
                @Override
                public void onUpdateProgressUI(long userScore, long remaining) {
                    // With a max of 1000, the bar moves in steps of a tenth of a percent.
                    // getPercent scales score against remaining for that max.
                    int max = 1000;
                    mExpProgress.setMax(max);
                    mExpProgress.setProgress(ProgressAnimationHelper.getPercent(userScore, remaining, max));
                    mExpInfo.setText(VipUtils.getExperienceExpression(remaining, userScore));
                }
            };
        }

        // Total-to-next-level comes first and user score second, the reverse of the callback's
        // parameter order. The third argument asks for animation only when experience changed.
        mProgressAnimationHelper.show(indexPageUserInfo.totalScoreToNextLevel, indexPageUserInfo.userScore,
                notEquals);
    }

    /**
     * Sets the right margin of the "Lv" label by digit count. For example, level 9 uses
     * large_margin_5 and level 10 uses small_margin_5.
     */
    private void adjustLevelViewPosition(IndexPageUserInfo indexPageUserInfo) {
        ViewGroup.LayoutParams layoutParams = mLevelSign.getLayoutParams();
        // Layouts whose params are not MarginLayoutParams are left unchanged.
        if(layoutParams !=null && layoutParams instanceof ViewGroup.MarginLayoutParams){
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
            marginLayoutParams.rightMargin = mActivity.getResources().getDimensionPixelSize(
                    indexPageUserInfo.level < 10 ? R.dimen.large_margin_5 : R.dimen.small_margin_5);
            mLevelSign.setLayoutParams(marginLayoutParams);
        }
    }

    private void loadHintIcon(IndexPageUserInfo indexPageUserInfo) {
        // The text is the trafficPisces count. The icon beside it is the server one, or the
        // traffic drawable when there is no URL or loading fails.
        mHintIcon.setText(String.valueOf(indexPageUserInfo.trafficPisces));
        if (ContainerUtil.isEmpty(indexPageUserInfo.hintIconUrl)) {
            mHintIcon.setCompoundDrawablesWithIntrinsicBounds(R.drawable.traffic, 0, 0, 0);
        } else {
            mImageLoader.load(null, indexPageUserInfo.hintIconUrl, new SimpleImageLoader.OnImageLoadedHandler() {
                @Override
                public void onLoaded(Object tag, Bitmap result) {
                    // setCompoundDrawables draws using the bounds the drawable already has. It
                    // does not apply intrinsic bounds the way the fallback call does.
                    mHintIcon.setCompoundDrawables(
                            ImageUtils.bitmapToDrawable(mActivity, result), null, null, null);
                }

                @Override
                public void onFailed(Object tag, int reason) {
                    mHintIcon.setCompoundDrawablesWithIntrinsicBounds(R.drawable.traffic, 0, 0, 0);
                }
            });
        }
    }

    /**
     * Fills the first min(4, badge count) slots and hides the rest. For example, with 2 badges,
     * slots 0 and 1 are filled and slots 2 and 3 are hidden.
     */
    private void updateAchievements(IndexPageUserInfo indexPageUserInfo) {
        Achievement[] achievements = indexPageUserInfo.badges;
        int limit = Math.min(ACHIEVEMENTS_LIST_IDS.length, ContainerUtil.getSize(achievements));
        // i is declared outside the loop so the hiding loop continues from the first unused slot.
        int i = 0;
        for (; i < limit; ++i) {
            final Achievement achievement = achievements[i];
            final boolean owned = ProtoUtils.intAsBool(achievement.owned);
            final ImageView badge = mAchievements[i];

            if (badge != null) {
                String achievementIconUrl = achievement.getIconUrl();
                achievementIconUrl = ContainerUtil.hasData(achievementIconUrl) ? achievementIconUrl : "";
                MvLog.debug(this, "to load achievement url %s", achievementIconUrl);

                // An owned badge shows its icon as the image with no background. A locked badge
                // shows its icon as the background, under the lock image set below.
                mImageLoader.load(null, achievementIconUrl, new SimpleImageLoader.OnImageLoadedHandler() {
                    @Override
                    public void onLoaded(Object tag, Bitmap result) {
                        MvLog.debug(this, "loaded achievement icon success.");
                        if (owned) {
                            badge.setImageBitmap(result);
                            badge.setBackground(null);
                        } else {
                            badge.setBackground(ImageUtils.bitmapToDrawable(mActivity, result));
                        }
                    }

                    @Override
                    public void onFailed(Object tag, int reason) {
                        MvLog.debug(this, "loaded achievement icon failed.");
                        if (owned) {
                            badge.setBackground(null);
                            // If the icon fails to load, the default achievement drawable takes
                            // the icon's place: as the image when owned, as the background when
                            // locked.
                            ImageUtils.setDrawable(badge, R.drawable.achievement_default, mActivity);
                        } else {
                            ImageUtils.setBackground(badge, mActivity, R.drawable.achievement_default);
                        }
                    }
                });

                // These lines give each slot its state before loading finishes. For owned badges
                // they clear the background, and for locked ones they place the lock image. The
                // result is the same whichever order these lines and the callback run in.
                badge.setVisibility(ImageView.VISIBLE);
                if (owned) {
                    badge.setBackground(null);
                } else {
                    badge.setImageResource(R.drawable.achievement_lock);
                }
            }
        }

        // Surplus slots use INVISIBLE rather than GONE, so they keep their space in the layout.
        for (; i < ACHIEVEMENTS_LIST_IDS.length; ++i) {
            ImageView badge = mAchievements[i];
            if (badge != null) {
                badge.setVisibility(ImageView.INVISIBLE);
            }
        }
    }
}
