/*
 * Keeps the last URL each file was saved from, keyed by file name, in an ExpirableCache named by
 * TAG, and recognizes file-server URLs by their MiVip/ path part. Lookups and saves both key on
 * getUrlName, so two URLs with the same last path segment share one entry.
 */
package com.xiaomi.vip.utils;

import java.util.concurrent.TimeUnit;

/**
 * Files of the image file server (their path holds "MiVip/"), and the URL each file name last
 * loaded from.
 */
public class FileServerUtil {
    private static final String TAG = "FileServerUtil";
    private static final String SPECIAL_DIR = "MiVip/";
    private static final int MAX_CACHED_URLS = 200;

    /**
     * Created with 30 days expressed in seconds and MAX_CACHED_URLS. cleanCache clears the cache
     * by the same TAG.
     */
    private final ExpirableCache mLoadedUrls = new ExpirableCache(TAG, TimeUnit.DAYS.toSeconds(30), MAX_CACHED_URLS, true);

    /**
     * The last URL saved for the same file name, or null/"" when there is none.
     */
    public String getCachedUrl(String originalUrl) {
        return mLoadedUrls.getValue(getUrlName(originalUrl));
    }

    public void saveUrl(String url) {
        mLoadedUrls.putCache(getUrlName(url), url);
    }

    /**
     * The file name: the last path segment, without the query.
     */
    public static String getUrlName(String url) {
        String path = VipUtils.removeQueryString(url);
        // A path without a slash gives -1 from lastIndexOf, so +1 keeps the whole path. A path
        // ending in a slash, or a null path, gives an empty name.
        return path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
    }

    public static boolean isFileOnMarketServer(String url) {
        return indexOfSpecialDir(url) >= 0;
    }

    /**
     * Where the server's own path ("MiVip/...") starts in the URL, -1 if it has none.
     */
    public static int indexOfSpecialDir(String url) {
        return url == null ? -1 : url.indexOf(SPECIAL_DIR);
    }

    public static void cleanCache() {
        MvLog.info(TAG, "clean cached file server urls");
        ExpirableCache.clearSharedAcrossInstances(TAG);
    }
}
