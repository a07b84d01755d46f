/*
 * Fills one empty-state view with an icon and a message, or with a spinning loading icon,
 * depending on why there is no content to show. The instance methods choose the icon and text for
 * an EmptyReason and show the view. The static setEmptyView does the actual work: it toggles the
 * static icon against the loading icon, sets the text and starts or stops the spin animation.
 * setAssistantView hides whichever image or text has a resource id of 0.
 */
package com.xiaomi.vip.utils;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.R;

/**
 * 设置空的数据视图
 * - 数据正在加载时的loading view
 * - 数据为空时的loading view
 * - 没有网络时的loading view
 */
public class EmptyViewHelper {
    private final View mEmptyView;
    /**
     * Custom text for NO_DATA. Setting it to 0 hides the text entirely.
     */
    private int mEmptyDataStrId = R.string.no_data;
    /**
     * A value of 0 means the default no-network string is used.
     */
    private int mNoNetworkStr;
    /**
     * When true, LOADING shows neither an icon nor text, but the empty view is still made visible.
     */
    private final boolean mForbidShowLoading;

    public enum EmptyReason {
        NO_NETWORK, NO_DATA, LOADING
    }

    public EmptyViewHelper(View emptyView, boolean forbidShowLoading) {
        mEmptyView = emptyView;
        mForbidShowLoading = forbidShowLoading;
    }

    public void setOnClickListener(View.OnClickListener l) {
        if (mEmptyView != null) {
            mEmptyView.setOnClickListener(l);
        }
    }

    public void setEmptyDataStr(int expectEmptyDataStrId) {
        mEmptyDataStrId = expectEmptyDataStrId;
    }

    public void setNoNetworkStr(int noNetworkStr) {
        if (noNetworkStr == 0) {
            noNetworkStr = R.string.no_network;
        }
        mNoNetworkStr = noNetworkStr;
    }

    public void hideEmptyView() {
        UiUtils.showOrHide(mEmptyView, false);
    }

    public void showEmptyView(EmptyReason reason) {
        int iconDrawableId = 0;
        int emptyDataStrId = 0;
        if (reason == EmptyReason.NO_NETWORK) {
            iconDrawableId = R.drawable.icon_no_network;
            emptyDataStrId = mNoNetworkStr == 0 ? R.string.no_network : mNoNetworkStr;
        } else if (reason == EmptyReason.LOADING) {
            iconDrawableId = mForbidShowLoading ? 0 : R.drawable.loading;
            emptyDataStrId = mForbidShowLoading ? 0 : R.string.loading;
        } else {
            emptyDataStrId = mEmptyDataStrId;
        }
        showEmptyView(iconDrawableId, emptyDataStrId);
    }

    private void showEmptyView(int iconDrawableId, int emptyDataStrId) {
        // The spinner mode is chosen only when the icon is the loading drawable, so a forbidden
        // LOADING (icon 0) is treated as a plain empty view.
        setEmptyView(mEmptyView, iconDrawableId, emptyDataStrId, iconDrawableId == R.drawable.loading);
        UiUtils.showOrHide(mEmptyView, true);
    }

    public static void setAssistantView(ImageView imageView, TextView textView, final int iconId, int msgId) {
        // A resource id of 0 hides the view instead of loading a resource.
        imageView.setVisibility(iconId != 0 ? View.VISIBLE : View.GONE);
        if (iconId != 0) {
            final Drawable drawable = MiVipAppDelegate.getApp().getResources().getDrawable(iconId);
            ImageUtils.setDrawable(imageView, new ImageUtils.DrawableLoader() {
                @Override
                public Drawable load() {
                    return drawable;
                }
            });
        }
        textView.setVisibility(msgId != 0 ? View.VISIBLE : View.GONE);
        if (msgId != 0) {
            textView.setText(msgId);
        }
    }

    public static void setEmptyView(View emptyView, int iconDrawableId, int strId) {
        setEmptyView(emptyView, iconDrawableId, strId, false);
    }

    public static void setLoadingView(View emptyView, int iconDrawableId, int strId) {
        setEmptyView(emptyView, iconDrawableId, strId, true);
    }

    public static void setEmptyView(View emptyView, int iconDrawableId, int strId, boolean hasLoadingIcon) {
        // A missing view is logged together with the current thread stacks and ignored, so callers
        // do not crash.
        if (emptyView == null) {
            MvLog.error(EmptyViewHelper.class, "null EmptyView");
            MvLog.printThreadStacks("null EmptyView");
            return;
        }

        // 显示或隐藏icon
        View iconView = emptyView.findViewById(R.id.icon);
        UiUtils.showOrHide(iconView, !hasLoadingIcon);

        // 隐藏或显示loading icon
        ImageView loadingIcon = (ImageView) emptyView.findViewById(R.id.icon_loading);
        if (!hasLoadingIcon) {
            // Stops any spin left from an earlier loading state before the view switches to a
            // static look.
            loadingIcon.clearAnimation();
        }
        UiUtils.showOrHide(loadingIcon, hasLoadingIcon);

        TextView textView = (TextView) emptyView.findViewById(R.id.text);
        // The icon is set on loadingIcon in both modes, and its visibility is then decided by
        // whether iconDrawableId is 0.
        setAssistantView(loadingIcon, textView, iconDrawableId, strId);

        // Starts the animation only if none is attached, so repeated loading calls do not restart
        // the spin.
        if (hasLoadingIcon && loadingIcon.getAnimation() == null) {
            Animation circleAnimation = android.view.animation.AnimationUtils.loadAnimation(MiVipAppDelegate.getApp(), R.anim.loading_infinite);
            circleAnimation.setInterpolator(new LinearInterpolator());
            loadingIcon.startAnimation(circleAnimation);
        }
    }
}
