package com.miui.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

/**
 * Base class for one share target, chosen by its share flag.
 */
public abstract class ShareDelegate {
    protected int mShareFlag;

    protected Bundle mShareConfiguration;

    protected Activity mActivity;

    public ShareDelegate(int shareFlag, Bundle shareConfiguration) {
        mShareFlag = shareFlag;
        mShareConfiguration = shareConfiguration;
    }

    /**
     * Must be called before isShareAvailable, getIcon or getTitle, which all read mActivity.
     */
    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * By default, a target counts as available when its package is installed; subclasses may
     * override this.
     */
    public boolean isShareAvailable() {
        return ShareUtils.isApplicationInstalled(mActivity, getPackageName());
    }

    public abstract boolean share(Intent shareIntent);

    public abstract void clean();

    public Drawable getIcon(Intent shareIntent) {
        return ShareUtils.getApplicationIcon(mActivity, getPackageName());
    }

    public CharSequence getTitle() {
        return ShareUtils.getApplicationName(mActivity, getPackageName());
    }

    /**
     * Get the default package name of current share delegate belongs to
     * @return The package name of current share delegate
     */
    protected abstract String getPackageName();

    /**
     * Whether the auth result is ready; true by default
     */
    public boolean isAuthResultReady() {
        return true;
    }

    public int getShareFlag() {
        return mShareFlag;
    }
}
