/*
 * Plays a celebration overlay for a user's progress: either a level-upgrade animation on the
 * centre image with fireworks, or up to three "experience added" images that fly away. A cached
 * level, taken from VipModel or from incoming award info, decides whether a level rose.
 * showAnimationIfNeed tries the upgrade first, then the added-experience path, and reports the
 * outcome through a listener. Each fly view's right and bottom margins are recorded after layout
 * and written back before every new run, so each run starts from the laid-out positions.
 * initialize must receive a non-null container first; until then the show methods only invoke the
 * listener's end callback right away.
 */
package com.xiaomi.vip.ui.animations;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.protocol.AwardTaskInfo;
import com.xiaomi.vip.protocol.UserInfo;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.UiUtils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class UserExpAnimationController {
    /**
     * A level of zero or below means unknown; new levels are compared against this one to detect
     * an upgrade.
     */
    private CachedUserInfo cachedUserInfo = new CachedUserInfo();
    /**
     * Keyed by view id and filled by backupViewPos; restorePosition skips any view with no entry
     * here.
     */
    private SparseArray<Offset> mOffsets = new SparseArray<>();
    private Context context;

    private View animationContainer;

    private ImageView[] flyAnimationViews;
    private ImageView fireworksImageView;

    /**
     * Matches the three fly views looked up in initialize, where indexes 0, 1 and 2 are the left,
     * centre and right views.
     */
    public static final int MAX_CONCURRENT_ANIMATIONS = 3;
    // 四秒
    public static final int FLY_AWAY_DURATION_MILLIS = (int) TimeUnit.SECONDS.toMillis(4L);
    // 三个星星分别的飞行方向
    // 一个星星, 向上飞
    // 两个星星, 左边的向左, 右边的向右
    // 三个星星, 左中右, 分别向左, 正上, 右飞行(Left > 0, Up == 0, Right < 0)
    private static final SparseIntArray FLY_AWAY_DIRECTIONS_3 = new SparseIntArray();
    private static final SparseIntArray FLY_AWAY_DIRECTIONS_2 = new SparseIntArray();
    private static final SparseIntArray FLY_AWAY_DIRECTIONS_1 = new SparseIntArray();

    static {
        // The values are passed to FlyawayAnimationController as the direction argument, looked up
        // by the id of the view being animated.
        FLY_AWAY_DIRECTIONS_3.put(R.id.left_circle_image_view, 1);
        FLY_AWAY_DIRECTIONS_3.put(R.id.circle_image_view, 0);
        FLY_AWAY_DIRECTIONS_3.put(R.id.right_circle_image_view, -1);

        // With two values the left and centre views are shown (see showAddedExpsAnimation), so the
        // centre view plays the right-hand role and gets -1.
        FLY_AWAY_DIRECTIONS_2.put(R.id.left_circle_image_view, 1);
        FLY_AWAY_DIRECTIONS_2.put(R.id.circle_image_view, -1);

        // With one value only the centre view is animated; both entries are 0, so whichever view
        // is used flies straight up.
        FLY_AWAY_DIRECTIONS_1.put(R.id.left_circle_image_view, 0);
        FLY_AWAY_DIRECTIONS_1.put(R.id.circle_image_view, 0);
    }

    /**
     * Passes back the view id so the shared end handler in doShowAddedExpsAnimation can count
     * which views have finished.
     */
    interface OnInnerAnimationEndListener {
        void onEnd(int viewResId);
    }

    public interface OnAnimationFinishedListener {
        // 显示了升级动画或加经验动画时为 true, 没有显示动画时为 false
        void onOver(boolean isUpgraded);
    }

    /**
     * Looks up the three fly views and the fireworks view by id, seeds the cached level from
     * VipModel, and schedules a margin backup for after layout. With a null container it logs and
     * returns, leaving the controller uninitialized.
     */
    public void initialize(Context context, View animationContainer) {
        if (animationContainer == null) {
            MvLog.error(this, "null animation container");
            MvLog.printThreadStacks("null animation container");
            return;
        }
        this.context = context;
        this.animationContainer = animationContainer;

        flyAnimationViews = new ImageView[UserExpAnimationController.MAX_CONCURRENT_ANIMATIONS];
        flyAnimationViews[0] = (ImageView) animationContainer.findViewById(R.id.left_circle_image_view);
        flyAnimationViews[1] = (ImageView) animationContainer.findViewById(R.id.circle_image_view);
        flyAnimationViews[2] = (ImageView) animationContainer.findViewById(R.id.right_circle_image_view);
        fireworksImageView = (ImageView) animationContainer.findViewById(R.id.fireworks_image_view);

        saveUserInfo();

        backupPosition();
    }

    public boolean isInitialized() {
        return animationContainer != null;
    }

    /**
     * Binds one view id to the fly-away end callback, so a single inner listener can track all
     * concurrently running views.
     */
    static class OnFlyawayAnimationEndListener implements FlyawayAnimationController.OnFlyawayAnimationListener {
        private int mViewId;
        private OnInnerAnimationEndListener mListener;

        OnFlyawayAnimationEndListener(int viewResId, OnInnerAnimationEndListener listener) {
            mViewId = viewResId;
            mListener = listener;
        }

        @Override
        public void onEnd() {
            if (mListener != null) {
                mListener.onEnd(mViewId);
            }
        }
    }

    /**
     * Holds a view's right and bottom margins, which restorePosition writes back into its
     * MarginLayoutParams.
     */
    private static class Offset {
        // 组件右下角距离动画容器的右下角的位移
        int xOffset;
        int yOffset;

        @Override
        public String toString() {
            return "Offset{" +
                    "xOffset=" + xOffset +
                    ", yOffset=" + yOffset +
                    '}';
        }
    }

    /**
     * True while the cached level is not positive, meaning the caller should supply a UserInfo
     * through setUserInfoIfNeed.
     */
    public boolean needUserInfo() {
        return !cachedUserInfo.isValid();
    }

    /**
     * Fills the level only while it is unknown; a known level is never overwritten here, and a
     * null argument is ignored.
     */
    public void setUserInfoIfNeed(UserInfo userInfo) {
        if (!cachedUserInfo.isValid() && userInfo != null) {
            cachedUserInfo.level = userInfo.level;
        }
    }

    private static class CachedUserInfo {
        int level;

        public boolean isValid() {
            return level > 0;
        }
    }

    /**
     * Called after each animation starts, so the next upgrade check compares against the model's
     * latest level; on failure the previous cached level is kept.
     */
    private void saveUserInfo() {
        UserInfo userInfo = VipModel.getUserInfo();
        if (userInfo != null) {
            cachedUserInfo.level = userInfo.level;
            MvLog.debug(this, "save level %d, tScore %d", userInfo.level, userInfo.tScore);
        } else {
            MvLog.error(this, "failed to get user info");
        }
    }

    /**
     * Requires a known cached level: cached 3 and new 4 gives true, but cached 0 and new 5 gives
     * false, so a first-seen level never counts as an upgrade.
     */
    public boolean isUpgraded(int level) {
        return level > cachedUserInfo.level && cachedUserInfo.isValid();
    }

    public void updateCachedLevel(int level){
        cachedUserInfo.level = level;
    }

    public boolean showAnimationIfNeed(AwardTaskInfo awardTaskInfo) {
        return showAnimationIfNeed(awardTaskInfo, null);
    }

    public boolean isUpgraded(AwardTaskInfo awardTaskInfo) {
        return isUpgraded(getUserLevel(awardTaskInfo));
    }

    /**
     * Prefers the UserInfo attached to the award and falls back to VipModel; returns 0 when
     * neither is available. The award itself must be non-null because its field is read directly.
     */
    public int getUserLevel(AwardTaskInfo awardTaskInfo) {
        UserInfo userInfo;
        if (awardTaskInfo.userInfo == null) {
            userInfo = VipModel.getUserInfo();
        } else {
            userInfo = awardTaskInfo.userInfo;
        }

        return userInfo == null ? 0 : userInfo.level;
    }

    /**
     * The upgrade animation takes precedence, and the added-experience animation runs only when no
     * upgrade is shown. If neither plays, onOver(false) is called synchronously before returning
     * false.
     */
    public boolean showAnimationIfNeed(AwardTaskInfo awardTaskInfo, final OnAnimationFinishedListener listener) {
        boolean showAnim = showLevelUpgradedAnimationIfNeed(getUserLevel(awardTaskInfo),
                awardTaskInfo.userScore,
                new LevelUpgradeAnimationController.OnLevelUpgradeAnimationListener() {
                    @Override
                    public void onEnd() {
                        if (listener != null) {
                            listener.onOver(true);
                        }
                    }
                });

        if (!showAnim) {
            showAnim = showAddedExpAnimationIfNeed(awardTaskInfo.userScore,
                    new FlyawayAnimationController.OnFlyawayAnimationListener() {
                        @Override
                        public void onEnd() {
                            if (listener != null) {
                                listener.onOver(true);
                            }
                        }
                    });
        }

        if (!showAnim && listener != null) {
            listener.onOver(false);
        }

        return showAnim;
    }

    private boolean showLevelUpgradedAnimationIfNeed(int level, int addedExp,
                                                     LevelUpgradeAnimationController.OnLevelUpgradeAnimationListener listener) {
        boolean upgraded = isUpgraded(level);
        boolean showAnim = true;

        MvLog.info(this, "level info, old %d, new %d", cachedUserInfo.level, level);
        // The cache is overwritten before branching, even when the new level is lower, so the next
        // call compares against this level.
        cachedUserInfo.level = level;
        if (upgraded) {
            showLevelUpgradedAnimation(addedExp, listener);
            // Reloads the level from VipModel, which may replace the value just written from the
            // award.
            saveUserInfo();
        } else {
            MvLog.debug(this, "Not upgraded, do not show upgrade animation");
            showAnim = false;
        }

        return showAnim;
    }

    /**
     * Only the centre view is shown, and it carries the experience value into
     * LevelUpgradeAnimationController. The controller is created after the container and all views
     * finish layout, so their sizes and positions are settled before it starts.
     */
    public void showLevelUpgradedAnimation(final int addedExp, final LevelUpgradeAnimationController.OnLevelUpgradeAnimationListener listener) {
        if (!isInitialized()) {
            if (listener != null) {
                MvLog.error(this, "failed to show level upgrade animation for not initialized, probably animation container is null.");
                listener.onEnd();
            }

            return;
        }

        animationContainer.setVisibility(View.VISIBLE);
        // Margins are restored before the visibility changes so the upcoming layout starts from
        // the recorded positions.
        restoreFlyawayAnimationViewsPosition();

        flyAnimationViews[0].setVisibility(View.GONE);
        flyAnimationViews[1].setVisibility(View.VISIBLE);
        flyAnimationViews[2].setVisibility(View.GONE);

        UiUtils.waitLayoutComplete(new UiUtils.OnLayoutCompleteListener() {

            @Override
            public void onLayoutComplete(boolean wasLayoutComplete) {
                MvLog.debug(this, "show level upgraded animation %s", addedExp);
                LevelUpgradeAnimationController upgradeAnimation = new LevelUpgradeAnimationController();
                upgradeAnimation.initialize(context, flyAnimationViews[1], fireworksImageView, addedExp);
                upgradeAnimation.setOnLevelUpgradeAnimationListener(new LevelUpgradeAnimationController.OnLevelUpgradeAnimationListener() {
                    @Override
                    public void onEnd() {
                        // Hides the overlay and drops every bitmap so the images are not held
                        // after the animation ends.
                        animationContainer.setVisibility(View.GONE);
                        clearFlyAnimationViewBitmap();
                        fireworksImageView.setImageBitmap(null);

                        if (listener != null) {
                            listener.onEnd();
                        }
                    }
                });

                upgradeAnimation.start();
            }
        }, animationContainer, flyAnimationViews[0], flyAnimationViews[1], flyAnimationViews[2], fireworksImageView);
    }

    /**
     * Null entries are skipped because findViewById may not have found every view in the
     * container.
     */
    private void clearFlyAnimationViewBitmap() {
        // 清除动画组件的图片
        for (ImageView flyAnimationView : flyAnimationViews) {
            if (flyAnimationView != null) {
                flyAnimationView.setImageBitmap(null);
            }
        }
    }

    public boolean showAddedExpAnimationIfNeed(int addedExp) {
        return showAddedExpAnimationIfNeed(addedExp, null);
    }

    public boolean showAddedExpAnimationIfNeed(int addedExp, final FlyawayAnimationController.OnFlyawayAnimationListener listener) {
        boolean showAnim = false;

        // Only a positive amount plays; zero or negative returns false without touching the
        // listener.
        if (addedExp > 0) {
            showAddedExpAnimation(addedExp, listener);
            saveUserInfo();

            showAnim = true;
        } else {
            MvLog.debug(this, "No added experience, do not show buff animation");
        }

        return showAnim;
    }

    public void showAddedExpAnimation(final int addedExp, final FlyawayAnimationController.OnFlyawayAnimationListener listener) {
        showAddedExpsAnimation(new int[]{addedExp}, listener);
    }

    public void showAddedExpsAnimation(List<AwardTaskInfo> awardTaskInfoList,
                                       final FlyawayAnimationController.OnFlyawayAnimationListener listener) {
        // Each award yields one value in list order; a null entry becomes 0 through getScore and
        // still occupies a fly view.
        int[] addedExpArr = new int[ContainerUtil.getSize(awardTaskInfoList)];
        for (int i = 0, n = ContainerUtil.getSize(awardTaskInfoList); i < n; i++) {
            AwardTaskInfo awardTaskInfo = awardTaskInfoList.get(i);
            addedExpArr[i] = getScore(awardTaskInfo);
        }

        showAddedExpsAnimation(addedExpArr, listener);
    }

    public static int getScore(AwardTaskInfo awardTaskInfo) {
        return awardTaskInfo == null ? 0 : awardTaskInfo.userScore;
    }

    /**
     * Lays out one to three fly views for the values, records their fresh margins after layout,
     * and then starts the fly-away animations.
     */
    public void showAddedExpsAnimation(final int[] addedExp, final FlyawayAnimationController.OnFlyawayAnimationListener listener) {
        if (!isInitialized()) {
            if (listener != null) {
                MvLog.error(this, "failed to show level upgrade animation for not initialized, probably animation container is null.");
                listener.onEnd();
            }

            return;
        }

        if (ContainerUtil.isEmpty(addedExp)) {
            return;
        }
        // 经验的个数
        final int size = ContainerUtil.getSize(addedExp);
        // More than three values is only logged; doShowAddedExpsAnimation later clamps the count
        // to the number of views.
        if (size > ContainerUtil.getSize(flyAnimationViews)) {
            MvLog.warn(this, "Input arg size invalid, should be at least 1, and no more than %s!", size, ContainerUtil.getSize(flyAnimationViews));
        }

        // 开始播放动画前, 需要恢复组件的位置
        restoreFlyawayAnimationViewsPosition();

        animationContainer.setVisibility(View.VISIBLE);

        // 首先, 根据动画显示数量确定组件可见度(可见度的改变会影响到layout位置)
        if (size == 1) {
            flyAnimationViews[0].setVisibility(View.GONE);
            flyAnimationViews[1].setVisibility(View.VISIBLE);
            flyAnimationViews[2].setVisibility(View.GONE);
        } else if (size == 2) {
            flyAnimationViews[0].setVisibility(View.VISIBLE);
            flyAnimationViews[1].setVisibility(View.VISIBLE);
            flyAnimationViews[2].setVisibility(View.GONE);
        } else {
            flyAnimationViews[0].setVisibility(View.VISIBLE);
            flyAnimationViews[1].setVisibility(View.VISIBLE);
            flyAnimationViews[2].setVisibility(View.VISIBLE);
        }

        // A single value uses the centre view at index 1; two or three values start at the left
        // view. For example, values [5, 8] go to the left and centre views.
        final int viewStartIndex = size == 1 ? 1 : 0;

        // 确定组件位置
        UiUtils.waitLayoutComplete(new UiUtils.OnLayoutCompleteListener() {
            @Override
            public void onLayoutComplete(boolean wasLayoutComplete) {
                // The backup runs after the new visibility has been laid out, so the recorded
                // margins match the arrangement the next run will restore.
                backupFlyAnimationViewsPos();

                doShowAddedExpsAnimation(addedExp, listener, viewStartIndex);
            }
        }, flyAnimationViews[0], flyAnimationViews[1], flyAnimationViews[2]);
    }

    private void doShowAddedExpsAnimation(final int[] addedExp,
                                          final FlyawayAnimationController.OnFlyawayAnimationListener listener,
                                          final int viewIndexStart) {
        // Checked again because this runs later from a layout callback.
        if (!isInitialized()) {
            if (listener != null) {
                MvLog.error(this, "failed to show level upgrade animation for not initialzed, probably animation container is null.");
                listener.onEnd();
            }

            return;
        }

        MvLog.debug(this, "show exp added animation %s", Arrays.toString(addedExp));
        // For example, five values give count 3, so only the first three values are shown.
        final int count = Math.min(addedExp.length, flyAnimationViews.length);
        for (int i = 0; i < count; i++) {
            // Guards the shifted index; with a start of 1 the count is 1 here, so only index 1 is
            // used.
            if (ContainerUtil.isOutOfBound(i + viewIndexStart, flyAnimationViews)) {
                continue;
            }

            // 设置组件图片
            ImageBitmapSetter.setExperienceBitmap(flyAnimationViews[i + viewIndexStart], addedExp[i]);
        }

        // Acts as a set of finished view ids: an end reported twice by the same view does not
        // count again, and the overlay closes once count distinct views have ended.
        final SparseIntArray called = new SparseIntArray();

        // 所有动画结束, 退出
        OnInnerAnimationEndListener innerAnimationEndListener = new OnInnerAnimationEndListener() {

            @Override
            public void onEnd(int viewResId) {
                called.put(viewResId, 1);
                if (called.size() == count) {
                    animationContainer.setVisibility(View.GONE);
                    // Bitmaps are cleared only after the last view ends, because earlier views'
                    // images would otherwise vanish mid-flight.
                    clearFlyAnimationViewBitmap();

                    if (listener != null) {
                        listener.onEnd();
                    }
                }
            }
        };

        // Chosen by the number of animated views, not by the start index, so the direction table
        // always matches the visible layout.
        SparseIntArray flyAwayDirections;
        if (count == 1) {
            flyAwayDirections = FLY_AWAY_DIRECTIONS_1;
        } else if (count == 2) {
            flyAwayDirections = FLY_AWAY_DIRECTIONS_2;
        } else {
            flyAwayDirections = FLY_AWAY_DIRECTIONS_3;
        }

        for (int i = 0; i < count; i++) {
            int viewIndex = i + viewIndexStart;
            if (ContainerUtil.isOutOfBound(viewIndex, flyAnimationViews)) {
                MvLog.error(this, "index out of bound %s, count %s", viewIndex, count);
                continue;
            }

            // The direction comes from the table by view id; an id absent from the table yields
            // SparseIntArray's default of 0, which means straight up.
            final int id = flyAnimationViews[viewIndex].getId();
            MvLog.debug(this, "show animation for %s %s, visibility %s", i, count, flyAnimationViews[viewIndex].getVisibility());
            FlyawayAnimationController.startAnimation(flyAnimationViews[viewIndex],
                    FLY_AWAY_DURATION_MILLIS,
                    new OnFlyawayAnimationEndListener(id, innerAnimationEndListener), flyAwayDirections.get(id));
        }
    }

    /**
     * 恢复飞走动画图片的位置
     * 为新的飞走动画做准备
     */
    private void restoreFlyawayAnimationViewsPosition() {
        if (!isInitialized())
            return;

        for (ImageView flyAnimationView : flyAnimationViews) {
            restorePosition(flyAnimationView);
        }
    }

    /**
     * Writes the stored margins back and reapplies the layout params so the view is laid out at
     * its recorded position again. It does nothing when no backup exists or the params are not
     * margin-based.
     */
    private void restorePosition(ImageView view) {
        if (view == null) {
            return;
        }

        Offset offset = this.mOffsets.get(view.getId());
        if (offset == null) {
            MvLog.error(this, "failed to restore for not backed up");
            return;
        }

        int x = offset.xOffset;
        int y = offset.yOffset;

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        MvLog.debug(LevelUpgradeAnimationController.class, "set Y offset %d", y);
        if (layoutParams == null || (!(layoutParams instanceof ViewGroup.MarginLayoutParams))) {
            MvLog.error(this, "failed to restore for layout type is unexpected %s", layoutParams);
            return;
        }

        ViewGroup.MarginLayoutParams relativeLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
        relativeLayoutParams.rightMargin = x;
        relativeLayoutParams.bottomMargin = y;

        view.setLayoutParams(layoutParams);
        MvLog.debug(this, "restore layout position %s, w %s, h %s", offset, view.getWidth(), view.getHeight());
    }

    /**
     * Defers the first backup until the fly views are laid out, since their layout params are read
     * afterwards.
     */
    private void backupPosition() {
        if (!isInitialized())
            return;

        UiUtils.waitLayoutComplete(new UiUtils.OnLayoutCompleteListener() {
            @Override
            public void onLayoutComplete(boolean wasLayoutComplete) {
                backupFlyAnimationViewsPos();
            }
        }, flyAnimationViews[0], flyAnimationViews[1], flyAnimationViews[2]);
    }

    private void backupFlyAnimationViewsPos() {
        if (!isInitialized()) {
            return;
        }

        for (ImageView flawAnimationView : flyAnimationViews) {
            backupViewPos(flawAnimationView);
        }
    }

    /**
     * Replaces any earlier backup for the same id, so the latest recorded layout is the one that
     * gets restored.
     */
    private void backupViewPos(ImageView view) {
        if (view == null) {
            return;
        }

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams == null || (!(layoutParams instanceof ViewGroup.MarginLayoutParams))) {
            MvLog.error(this, "failed to backup for layout type is unexpected %s", layoutParams);
            return;
        }

        ViewGroup.MarginLayoutParams relativeLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;

        Offset offset = new Offset();
        offset.xOffset = relativeLayoutParams.rightMargin;
        offset.yOffset = relativeLayoutParams.bottomMargin;

        this.mOffsets.put(view.getId(), offset);
    }
}
