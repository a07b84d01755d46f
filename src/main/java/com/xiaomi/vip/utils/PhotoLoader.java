/*
 * Loads user avatar bitmaps for rank entries, adds a border, and hands them to a listener, showing
 * a bordered default picture until the real one arrives. loadPhoto first tries a cache of soft
 * references keyed by URL and shared by all instances. On a miss it starts the image loader: its
 * early callback delivers the default, and its success path decorates the bitmap on a background
 * thread, then caches and delivers it on the UI thread. mResultNotified records URLs whose real
 * picture has been delivered, and each default delivery checks it, so a late placeholder does not
 * replace a real photo.
 */
package com.xiaomi.vip.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.R;
import com.xiaomi.vip.SimpleImageLoader;
import com.xiaomi.vip.protocol.RankInfoElement;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListSet;

public class PhotoLoader {

    /**
     * URLs already answered with a real or cached photo; an entry is cleared when a fresh load
     * starts for that URL.
     */
    private ConcurrentSkipListSet<String> mResultNotified = new ConcurrentSkipListSet<>();
    private Bitmap mDefaultPhoto;

    public static interface OnPhotoLoadedListener {

        void onPhotoLoaded(RankInfoElement element, Bitmap bitmap);
    }

    public PhotoLoader(int borderThickness, int borderColor) {
        mBorderThickness = borderThickness;
        mBorderColor = borderColor;
        mLoader = new SimpleImageLoader();
    }

    public PhotoLoader(int borderThickness) {
        this(borderThickness, Color.WHITE);
    }

    public void loadPhoto(final RankInfoElement rankInfo, final OnPhotoLoadedListener onPhotoLoadedListener) {

        final String iconUrl = rankInfo.userIcon;
        if (ContainerUtil.isEmpty(iconUrl)) {
            MvLog.info(this, "Return default photo, for photo iconUrl is empty for user %s", rankInfo);
            loadDefaultPhoto(rankInfo, onPhotoLoadedListener);
            return;
        }

        MvLog.debug(this, "load photo from %s, %s", iconUrl, this);

        String url = iconUrl != null ? iconUrl : "";

        // A cache hit answers at once and marks the URL, so pending default deliveries for it are
        // dropped.
        if (peekCache(rankInfo, onPhotoLoadedListener, url)) {
            return;
        }

        // Clearing the mark before the load lets the default be shown again for this request.
        clearImageUrlNotified(url);
        mLoader.load(null, iconUrl, new SimpleImageLoader.OnImageLoadedHandler() {

            @Override
            public void onLoaded(Object tag, Bitmap result) {
                MvLog.debug(this, "loaded photo %s", iconUrl);

                // Checked again because another request for the same URL may have cached the
                // decorated photo in the meantime.
                if (peekCache(rankInfo, onPhotoLoadedListener, iconUrl)) {
                    return;
                }

                PhotoLoader.this.setLoadedPhoto(rankInfo, result, onPhotoLoadedListener);
            }

            @Override
            public void onFailed(Object tag, int errCode) {
                MvLog.warn(this, "failed to load photo %s for %s", iconUrl, errCode);
                loadDefaultPhoto(rankInfo, onPhotoLoadedListener);
            }

            @Override
            public void onBeforeLoadUrl(Object tag) {
                // The placeholder is shown while the URL is fetched; the real photo later replaces
                // it through the same listener.
                loadDefaultPhoto(rankInfo, onPhotoLoadedListener);
            }
        });
    }

    /**
     * A cleared soft reference counts as a miss, so the caller goes on to reload.
     */
    private boolean peekCache(RankInfoElement rankInfo, OnPhotoLoadedListener onPhotoLoadedListener, String photoUrl) {
        Reference<Bitmap> photoRef;

        synchronized (mPhotos) {
            photoRef = mPhotos.get(photoUrl);
        }

        if (photoRef != null) {
            Bitmap photo = photoRef.get();
            if (photo != null) {
                setImageUrlNotified(photoUrl);
                if (onPhotoLoadedListener != null) {
                    onPhotoLoadedListener.onPhotoLoaded(rankInfo, photo);
                }
                return true;
            }
        }
        return false;
    }

    private void loadDefaultPhoto(final RankInfoElement rankInfo, final OnPhotoLoadedListener onPhotoLoadedListener) {
        Bitmap defaultPhoto = peekDefaultPhoto();
        // The first time, the default bitmap is built from resources off the UI thread, and its
        // delivery is posted back to the UI thread.
        if (defaultPhoto == null) {
            RunnableHelper.runInBackground(new Runnable() {
                @Override
                public void run() {

                    // Skips the work when the real photo was delivered before this task ran.
                    if (isUrlResultNotified(rankInfo.userIcon)) {
                        return;
                    }

                    final Bitmap defaultPhoto = getDefaultPhoto();
                    RunnableHelper.runInUIThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyDefaultPhoto(rankInfo, defaultPhoto, onPhotoLoadedListener);
                        }
                    });
                }
            });
        } else {
            notifyDefaultPhoto(rankInfo, defaultPhoto, onPhotoLoadedListener);
        }
    }

    private boolean isUrlResultNotified(String url) {
        return ContainerUtil.hasData(url) && mResultNotified.contains(url);
    }

    private void setImageUrlNotified(String url) {
        if (ContainerUtil.hasData(url)) {
            mResultNotified.add(url);
        }
    }

    private void clearImageUrlNotified(String url) {
        if (ContainerUtil.hasData(url)) {
            mResultNotified.remove(url);
        }
    }

    private Bitmap getDefaultPhoto() {
        // Built once per loader under the instance lock, so concurrent first calls create only one
        // default bitmap.
        synchronized (this) {
            if (mDefaultPhoto != null) {
                return mDefaultPhoto;
            } else {
                Drawable defaultDrawable = MiVipAppDelegate.getApp().getResources().getDrawable(R.drawable.default_photo);
                Bitmap defaultBmp = ImageUtils.drawableToBitmap(defaultDrawable);
                mDefaultPhoto = ImageUtils.createPhotoWithBorder(defaultBmp, mBorderThickness, mBorderColor);
                MvLog.debug(this, "default photo size %s %s", mDefaultPhoto.getWidth(), mDefaultPhoto.getHeight());
                return mDefaultPhoto;
            }
        }
    }

    private Bitmap peekDefaultPhoto() {
        synchronized (this) {
            return mDefaultPhoto;
        }
    }

    private void notifyDefaultPhoto(RankInfoElement rankInfo, Bitmap defaultPhoto, OnPhotoLoadedListener onPhotoLoadedListener) {
        // Checked again at delivery time, since the real photo may have arrived while the default
        // was being built.
        if (defaultPhoto != null && !isUrlResultNotified(rankInfo.userIcon) && onPhotoLoadedListener != null) {
            onPhotoLoadedListener.onPhotoLoaded(rankInfo, defaultPhoto);
        }
    }

    public boolean isDefaultPhoto(Bitmap bmp) {
        // Compares by identity, so only the default bitmap built by this loader matches.
        return mDefaultPhoto == bmp;
    }

    private void setLoadedPhoto(final RankInfoElement rankInfo, final Bitmap bitmap, final OnPhotoLoadedListener onPhotoLoadedListener) {
        // A null result is only logged; the listener keeps whatever default it already received.
        if (bitmap == null) {
            MvLog.error(this, "null bitmap for %s", rankInfo);
            return;
        }

        MvLog.debug(this, "set loaded photo %s %s", bitmap.getWidth(), bitmap.getHeight());
        RunnableHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                decoratePhoto(rankInfo, bitmap, onPhotoLoadedListener);
            }
        });
    }

    private void decoratePhoto(final RankInfoElement rankInfo, Bitmap bitmap, final OnPhotoLoadedListener onPhotoLoadedListener) {

        final String userIcon = rankInfo.userIcon;
        // Avoids decorating when the URL was answered while this task waited.
        if (isUrlResultNotified(userIcon)) {
            return;
        }

        final Bitmap circleBmp = ImageUtils.createPhotoWithBorder(bitmap, mBorderThickness, mBorderColor);
        RunnableHelper.runInUIThread(new Runnable() {
            @Override
            public void run() {
                // The cache write, the mark and the callback all happen on the UI thread, so the
                // mark is set before any later default delivery there checks it.
                synchronized (mPhotos) {
                    mPhotos.put(userIcon, new SoftReference<>(circleBmp));
                }
                setImageUrlNotified(userIcon);
                MvLog.debug(this, "onPhotoLoaded desired %s %s %s ", userIcon, circleBmp.getWidth(), circleBmp.getHeight());
                if (onPhotoLoadedListener != null) {
                    onPhotoLoadedListener.onPhotoLoaded(rankInfo, circleBmp);
                }
            }
        });
    }

    public static void clearCache() {
        synchronized (mPhotos) {
            mPhotos.clear();
        }
    }

    private final int mBorderColor;
    private final int mBorderThickness;
    private SimpleImageLoader mLoader;
    /**
     * Static and guarded by its own monitor, so all loaders share decorated photos and clearCache
     * empties it for all of them; soft references let the system reclaim bitmaps under memory
     * pressure.
     */
    private static final Map<String, Reference<Bitmap>> mPhotos = ContainerUtil.createMap(0);
}
