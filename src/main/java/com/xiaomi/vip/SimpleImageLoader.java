/*
 * Resolves a string to a bitmap, either from a packaged drawable resource or by downloading it
 * through FileServerImageLoader, and reports progress to an OnImageLoadedListener. Every load call
 * funnels into the three-argument load. That method rejects empty input, treats non-http strings
 * as drawable names, and for http strings first tries a local drawable named after the URL before
 * downloading. Drawable decoding is handed to RunnableHelper.runInBackground, and the result is
 * posted back through runInUIThread. The ImageView overloads wrap the listener so the bitmap lands
 * on the view, or a default resource does while a download is pending.
 */
package com.xiaomi.vip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.xiaomi.vip.utils.BitmapUtils;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.FileServerImageLoader;
import com.xiaomi.vip.utils.FileServerUtil;
import com.xiaomi.vip.utils.ImageUtils;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.RunnableHelper;
import com.xiaomi.vip.utils.VipUtils;

/**
 * load image from a drawable resource or FileServer's image service
 */
public class SimpleImageLoader {
    /**
     * Shared no-op listener substituted when a caller passes null, so load can call the listener
     * without null checks.
     */
    private static final OnImageLoadedListener DEFAULT_ON_IMAGE_LOADED_LISTENER = new OnImageLoadedListener() {
        @Override
        public void onFailed(Object tag, int errorCode) {
        }

        @Override
        public void onBeforeLoadDrawable(Object tag, int resId) {
        }

        @Override
        public void onBeforeLoadUrl(Object tag) {
        }

        @Override
        public void onLoaded(Object tag, Bitmap bitmap) {
        }
    };
    private final FileServerImageLoader mFileServerImageLoader;
    private final Context mContext;

    /**
     * Uses the application object from MiVipAppDelegate as context and a new FileServerImageLoader
     * for each instance.
     */
    public SimpleImageLoader() {
        this(MiVipAppDelegate.getApp(), new FileServerImageLoader());
    }

    @SuppressWarnings("WeakerAccess")
    public SimpleImageLoader(Context context, FileServerImageLoader fileServerImageLoader) {
        mContext = context;
        mFileServerImageLoader = fileServerImageLoader;
    }

    /**
     * Failures and pre-load callbacks are ignored here; only a successful bitmap is set, and a
     * null view is tolerated.
     */
    public void load(final String drawableOrUrl, final ImageView targetView) {
        load(null, drawableOrUrl, new OnImageLoadedHandler() {
            public void onLoaded(Object tag, Bitmap bitmap) {
                if (targetView != null) {
                    targetView.setImageBitmap(bitmap);
                }
            }
        });
    }

    /**
     * defaultDrawableId is shown only when a download is about to start, not for local drawables,
     * and 0 disables it. The shared confirm callback lets the downloaded bitmap win over a default
     * that ImageUtils applies late.
     */
    public void load(final String drawableOrUrl, final int defaultDrawableId, final ImageView targetView) {
        final ImageConsistentConfirmCallback confirmCallback = new ImageConsistentConfirmCallback();
        load(null, drawableOrUrl, new OnImageLoadedHandler() {
            @Override
            public void onBeforeLoadUrl(Object tag) {
                if (defaultDrawableId != 0 && targetView != null) {
                    ImageUtils.setImageResource(targetView, mContext, defaultDrawableId, confirmCallback);
                }
            }

            @Override
            public void onLoaded(Object tag, Bitmap bitmap) {
                if (targetView != null) {
                    targetView.setImageBitmap(bitmap);
                    // Marks the default as unwanted, so once ImageUtils asks shouldSet with this
                    // callback it gets false and keeps the downloaded bitmap.
                    confirmCallback.forbidSet();
                }
            }
        });
    }

    @SuppressWarnings("WeakerAccess")
    public void load(final Object tag, final String drawableOrUrl, final OnImageLoadedListener listener) {
        // Evaluated before the empty check and passed on to loadImageSimple only on the download
        // path.
        final boolean malFw = FileServerUtil.isFileOnMarketServer(drawableOrUrl);
        final OnImageLoadedListener resultListener = listener == null ? DEFAULT_ON_IMAGE_LOADED_LISTENER
                : listener;
        // Empty input fails at once with ERROR_CODE_EMPTY_URL, and no onBefore callback fires.
        if (ContainerUtil.isEmpty(drawableOrUrl)) {
            resultListener.onFailed(tag, OnImageLoadedListener.ERROR_CODE_EMPTY_URL);
        } else if (!VipUtils.isStartWithHttp(drawableOrUrl)) {
            // A non-http string is taken as a drawable name; an unknown name is reported as
            // ERROR_CODE_UNKNOWN.
            loadDrawable(tag, drawableOrUrl, resultListener, true);
        } else {
            String id = FileServerUtil.getUrlName(drawableOrUrl);
            // A URL whose name part is "Abc" is first looked up as the bundled drawable
            // "prefix_abc", so a packaged copy skips the network.
            final String possibleDrawableId = "prefix_" + VipUtils.toLowerCase(id);
            // Probes quietly (notifyIfNotExisted false) so a missing local copy falls through to
            // the download instead of failing.
            if (!loadDrawable(tag, possibleDrawableId, resultListener, false)) {
                resultListener.onBeforeLoadUrl(tag);
                final OnImageLoadedListener loadListener = resultListener;
                mFileServerImageLoader.loadImageSimple(drawableOrUrl, malFw, new FileServerImageLoader.SimpleTarget() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                        loadListener.onLoaded(tag, bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Drawable drawable) {
                        // Download failures are reported as ERROR_CODE_DOWNLOAD_FAILED, and the
                        // drawable argument is ignored.
                        loadListener.onFailed(tag, OnImageLoadedListener.ERROR_CODE_DOWNLOAD_FAILED);
                    }
                });
            }
        }
    }

    /**
     * Returns true as soon as the name resolves to a non-zero resource id, before decoding
     * finishes. A later decode failure reaches the listener asynchronously, not through the return
     * value.
     */
    private boolean loadDrawable(Object tag, final String drawableOrUrl, final OnImageLoadedListener resultListener,
            boolean notifyIfNotExisted) {
        boolean loaded = false;
        final int id = ImageUtils.getDrawableIdentifier(mContext, drawableOrUrl);
        if (id == 0) {
            if (notifyIfNotExisted) {
                resultListener.onFailed(tag, OnImageLoadedListener.ERROR_CODE_UNKNOWN);
            }
        } else {
            MvLog.verbose(this, "found drawable %s", drawableOrUrl);
            final Object fTag = tag;
            // Called on the caller's thread before the background decode is scheduled.
            resultListener.onBeforeLoadDrawable(fTag, id);
            RunnableHelper.runInBackground(new Runnable() {
                @Override
                public void run() {
                    // A null result from BitmapUtils.decodeResource is logged as a likely
                    // out-of-memory case and reported as ERROR_CODE_UNKNOWN.
                    final Bitmap result = BitmapUtils.decodeResource(mContext, id, 0, 0, null);
                    RunnableHelper.runInUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (result == null) {
                                MvLog.error(this, "decode drawable resource %s failed, possibly for OOM",
                                        drawableOrUrl);
                                resultListener.onFailed(fTag, OnImageLoadedListener.ERROR_CODE_UNKNOWN);
                            } else {
                                resultListener.onLoaded(fTag, result);
                            }
                        }
                    });
                }
            });
            loaded = true;
        }
        return loaded;
    }

    /**
     * The tag is passed back unchanged, so one listener can serve many requests.
     * onBeforeLoadDrawable or onBeforeLoadUrl tells which source was chosen.
     */
    public interface OnImageLoadedListener {
        void onBeforeLoadDrawable(Object tag, int resId);

        void onBeforeLoadUrl(Object tag);

        void onLoaded(Object tag, Bitmap bitmap);

        void onFailed(Object tag, int errorCode);

        int ERROR_CODE_UNKNOWN = -1;
        int ERROR_CODE_EMPTY_URL = 1;
        int ERROR_CODE_DOWNLOAD_FAILED = 2;
    }

    /**
     * Adapter that makes onLoaded the only callback a subclass must write; the others do nothing.
     */
    public static abstract class OnImageLoadedHandler implements OnImageLoadedListener {
        @Override
        public void onBeforeLoadDrawable(Object tag, int resId) {
        }

        @Override
        public void onBeforeLoadUrl(Object tag) {
        }

        public abstract void onLoaded(Object tag, Bitmap bitmap);

        @Override
        public void onFailed(Object tag, int errorCode) {
        }
    }

    /**
     * Flag shared by the placeholder set and the final bitmap: after forbidSet, shouldSet answers
     * false for any view.
     */
    private static class ImageConsistentConfirmCallback implements ImageUtils.ConsistentConfirmCallback {
        private boolean mIsForbidden;

        public void forbidSet() {
            mIsForbidden = true;
        }

        @Override
        public boolean shouldSet(View view) {
            return !mIsForbidden;
        }
    }
}
