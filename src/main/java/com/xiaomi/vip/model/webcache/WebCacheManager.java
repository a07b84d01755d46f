/*
 * Serves WebView resource requests from a local cache. getResource strips a retry suffix and
 * rewrites market-server URLs to a thumbnail form. It then maps the URL to a path under the
 * external "webcache" directory and returns either a lazily opened asset or cached file, or a
 * downloader stream for the URL. Bundled jquery and lottery_image assets are indexed by
 * initAssetList into a shared set and win over disk copies. downloadResource tracks in-progress
 * URLs in a concurrent set, and a background sweep removes files untouched for 14 days, at most
 * once per day.
 */
package com.xiaomi.vip.model.webcache;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.FileServerImageLoader;
import com.xiaomi.vip.utils.FileServerUtil;
import com.xiaomi.vip.utils.FileUtils;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.RunnableHelper;
import com.xiaomi.vip.utils.VipUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import miui.util.IOUtils;

public class WebCacheManager {

    static final String TAG = "WebCacheManager";

    /**
     * getResource cuts the URL at the last occurrence of "?retry" before mapping it to a cache
     * path.
     */
    static final String POSTFIX_RETRY = WebConstants.QUESTION_MARK + "retry";

    static final String EXT_JS = ".js";
    static final String EXT_CSS = ".css";
    static final String EXT_HTML = ".html";
    /**
     * Compared case-insensitively with the text after the last dot, so ".PNG" also counts as an
     * image.
     */
    static final String[] EXT_IMAGES = new String[]{".jpg", ".jpeg", ".png", ".webp", ".bmp", ".mng", ".gif", ".apng", ".ico"};

    static final long EXPIRE_TIME = 14 * 24 * 60 * 60 * 1000L; // 14 days
    static final long MIN_CLEAN_INTERVAL = 24 * 60 * 60 * 1000L; // 1 day
    static final String CACHE_DIR = "webcache";
    static final String LOTTERY_IMAGE = "lottery_image";
    static final String JQUERY = "jquery";

    static final String WEBP = "webp/q80/";

    static final AtomicBoolean sRunningClean = new AtomicBoolean(false);
    static final AtomicLong sLastClean = new AtomicLong(0);
    /**
     * add returns false for a URL already present, which turns a second concurrent
     * downloadResource call for the same URL into a no-op.
     */
    static final Set<String> sDownloadingSet = new CopyOnWriteArraySet<>();
    /**
     * Entries have the form "dir/name". getAssetFilePath only answers for entries found here, so
     * initAssetList must run before assets can be served.
     */
    static final Set<String> sAssetList = new CopyOnWriteArraySet<>();

    /**
     * When false, getCacheFile ignores disk copies and only assets can be served.
     */
    static volatile boolean sEnableCache = true;

    private WebCacheManager() {
    }

    private static File getWebCacheDir(Context appContext) {
        return appContext.getExternalFilesDir(CACHE_DIR);
    }

    public static void enableCache(boolean enabled) {
        sEnableCache = enabled;
    }

    /**
     * The image check runs first, so a market-server URL is typed as an image whatever its
     * extension. The prefix test also accepts "https". Returns "" for null, non-http or
     * unrecognised URLs.
     */
    public static String checkUrlType(String uri) {
        if (uri != null
                && uri.toLowerCase().startsWith(WebConstants.HTTP_SCHEMA)) {
            if (isImageFile(uri)) {
                return WebConstants.IMAGE_TYPE;
            } else if (isFileTypeMatched(EXT_CSS, uri)) {
                return WebConstants.CSS_TYPE;
            } else if (isFileTypeMatched(EXT_JS, uri)) {
                return WebConstants.JS_TYPE;
            } else if (isFileTypeMatched(EXT_HTML, uri)) {
                return WebConstants.HTML_TYPE;
            }
        }
        return "";
    }

    /**
     * Runs synchronously on the calling thread. It reads the downloader stream to its end into a
     * scratch buffer that is then discarded, after giving the downloader the target cache path.
     */
    public static void downloadResource(String url) {
        if (!TextUtils.isEmpty(url)
                && VipUtils.isStringUri(url)
                && sDownloadingSet.add(url)) {
            String path = getPathFromUrl(MiVipAppDelegate.getApp(), url);
            if (!FileUtils.existsFile(path)) {
                byte[] buff = new byte[WebConstants.BUF_SIZE];
                InputStream is = new WebContentDownloader(null, url, path);
                try {
                    while (is.read(buff, 0, WebConstants.BUF_SIZE) != -1)
                        ;
                } catch (Exception e) {
                    MvLog.warn(TAG, "downloadResource fail, url = %s, %s", url, e);
                } finally {
                    IOUtils.closeQuietly(is);
                    // Releasing the URL in finally, even after an exception, lets a later call try
                    // it again.
                    sDownloadingSet.remove(url);
                }
            } else {
                // The cached file already exists, so the slot is released without any download.
                sDownloadingSet.remove(url);
            }
        }
    }

    public static void deleteResource(String url) {
        if (!TextUtils.isEmpty(url)
                && VipUtils.isStringUri(url)) {
            String path = getPathFromUrl(MiVipAppDelegate.getApp(), url);
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    public static void initAssetList() {
        AssetManager am = MiVipAppDelegate.getApp().getAssets();
        cacheAssetFile(am, LOTTERY_IMAGE);
        cacheAssetFile(am, JQUERY);
    }

    /**
     * A missing or unreadable asset directory is only logged, and the set simply lacks those
     * entries.
     */
    private static void cacheAssetFile(AssetManager am, String dir) {
        try {
            String[] names = am.list(dir);
            if (ContainerUtil.hasData(names)) {
                for (String fileName : names) {
                    sAssetList.add(dir + File.separator + fileName);
                }
            }
        } catch (IOException e) {
            MvLog.debug(TAG, "open asset dir %s failed, %s", dir, e);
        }
    }

    public static WebResourceResponse getResource(WebView webView, String originalUrl, String mimeType, boolean isLongTimeFile) {
        if (!TextUtils.isEmpty(mimeType)) {
            String url = originalUrl;
            int retry = url.lastIndexOf(POSTFIX_RETRY);
            if (retry > 0) {
                url = url.substring(0, retry);
            }
            url = getThumbUrl(url);
            MvLog.debug(TAG, "getResource, original url = %s, url = %s", originalUrl, url);
            // Images are returned with the "binary" encoding and every other type with UTF-8.
            String encoding = mimeType.equals(WebConstants.IMAGE_TYPE) ? WebConstants.BINARY : WebConstants.UTF8;
            MvLog.debug(TAG, "url = %s, mimeType = %s, encoding = %s", url, mimeType, encoding);
            String filePath = getPathFromUrl(webView.getContext(), url);
            InputStream is = getCacheFile(url, filePath, mimeType, isLongTimeFile);
            if (is == null) {
                // not cache file, download it
                MvLog.debug(TAG, "download %s", url);
                is = new WebContentDownloader(webView, url, filePath);
            } else {
                MvLog.debug(TAG, "open file for %s", url);
            }
            if (is != null) {
                MvLog.debug(TAG, "getResource for %s, mimeType = %s, encoding = %s", url, mimeType, encoding);
                return new WebResourceResponse(mimeType, encoding, is);
            }
        }
        return null;
    }

    public static InputStream getCacheFile(String url, String cachePath, String mimeType, boolean isLongTimeFile) {
        String assetFilePath = getAssetFilePath(url, mimeType);
        String path = null;
        boolean isAsset = false;
        // If an asset matches, or the file is not long-lived, or caching is off, only the asset
        // path is considered, so with no asset the result is null and the caller downloads. A disk
        // copy is used only for a long-lived file with caching on and no matching asset.
        if (!TextUtils.isEmpty(assetFilePath) || !isLongTimeFile || !sEnableCache) {
            isAsset = true;
            path = assetFilePath;
        } else {
            File file = new File(cachePath);
            if (file.exists() && file.length() > 0) {
                path = cachePath;
            }
        }
        if (!TextUtils.isEmpty(path)) {
            return new CacheFileLoader(path, isAsset);
        } else {
            return null;
        }
    }

    /**
     * Images map to lottery_image only when the URL contains that word, and JS or CSS map to
     * jquery only when the URL name starts with "jquery". For example, the name "jquery.min.js"
     * gives the candidate "jquery/jquery.min.js", which is returned only if it is listed.
     */
    public static String getAssetFilePath(String url, String mimeType) {
        String dir = null;
        String name = FileServerUtil.getUrlName(url);
        if (TextUtils.equals(mimeType, WebConstants.IMAGE_TYPE)) {
            if (url.contains(LOTTERY_IMAGE)) {
                dir = LOTTERY_IMAGE;
            }
        } else if (TextUtils.equals(mimeType, WebConstants.JS_TYPE)
                || TextUtils.equals(mimeType, WebConstants.CSS_TYPE)) {
            if (name.startsWith(JQUERY)) {
                dir = JQUERY;
            }
        }
        if (dir != null) {
            String filePath = dir + File.separator + name;
            if (sAssetList.contains(filePath)) {
                MvLog.debug(TAG, "getAssetFilePath, url = %s, filePath = %s", url, filePath);
                return filePath;
            }
        }
        return null;
    }

    /**
     * A market-server URL becomes the thumbnail base, then "webp/q80/", then the URL from the
     * index returned by indexOfSpecialDir; other URLs are returned unchanged.
     */
    static String getThumbUrl(String url) {
        if (FileServerUtil.isFileOnMarketServer(url)) {
            StringBuilder sb = new StringBuilder(FileServerImageLoader.getThumbUrl())
                    .append(WEBP)
                    .append(url.substring(FileServerUtil.indexOfSpecialDir(url)));
            url = sb.toString();
        }
        return url;
    }

    static void makeDirs(String filePath) {
        // Expects filePath to contain a separator; everything before the last one is treated as
        // the parent directory.
        final File file = new File(filePath.substring(0, filePath.lastIndexOf(File.separator)));
        if (!file.exists() && !file.mkdirs()) {
            MvLog.debug(TAG, "makeDirs for %s failed", file.getPath());
        }
    }

    public static String getPathFromUrl(Context context, String url) {
        int pos = FileServerUtil.isFileOnMarketServer(url) ?
                FileServerUtil.indexOfSpecialDir(url) : -1;
        if (pos < 0) {
            int index = url.indexOf(WebConstants.SCHEME_SEPARATOR);
            if (index > 0) {
                pos = index + WebConstants.SCHEME_SEPARATOR.length();
            }
        } else {
            MvLog.debug(TAG, "getPathFromUrl, file is stored on market server, url = %s", url);
        }

        String path = url.substring(pos);
        int index = path.indexOf(WebConstants.QUESTION_MARK);
        if (index > 0) {
            path = path.substring(0, index);
        }
        path = getWebCacheDir(context).getPath()
                + File.separator + replaceParentDirSegments(path.replace(":", "_"));
        makeDirs(path);
        return path;
    }

    private static String replaceParentDirSegments(String path) {
        // The limit of -1 keeps trailing empty segments so the join rebuilds the same shape; for
        // example, "a/../b" becomes "a/_/b".
        String[] segments = path.split(File.separator, -1);
        for (int i = 0; i < segments.length; i++) {
            if ("..".equals(segments[i])) {
                segments[i] = "_";
            }
        }
        return TextUtils.join(File.separator, segments);
    }

    /**
     * Deletes expired cached files in the background, at most once per MIN_CLEAN_INTERVAL.
     */
    public static void deleteUnusedCachedFiles() {
        // sLastClean starts at 0, so the first call in a process always qualifies.
        long lastTryClean = sLastClean.get();
        long time = System.currentTimeMillis() - lastTryClean;
        // The compareAndSet keeps two cleanups from running at once.
        if (time >= MIN_CLEAN_INTERVAL
                && sRunningClean.compareAndSet(false, true)) {
            RunnableHelper.runInBackground(new Runnable() {
                @Override
                public void run() {
                    File cacheDir = getWebCacheDir(MiVipAppDelegate.getApp());
                    deleteUnusedFilesInDir(cacheDir);
                    // The timestamp is set when the sweep ends, so the one-day interval counts
                    // from the end of the last sweep.
                    sLastClean.set(System.currentTimeMillis());
                    sRunningClean.set(false);
                }
            });
        }
    }

    /**
     * Only files are removed, never directories. Each directory level reads its own current time
     * before checking its children.
     */
    static void deleteUnusedFilesInDir(File dir) {
        if (dir != null && dir.exists() && dir.isDirectory()) {
            File[] filesInDir = dir.listFiles();
            if (filesInDir != null) {
                long time = System.currentTimeMillis();
                for (File file : filesInDir) {
                    recursiveDeleteFile(file, time);
                }
            }
        }
    }

    static void recursiveDeleteFile(File file, long time) {
        if (file.exists()) {
            if (file.isDirectory()) {
                deleteUnusedFilesInDir(file);
            } else {
                // CacheFileLoader refreshes lastModified on every open, so this measures time
                // since last use rather than since download.
                if (time - file.lastModified() > EXPIRE_TIME
                        && !file.delete()) {
                    MvLog.info(TAG, "recursiveDeleteFile, failed to delete %s", file.getPath());
                }
            }
        }
    }

    static String getExtName(String uri) {
        if (!TextUtils.isEmpty(uri)) {
            int index = uri.lastIndexOf(".");
            if (index > 0 && index < uri.length() - 1) {
                String extName = uri.substring(index);
                index = extName.indexOf("?");
                if (index > 0) {
                    extName = extName.substring(0, index);
                }
                return extName;
            }
        }

        return "";
    }

    static boolean isFileTypeMatched(String targetExt, String uri) {
        return targetExt.equalsIgnoreCase(getExtName(uri));
    }

    /**
     * A market-server URL counts as an image without any extension check.
     */
    static boolean isImageFile(String uri) {
        if (!FileServerUtil.isFileOnMarketServer(uri)) {
            String extName = getExtName(uri);
            if (!TextUtils.isEmpty(extName)) {
                for (String imgTarget : EXT_IMAGES) {
                    if (imgTarget.equalsIgnoreCase(extName))
                        return true;
                }
            }
            return false;
        }
        return true;
    }
}
