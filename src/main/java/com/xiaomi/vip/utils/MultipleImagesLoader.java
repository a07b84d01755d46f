/*
 * Loads a batch of images and calls one listener once every unit in the batch has a result. Each
 * unit comes from an http URL, a local drawable resource name, or nothing. Each LoadUnitInfo
 * carries its input and receives its bitmap and finished flag through setFinished;
 * callbackIfBothFinished then scans all registered units. A network load may have a timeout
 * watcher on the UI thread that finishes the unit with a null bitmap if the download is slow.
 */
package com.xiaomi.vip.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MultipleImagesLoader {

    private static final int TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(2);
    /**
     * Keyed by inUrl, so units with equal URLs share one entry and only the last of them is
     * checked for completion; the map is not cleared between loadAll calls.
     */
    private Map<String, LoadUnitInfo> mLoadUnitInfoSet = ContainerUtil.createMap(0);

    public void loadAll(final Context context, List<LoadUnitInfo> loadUnitInfoList, OnImagesLoadedListener onImageLoaded) {
        // All units are registered before any load starts. Otherwise a unit that finishes at once,
        // such as one with an empty URL, could find every registered unit finished and fire the
        // listener early.
        for (LoadUnitInfo e : loadUnitInfoList) {
            mLoadUnitInfoSet.put(e.inUrl, e);
        }
        for (LoadUnitInfo e : loadUnitInfoList) {
            loadOne(context, e, onImageLoaded);
        }
    }

    void loadOne(final Context context, final LoadUnitInfo loadUnitInfo, final OnImagesLoadedListener onImageLoaded) {
        if (ContainerUtil.isEmpty(loadUnitInfo.inUrl)) {
            setFinished(loadUnitInfo, null, onImageLoaded);
        } else if (!VipUtils.isStartWithHttp(loadUnitInfo.inUrl)) {
            RunnableHelper.runInWorkerThread(new Runnable() {
                @Override
                public void run() {
                    // Any non-http string is treated as a drawable resource name; an unknown name
                    // (id 0) yields a null bitmap, and the result is handed to the UI thread.
                    int id = ImageUtils.getDrawableIdentifier(context, loadUnitInfo.inUrl);
                    // local drawable resource, loaded without timeout
                    final Bitmap result = id != 0 ? BitmapUtils.decodeResource(context, id, 0, 0, null) : null;
                    RunnableHelper.runInUIThread(new Runnable() {
                        @Override
                        public void run() {
                            setFinished(loadUnitInfo, result, onImageLoaded);
                        }
                    });
                }
            });
        } else {
            final AtomicBoolean processed = new AtomicBoolean(false);
            final AtomicBoolean timeout = new AtomicBoolean(false);
            // The watcher fires after TIMEOUT_MILLIS (2000 ms); if the download has already
            // answered, the processed flag makes it only log.
            if (loadUnitInfo.inWatchTimeout) {
                RunnableHelper.runInUIThread(loadUnitInfo.timeoutWatcher = new Runnable() {
                    @Override
                    public void run() {
                        if (processed.get()) {
                            MvLog.info(this, "already processed before timeout");
                        } else {
                            timeout.set(true);
                            setFinished(loadUnitInfo, null, onImageLoaded);
                        }
                    }
                }, TIMEOUT_MILLIS);
            }

            FileServerImageLoader fileServerImageLoader = new FileServerImageLoader();
            // Here metered means any network other than Wi-Fi. Both callbacks mark the unit
            // processed before finishing it and cancel the watcher. If the timeout has already
            // finished the unit with null, a late result calls setFinished again, replacing the
            // null and rerunning the completion check.
            fileServerImageLoader.loadImageSimple(loadUnitInfo.inUrl, NetworkUtils.isMeteredNetwork(context),
                    new FileServerImageLoader.SimpleTarget() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                            processed.set(true);
                            setFinished(loadUnitInfo, bitmap, onImageLoaded);
                            loadUnitInfo.removeTimeoutWatcher();
                        }

                        @Override
                        public void onBitmapFailed(Drawable drawable) {
                            processed.set(true);
                            setFinished(loadUnitInfo, null, onImageLoaded);
                            loadUnitInfo.removeTimeoutWatcher();
                        }
                    });
        }
    }

    void setFinished(LoadUnitInfo loadUnitInfo, Bitmap result, OnImagesLoadedListener onImageLoaded) {
        loadUnitInfo.setResult(result);
        callbackIfBothFinished(onImageLoaded);
    }

    /**
     * Returns without calling back while any registered unit is unfinished, so the listener gets
     * the whole map only after the last one finishes.
     */
    void callbackIfBothFinished(OnImagesLoadedListener onImageLoaded) {
        for (LoadUnitInfo e : mLoadUnitInfoSet.values()) {
            if (!e.finished) {
                return;
            }
        }
        onImageLoaded.onLoadFinished(mLoadUnitInfoSet);
    }

    public interface OnImagesLoadedListener {
        void onLoadFinished(Map<String, LoadUnitInfo> loadUnitInfoSet);
    }

    public static class LoadUnitInfo {
        public String inUrl;
        public boolean inWatchTimeout;
        public int inTimeoutMillis;
        public Bitmap outResult;
        // 标记是否完成
        boolean finished;
        /**
         * 仅在{@link #inWatchTimeout}为true时有效
         */
        Runnable timeoutWatcher;
        /**
         * 内部性能统计
         */
        long performanceId;

        /**
         * Watched units default to a TIMEOUT_MILLIS timeout and others to 0.
         */
        public LoadUnitInfo(String inUrl, boolean inWatchTimeout) {
            this(inUrl, inWatchTimeout, inWatchTimeout ? TIMEOUT_MILLIS : 0);
        }

        public LoadUnitInfo(String inUrl, boolean inWatchTimeout, int inTimeoutMillis) {
            this.inUrl = inUrl;
            this.inWatchTimeout = inWatchTimeout;
            this.inTimeoutMillis = inTimeoutMillis;
            // Timing starts here and ends in setResult.
            this.performanceId = MvLog.beginTiming();
        }

        void setResult(Bitmap result) {
            this.outResult = result;
            this.finished = true;
            if (inWatchTimeout) {
                MvLog.endTiming(performanceId, "MultipleImagesLoader : load %s with timeout", inUrl);
            } else {
                MvLog.endTiming(performanceId, "MultipleImagesLoader : load %s", inUrl);
            }
        }

        /**
         * Does nothing for units that never posted a watcher.
         */
        public void removeTimeoutWatcher() {
            if (timeoutWatcher != null) {
                RunnableHelper.removeFromUIThread(timeoutWatcher);
            }
        }
    }
}
