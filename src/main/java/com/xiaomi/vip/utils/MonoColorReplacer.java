/*
 * Produces a recolored copy of one drawable, replacing a source color with a target color at a
 * given size, and tells Observable observers when it is ready. create starts the work once on a
 * worker thread and keeps the result in an AtomicReference so the UI thread can read it. Observers
 * are then notified from the UI thread; later calls notify at once from the calling thread.
 */
package com.xiaomi.vip.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.Observable;
import java.util.concurrent.atomic.AtomicReference;

public class MonoColorReplacer extends Observable {
    private final int mDrawableId;
    private final int mSourceColor;
    private AtomicReference<BitmapDrawable> mResult = new AtomicReference<BitmapDrawable>();
    private boolean mIsCreatingOrCreated;
    private Context mContext;

    public MonoColorReplacer(int drawableId, int sourceColor) {
        this.mDrawableId = drawableId;
        this.mSourceColor = sourceColor;
    }


    /**
     * Only the call that starts creation decides the color and size. Later calls made while the
     * work runs do nothing, and calls made after it has finished reuse the same drawable.
     */
    public void create(Context context, final int targetColor, final int targetWidth, final int targetHeight) {
        if (getDrawable() != null) {
            setChanged();
            notifyObservers();
        } else if (!mIsCreatingOrCreated) {
            // The context is kept for the worker thread, which reads it in paintTitleBackground.
            this.mContext = context;
            mIsCreatingOrCreated = true;
            RunnableHelper.runInWorkerThread(new PaintProcessRunnable(targetColor, targetWidth, targetHeight));
        }
    }

    private class PaintProcessRunnable implements Runnable {
        private final int color;
        private final int width;
        private final int height;

        public PaintProcessRunnable(int color, int width, int height) {
            this.color = color;
            this.width = width;
            this.height = height;
        }

        @Override
        public void run() {
            mResult.set(paintTitleBackground(color, width, height));
            RunnableHelper.runInUIThread(new NotifyOnUIRunnable());
        }
    }

    private class NotifyOnUIRunnable implements Runnable {
        @Override
        public void run() {
            setChanged();
            notifyObservers();
        }
    }

    private BitmapDrawable paintTitleBackground(int targetColor, int sWidth, int sHeight) {
        ImageColorReplacer.ReplaceOptions replaceOptions = new ImageColorReplacer.ReplaceOptions();
        replaceOptions.targetWidth = sWidth;
        replaceOptions.targetHeight = sHeight;
        replaceOptions.compareSourceAlpha = false;
        replaceOptions.keepSourceColorAlpha = true;
        Bitmap target = ImageColorReplacer.replace(mContext, mDrawableId, mSourceColor, targetColor, replaceOptions);
        return ImageUtils.bitmapToDrawable(mContext, target);
    }

    public Drawable getDrawable() {
        return mResult.get();
    }
}
