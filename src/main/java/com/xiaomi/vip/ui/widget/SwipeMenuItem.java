/*
 * Holds the look of one menu button, which SwipeMenuView copies onto a TextView when it builds the
 * menu.
 */
package com.xiaomi.vip.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a swipe menu: background, width and caption.
 */
public class SwipeMenuItem {

    private Context mContext;
    private Drawable mBackground;
    /**
     * Layout width in pixels of the item's view. Left at 0, the item takes no width.
     */
    private int mWidth;
    private String mTitle;
    /**
     * At 0 or below, the TextView keeps its default text size.
     */
    private int mTitleSize;
    /**
     * Passed unchanged to setTextColor, so a color left at 0 makes the text fully transparent.
     */
    private int mTitleColor;

    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    public Drawable getBackground() {
        return mBackground;
    }

    public void setBackground(Drawable background) {
        mBackground = background;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Resolves the string resource through the item's own Context.
     */
    public void setTitle(int resId) {
        setTitle(mContext.getString(resId));
    }

    /** Size in pixels. */
    public int getTitleSize() {
        return mTitleSize;
    }

    public void setTitleSize(int titleSize) {
        mTitleSize = titleSize;
    }

    public int getTitleColor() {
        return mTitleColor;
    }

    public void setTitleColor(int titleColor) {
        mTitleColor = titleColor;
    }
}
