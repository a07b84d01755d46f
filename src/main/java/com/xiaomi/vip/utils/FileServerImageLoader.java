/*
 * Loads remote images into an ImageView or a custom Picasso Target in two stages. The first stage
 * asks Picasso for the image with an offline network policy, so only cached data can answer; on a
 * miss, the second stage goes to the network, optionally rewriting the URL into a thumbnail URL
 * sized by view width and network metering. Each public entry point builds a RetryTask and
 * LoadImageOptions, then passes through applyCachedRequestUrl and loadImageSmart, which hands the
 * offline request to OnLoadedOffline. Network loads go through TargetWrapper, which retries or
 * finishes. Request, success and failure counts build up in one StatHelper per loader, shared by
 * all of its retry tasks.
 */
package com.xiaomi.vip.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.protocol.SysConfig;

import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Loads file server images, trying Picasso's offline cache first and the network after.
 */
public class FileServerImageLoader {
    private static final String TAG = "FileServerImageLoader";

    /**
     * Used both as the name of the per-instance ExpirableCache and by cleanCache, so cleanCache
     * clears the store that mRequestUrlsCache uses.
     */
    private static final String CACHE_INDEX_NAME = TAG;
    private static final int MAX_CACHED_URLS = 200;
    /**
     * Passed as the first argument of every RetryTask built in this class.
     */
    private static final int TRY_TIMES_ON_FAIL = 3;

    private static final String FMT1 = "http://t%d.thumbs-one.example/thumbnail/";
    private static final String FMT2 = "http://t%d.thumbs-two.example/thumbnail/";
    private static final String THUMB_URL_PART1 = "thumbs-one.example/thumbnail/";
    private static final String THUMB_URL_PART2 = "thumbs-two.example/thumbnail/";

    /**
     * Length of the scheme plus "t1." (10 characters) plus the shorter thumbnail host part (29
     * characters), which gives 39. isZippedThumbUrl starts its "/webp/" search here, so that text
     * cannot match inside the host part.
     */
    private static final int PREFIX_MIN_LEN = "http://t1.".length() + Math.min(THUMB_URL_PART1.length(), THUMB_URL_PART2.length());
    /**
     * Ten fallback base URLs, servers 1 to 5 for each of the two host formats. getThumbUrl picks
     * one at random when the server config gives no base URL.
     */
    private static final String[] THUMB_URL_PREFIX = {
            VipUtils.formatEnglish(FMT1, 1), VipUtils.formatEnglish(FMT1, 2), VipUtils.formatEnglish(FMT1, 3), VipUtils.formatEnglish(FMT1, 4), VipUtils.formatEnglish(FMT1, 5),
            VipUtils.formatEnglish(FMT2, 1), VipUtils.formatEnglish(FMT2, 2), VipUtils.formatEnglish(FMT2, 3), VipUtils.formatEnglish(FMT2, 4), VipUtils.formatEnglish(FMT2, 5),
    };
    private static final String VIP_KEY = "MiVip/";
    /**
     * Memoized config base URL, static and so shared by all loaders. Only getThumbUrl assigns it,
     * and nothing in this class clears it.
     */
    private static String sThumbUrlFromServerConfig;

    /**
     * Seeded from elapsed realtime, so the fallback host choice changes between process runs.
     */
    private static final Random RANDOM = new Random(SystemClock.elapsedRealtime());

    /**
     * Stands in for a missing Callback, so the loading path can call onSuccess/onError without
     * null checks.
     */
    private static final Callback DUMMY_CALLBACK = new Callback() {
        @Override
        public void onSuccess() {
            MvLog.info(this, "Default onSuccess");
        }

        @Override
        public void onError() {
            MvLog.info(this, "Default onError");
        }
    };

    /**
     * Stands in for a missing Target, so every path can notify a target unconditionally.
     */
    private static final Target DUMMY_TARGET = new SimpleTarget() {

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            MvLog.info(this, "Default onBitmapLoaded");
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            MvLog.info(this, "Default onBitmapFailed");
        }
    };

    private final Context mContext;
    private final FileServerUtil mFileServerUtil;
    /**
     * Maps a file name from FileServerUtil.getUrlName to the first URL requested for it. Entries
     * live 30 days (2,592,000 seconds) and the cache holds at most 200 of them.
     */
    private final ExpirableCache mRequestUrlsCache = new ExpirableCache(CACHE_INDEX_NAME, TimeUnit.DAYS.toSeconds(30), MAX_CACHED_URLS, true);
    private final PicassoWrapper mPicasso;
    /**
     * One stat helper per loader; every RetryTask built here reports into it, and the targets bump
     * its counters.
     */
    private final RetryTask.StatHelper mStatHelper = new RetryTask.StatHelper();

    /**
     * The context argument is ignored; the application instance from MiVipAppDelegate is used
     * instead.
     */
    public FileServerImageLoader(Context context) {
        this();
    }

    public FileServerImageLoader() {
        this(MiVipAppDelegate.getApp(), PicassoWrapper.instance());
    }

    private FileServerImageLoader(Context context, PicassoWrapper picasso) {
        mContext = context;
        mPicasso = picasso;
        mFileServerUtil = new FileServerUtil();
    }

    public static void cleanCache() {
        MvLog.info(TAG, "clean FileServerImageLoader cache %s", CACHE_INDEX_NAME);
        ExpirableCache.clearSharedAcrossInstances(CACHE_INDEX_NAME);
    }

    /**
     * Tells whether a thumbnail URL points at an image smaller than the full one. Non-thumbnail
     * hosts give false. Otherwise the letter after "/webp/" decides: 's' gives false, 'q' gives
     * true, and 'w' followed by digits gives true when that width is below the given width. For
     * example, "/webp/w300/" with width 400 gives true. Width 0 or any other letter keeps
     * defaultValue.
     */
    private static boolean isZippedThumbUrl(String url, boolean defaultValue, int width) {
        //already a zipped thumb image
        boolean isZip = defaultValue;
        if (!(url.contains(THUMB_URL_PART1) || url.contains(THUMB_URL_PART2))) {
            isZip = false;
        } else {
            String format = "/webp/";
            // Starting at PREFIX_MIN_LEN skips the scheme and host, so only the path is searched.
            int pos = url.indexOf(format, PREFIX_MIN_LEN);
            if (pos != -1) {
                pos += format.length();// locate the char after '/'
                // A URL ending right after "/webp/" has no letter to read and keeps defaultValue.
                if (pos < url.length()) {
                    char ch = url.charAt(pos);
                    if (ch == 's') {
                        isZip = false;
                    } else if (ch == 'q') {
                        isZip = true;
                    } else if (width > 0) {
                        if (ch == 'w') {
                            int startDigitPos = pos + 1; // find the first digit
                            int nonDigitPos = -1; // find the first non-digit
                            // If digits run to the end of the URL, nonDigitPos stays -1; the error
                            // is logged and isZip keeps defaultValue.
                            for (int i = pos + 1; i < url.length(); i++) {
                                if (url.charAt(i) < '0' || url.charAt(i) > '9') {
                                    nonDigitPos = i;
                                    break;
                                }
                            }

                            if (nonDigitPos != -1 && startDigitPos < nonDigitPos) {
                                String numberStr = url.substring(startDigitPos, nonDigitPos);
                                // Strict less-than, so a thumbnail exactly as wide as the view
                                // counts as full size. A digit run too long for an int makes
                                // parseInt throw NumberFormatException.
                                isZip = Integer.parseInt(numberStr) < width;
                            } else {
                                MvLog.error(TAG, "Unexpected occasion, non-digit not found. %d %d %s", startDigitPos, nonDigitPos, url);
                            }
                        } else {
                            MvLog.error(TAG, "compress check rule need to be implemented here : %d", ch);
                        }
                    }
                }
            }
        }
        return isZip;
    }

    /**
     * No placeholder or error drawable; the result is written into the view.
     */
    public void loadImage(String url, ImageView view) {
        loadImage(url, view, 0, 0, DUMMY_CALLBACK, false);
    }

    public void loadThumbImage(String url, ImageView view) {
        loadImage(url, view, 0, 0, DUMMY_CALLBACK, true);
    }

    /**
     * No view: autoSetResult is false and the result reaches only customTarget.
     */
    public void loadImageSimple(String url, boolean useThumb, Target customTarget) {
        loadImageCustom(url, null, 0, useThumb, customTarget);
    }

    /**
     * The error drawable is fixed at 0 and autoSetResult is false, so the bitmap is never written
     * into the view. A nonzero placeholder is still set on the first attempt by onPrepareLoad.
     */
    public void loadImageCustom(String url, ImageView view, int placeHolderDrawable, boolean useThumb, Target customTarget) {
        LoadImageOptions options = new LoadImageOptions(placeHolderDrawable, 0, useThumb, false);
        loadImageCustom(url, view, customTarget, options);
    }

    public void loadImage(String url, ImageView view, int placeHolderDrawable, int errorDrawable, boolean useThumb) {
        loadImage(url, view, placeHolderDrawable, errorDrawable, DUMMY_CALLBACK, useThumb);
    }

    /**
     * onRun re-enters the private loadImage with the same task, so all attempts share one retry
     * counter. It stops retrying when Picasso is not initialized, and rebuilds options equal to
     * the first attempt's.
     */
    public void loadImage(final String url, final ImageView view, int placeHolderDrawable, int errorDrawable, final Callback customCallback, final boolean useThumb) {
        final RetryTask retryTask = new RetryTask(TRY_TIMES_ON_FAIL, 0, true, mStatHelper) {
            @Override
            public void onRun() {
                if (!mPicasso.isInitialized()) {
                    //do not retry
                    stopRetry();
                } else {
                    LoadImageOptions options = new LoadImageOptions(placeHolderDrawable, errorDrawable, useThumb, true);
                    FileServerImageLoader.this.loadImage(url, view, customCallback, DUMMY_TARGET, this, options);
                }
            }
        };
        // First attempt; later attempts come only from the retry task scheduling onRun.
        LoadImageOptions options = new LoadImageOptions(placeHolderDrawable, errorDrawable, useThumb, true);
        loadImage(url, view, customCallback, DUMMY_TARGET, retryTask, options);
    }

    /**
     * Same retry pattern as above, but the caller's options object is reused unchanged on every
     * attempt.
     */
    public void loadImageCustom(final String url, final ImageView view, final Target customTarget, final LoadImageOptions options) {
        RetryTask retryTask = new RetryTask(TRY_TIMES_ON_FAIL, 0, true, mStatHelper) {
            @Override
            public void onRun() {
                if (!mPicasso.isInitialized()) {
                    //do not retry
                    MvLog.verbose(this, "stop retry, picasso state initialized %b", mPicasso.isInitialized());
                    stopRetry();
                } else {
                    MvLog.debug(this, "retry %s", url);
                    FileServerImageLoader.this.loadImage(url, view, DUMMY_CALLBACK, customTarget, this, options);
                }
            }
        };
        loadImage(url, view, DUMMY_CALLBACK, customTarget, retryTask, options);
    }

    /**
     * Replaces null callback or target with the dummies before anything below dereferences them.
     */
    private void loadImage(String url, ImageView view, Callback customCallback, Target customTarget, RetryTask retryTask, LoadImageOptions options) {
        applyCachedRequestUrl(url, view, customCallback == null ? DUMMY_CALLBACK : customCallback,
                customTarget == null ? DUMMY_TARGET : customTarget, retryTask, options);
    }

    /**
     * An empty URL fails at once: it sets the error drawable when autoSetResult is true, then
     * notifies target and callback. No Picasso request or retry is made.
     */
    private void applyCachedRequestUrl(String originalUrl, ImageView view, Callback customCallback, Target customTarget, RetryTask retryTask, LoadImageOptions options) {
        if (TextUtils.isEmpty(originalUrl)) {
            if (options.autoSetResult) {
                setImageViewDrawable(options.errorDrawable, view);
            }
            customTarget.onBitmapFailed(null);
            customCallback.onError();
        } else {
            // Looks up by file name only, so differently hosted URLs of one file share an entry
            // and the remembered URL wins.
            String fileIndexName = FileServerUtil.getUrlName(originalUrl);
            String requestUrl = mRequestUrlsCache.getValue(fileIndexName);
            loadImageSmart(ContainerUtil.hasData(requestUrl) ? requestUrl : originalUrl, view, customCallback, customTarget, retryTask, options);
            // Stores only on a miss, so the first URL seen for a file name stays until it expires.
            if (StringUtils.isEmpty(requestUrl)) {
                mRequestUrlsCache.putCache(fileIndexName, originalUrl);
            }
        }
    }

    /**
     * Starts one attempt. It prefers a URL that FileServerUtil remembers for originalUrl and asks
     * Picasso for it from cache only.
     */
    private void loadImageSmart(final String originalUrl, final ImageView view, Callback customCallback, Target customTarget, RetryTask retryTask, final LoadImageOptions options) {
        StringUtils.detectInvalidUrl(originalUrl);
        // FileServerUtil is filled by TargetWrapper.onBitmapLoaded via saveUrl, so a URL that
        // loaded before is tried first.
        String cachedUrl = mFileServerUtil.getCachedUrl(originalUrl);
        // Counted only on the first attempt, so retries do not inflate requestCount.
        if (!retryTask.hasRetried()) {
            mStatHelper.requestCount += 1;
        }
        // The timeout retry is armed before the request starts; the success paths call stopRetry
        // to cancel it.
        if (retryTask.shouldRetry()) {
            retryTask.scheduleRetryForTimeout();
        }
        if (ContainerUtil.isEmpty(cachedUrl)) {
            cachedUrl = originalUrl;
        }
        StringUtils.detectInvalidUrl(cachedUrl);
        OnLoadedOffline onLoadedOffline = new OnLoadedOffline(view, originalUrl, cachedUrl, customCallback, customTarget, retryTask, options);
        // With OFFLINE, Picasso answers only from memory or disk cache; a miss lands in
        // OnLoadedOffline.onBitmapFailed.
        mPicasso.loadUrl(cachedUrl).networkPolicy(NetworkPolicy.OFFLINE).into(onLoadedOffline);
    }

    /**
     * Gives 0 for a null view or one not yet laid out, which makes thumbnail URLs use the
     * q70/s2000 form instead of a width.
     */
    private int getImageWidth(ImageView view) {
        return view == null ? 0 : view.getWidth();
    }

    /**
     * A drawable id of 0 means none, and the view is left untouched.
     */
    private void setImageViewDrawable(final int drawableId, ImageView view) {
        if (drawableId != 0) {
            ImageUtils.setDrawable(view, new ImageUtils.DrawableLoader() {
                @Override
                public Drawable load() {
                    return mContext.getResources().getDrawable(drawableId);
                }
            });
        }
    }

    /**
     * savingUrl is the URL recorded through FileServerUtil when the network load succeeds.
     */
    private Target wrapCallback(final ImageView view, final Callback customCallback, final Target customTarget, final String savingUrl, final RetryTask retryTask, LoadImageOptions options) {
        LoadArgs loadArgs = new LoadArgs(savingUrl, options.autoSetResult, options.errorDrawable, options.placeHolderDrawable);
        return new TargetWrapper(retryTask, view, customCallback, customTarget, loadArgs);
    }

    private void setImageViewBitmap(Bitmap bitmap, ImageView view) {
        if (view != null) {
            view.setImageBitmap(bitmap);
        }
    }

    public PicassoWrapper getPicasso() {
        return mPicasso;
    }

    /**
     * Rewrites a URL containing "MiVip/" into thumbnail base + size part + "/MiVip/" + rest of
     * path. With width 400 on a metered network, the width becomes 300, so the size part is
     * "webp/w300". Without a width it is "webp/q70" when metered and "webp/s2000" otherwise. URLs
     * without "MiVip/" come back unchanged.
     */
    public String getImageUrlByNetworkType(String originalUrl, int width) {
        String ret = originalUrl;
        int pos = originalUrl.indexOf(VIP_KEY);
        if (pos != -1) {
            String absPath = originalUrl.substring(pos + VIP_KEY.length());
            String sub;
            String postFix = "/" + VIP_KEY + absPath;
            String thumbBaseUrl = getThumbUrl();
            boolean isMetered = isMeteredNetwork();
            if (width > 0) {
                if (isMetered) {
                    // The cast truncates: 401 gives 300.75, which becomes 300.
                    width = (int) (0.75f * width);
                }
                sub = "webp/w" + width;
            } else {
                if (isMetered) {
                    sub = "webp/q70";
                } else {
                    sub = "webp/s2000";
                }
            }
            ret = thumbBaseUrl + sub + postFix;
            MvLog.verbose(TAG, "thumb of %s  with width %s is %s", originalUrl, width, ret);

        }

        return ret;
    }

    /**
     * Priority order: the memoized config URL, then the SysConfig thumbBaseUrl (slash-terminated
     * and memoized), then a random fallback prefix. The fallback is not memoized, so each call may
     * return a different host.
     */
    public static String getThumbUrl() {
        String ret;
        if (ContainerUtil.hasData(sThumbUrlFromServerConfig)) {
            ret = sThumbUrlFromServerConfig;
        } else {
            SysConfig sysConfig = VipModel.getSysConfig();
            if (sysConfig != null && ContainerUtil.hasData(sysConfig.thumbBaseUrl)) {
                sThumbUrlFromServerConfig = ensureSlashEnded(sysConfig.thumbBaseUrl);
                ret = sThumbUrlFromServerConfig;
            } else {
                ret = THUMB_URL_PREFIX[RANDOM.nextInt(THUMB_URL_PREFIX.length)];
                ret = ensureSlashEnded(ret);
            }
        }
        return ret;
    }

    /**
     * A null URL comes back as null; otherwise exactly one trailing slash is ensured without
     * doubling an existing one.
     */
    private static String ensureSlashEnded(String url) {
        String ret;
        if (url == null || url.endsWith("/")) {
            ret = url;
        } else {
            ret = url + "/";
        }
        return ret;
    }

    /**
     * Metered means anything NetworkUtils does not report as unmetered.
     */
    public boolean isMeteredNetwork() {
        return !isUnMeteredNetwork();
    }

    public static boolean isMeteredNetwork(Context mContext) {
        return !isUnMeteredNetwork(mContext);
    }

    private boolean isUnMeteredNetwork() {
        return isUnMeteredNetwork(mContext);
    }

    public static boolean isUnMeteredNetwork(Context mContext) {
        return NetworkUtils.isUnMeteredNetwork(mContext);
    }

    /**
     * Carries the per-load values that wrapCallback hands to TargetWrapper.
     */
    private static class LoadArgs {
        final String savingUrl;
        final boolean autoSetResult;
        final int errorDrawable;
        final int placeHolderDrawable;

        private LoadArgs(String savingUrl, boolean autoSetResult, int errorDrawable, int placeHolderDrawable) {
            this.savingUrl = savingUrl;
            this.autoSetResult = autoSetResult;
            this.errorDrawable = errorDrawable;
            this.placeHolderDrawable = placeHolderDrawable;
        }
    }

    /**
     * Target for network loads: it finishes the retry cycle on success, and on failure either
     * schedules another attempt or reports the final error.
     */
    private class TargetWrapper implements Target {
        private final RetryTask mRetryTask;
        private final String mSavingUrl;
        private final boolean mAutoSetResult;
        private final ImageView mView;
        private final Callback mCallback;
        private final Target mTarget;
        private final int mErrorDrawable;
        private final int mPlaceHolderDrawable;

        public TargetWrapper(RetryTask retryTask, ImageView view, Callback callback, Target target, LoadArgs loadArgs) {
            mRetryTask = retryTask;
            mSavingUrl = loadArgs.savingUrl;
            mAutoSetResult = loadArgs.autoSetResult;
            mView = view;
            mCallback = callback;
            mTarget = target;
            mErrorDrawable = loadArgs.errorDrawable;
            mPlaceHolderDrawable = loadArgs.placeHolderDrawable;
        }

        @Override
        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
            // Stopping first keeps the pending timeout retry from firing after a successful load.
            mRetryTask.stopRetry();
            MvLog.debug(this, "set result bitmap %s", mSavingUrl);
            MvLog.info(this, "image loaded %s from %s", mSavingUrl, from);
            if (mAutoSetResult) {
                setImageViewBitmap(bitmap, mView);
            }
            if (ContainerUtil.hasData(mSavingUrl)) {
                mFileServerUtil.saveUrl(mSavingUrl);
            }
            mCallback.onSuccess();
            mTarget.onBitmapLoaded(bitmap, from);
            mStatHelper.successCount += 1;
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // Callers hear of a failure only after retries run out; only then is the error
            // drawable set and failedCount bumped.
            if (mRetryTask.shouldRetry()) {
                mRetryTask.scheduleRetry();
            } else {
                if (mAutoSetResult) {
                    setImageViewDrawable(mErrorDrawable, mView);
                }
                mCallback.onError();
                mTarget.onBitmapFailed(errorDrawable);
                mStatHelper.failedCount += 1;
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            // The placeholder is shown only on the first attempt, so retries do not replace
            // whatever the view shows meanwhile.
            if (!mRetryTask.hasRetried()) {
                setImageViewDrawable(mPlaceHolderDrawable, mView);
                mTarget.onPrepareLoad(placeHolderDrawable);
            }
        }
    }

    /**
     * Target for the offline cache lookup. A hit is delivered at once and may trigger a reload of
     * a larger image; a miss starts a network load.
     */
    private class OnLoadedOffline implements Target {
        private final boolean mAutoSetResult;
        private final ImageView mView;
        private final String mOriginalUrl;
        private final String mRequestUrl;
        private final Callback mCallback;
        private final Target mTarget;
        private final boolean mUseThumb;
        private final int mPlaceHolderDrawable;
        private final int mErrorDrawable;
        private final boolean mIsRequestUrlZipped;
        private final RetryTask mRetryTask;
        private final LoadImageOptions mOptions;

        public OnLoadedOffline(ImageView view, String originalUrl, String requestUrl, Callback callback,
                Target target, RetryTask retryTask, LoadImageOptions options) {
            mAutoSetResult = options.autoSetResult;
            mView = view;
            mOriginalUrl = originalUrl;
            mRequestUrl = requestUrl;
            mCallback = callback;
            mTarget = target;

            mUseThumb = options.useThumb;
            mPlaceHolderDrawable = options.placeHolderDrawable;
            mErrorDrawable = options.errorDrawable;
            // Computed once at construction, using the view width at that moment; an empty request
            // URL counts as not compressed.
            mIsRequestUrlZipped = ContainerUtil.hasData(requestUrl) && isZippedThumbUrl(requestUrl, false, getImageWidth(view));
            mRetryTask = retryTask;
            mOptions = options;
        }

        @Override
        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
            // The cached result is delivered now, even when a larger image follows. In that case
            // callback and target receive success again when the reload succeeds.
            if (mAutoSetResult) {
                setImageViewBitmap(bitmap, mView);
            }
            MvLog.info(this, "loaded from http cache %s %s %s", mOriginalUrl, mRequestUrl, from);
            mCallback.onSuccess();
            mTarget.onBitmapLoaded(bitmap, from);

            // The larger image is reloaded only when the cached one is compressed and the network
            // is unmetered. Otherwise the load is complete: success is counted and retries are
            // stopped here.
            if (mIsRequestUrlZipped && isUnMeteredNetwork()) {
                final String destUrl;
                if (mUseThumb) {
                    destUrl = getImageUrlByNetworkType(mOriginalUrl, getImageWidth(mView));
                } else {
                    destUrl = mOriginalUrl;
                }
                StringUtils.detectInvalidUrl(destUrl);
                MvLog.info(this, "will try to load image with un-metered network again %s", destUrl);
                // Evicting destUrl forces Picasso to fetch it again. peekCache confirms the
                // eviction; if the bitmap is still there, the reload is skipped.
                PicassoWrapper.clearCache(destUrl);
                Bitmap cache = PicassoWrapper.peekCache(destUrl);
                if (cache != null) {
                    MvLog.error(this, "logic error, failed to clear bitmap for %s", destUrl);
                } else {
                    MvLog.info(this, "load max-size bitmap for %s", destUrl);
                    mPicasso.loadUrl(destUrl).into(wrapCallback(mView, mCallback, mTarget, destUrl, mRetryTask, mOptions));
                }
            } else {
                mStatHelper.successCount += 1;
                mRetryTask.stopRetry();
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            MvLog.debug(this, "failed to load from http cache %s %s", mOriginalUrl, mRequestUrl);
            // Without a connection, no network request is made from here. With autoSetResult only
            // the error drawable is set, otherwise only the target is told; the callback is not
            // called in either branch.
            if (NetworkUtils.isNetworkConnected(mContext)) {
                String imageUrl = mOriginalUrl;
                // Thumbnail loads rewrite the original URL, not the request URL tried offline.
                if (mUseThumb) {
                    imageUrl = getImageUrlByNetworkType(mOriginalUrl, getImageWidth(mView));
                }
                StringUtils.detectInvalidUrl(imageUrl);
                MvLog.debug(this, "begin load from network %s", imageUrl);
                mPicasso.loadUrl(imageUrl).into(wrapCallback(mView, mCallback, mTarget, imageUrl, mRetryTask, mOptions));

            } else {
                if (mAutoSetResult) {
                    MvLog.debug(this, "set error result %s", mOriginalUrl);
                    setImageViewDrawable(mErrorDrawable, mView);

                } else {
                    MvLog.debug(this, "notify failed to load %s", mOriginalUrl);
                    mTarget.onBitmapFailed(errorDrawable);
                }
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            if (!mRetryTask.hasRetried()) {
                setImageViewDrawable(mPlaceHolderDrawable, mView);
                mTarget.onPrepareLoad(placeHolderDrawable);
            }
        }
    }

    /**
     * Base for targets that need no placeholder handling; subclasses supply only the loaded and
     * failed callbacks.
     */
    public static abstract class SimpleTarget implements Target {
        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            // noop
        }
    }

    /**
     * Drawable ids of 0 mean none. autoSetResult controls whether the bitmap and error drawable
     * are written into the view or left to the target and callback.
     */
    public static class LoadImageOptions {
        public final int placeHolderDrawable;
        public final int errorDrawable;
        public final boolean useThumb;
        public final boolean autoSetResult;

        public LoadImageOptions(int placeHolderDrawable, int errorDrawable, boolean useThumb, boolean autoSetResult) {
            this.placeHolderDrawable = placeHolderDrawable;
            this.errorDrawable = errorDrawable;
            this.useThumb = useThumb;
            this.autoSetResult = autoSetResult;
        }
    }
}
