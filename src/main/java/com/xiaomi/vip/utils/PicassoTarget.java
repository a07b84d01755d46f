/*
 * Supplies empty onBitmapLoaded and onBitmapFailed callbacks, so subclasses of this abstract
 * target need not implement either Picasso callback.
 */
package com.xiaomi.vip.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;

public abstract class PicassoTarget extends FileServerImageLoader.SimpleTarget {

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {

    }
}
