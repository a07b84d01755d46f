/*
 * Keeps string and number values in a DiskLruCache directory named after the store, with the
 * current user id appended for account-scoped stores. Every opened cache is shared through a
 * static map keyed by that directory name, so stores with the same name use one cache. setString
 * writes long content compressed under name + "_zip" and other content under name; getString reads
 * the plain key first and falls back to the compressed key. Numbers live under name + "_update".
 * Writes run on a worker thread, and in sync-edit mode the caller waits for them. A cache is
 * opened only in the main process and when Build.IS_CTS_BUILD is false; otherwise reads return
 * defaults and writes do nothing.
 */
package com.xiaomi.vip.data;

import com.xiaomi.vip.utils.AccountHelper;
import com.xiaomi.vip.utils.CompressUtils;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.DiskLruCache;
import com.xiaomi.vip.utils.FileUtils;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.NumberUtils;
import com.xiaomi.vip.utils.RunnableHelper;
import com.xiaomi.vip.utils.VipUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import miui.os.Build;
import miui.util.IOUtils;

/**
 * Stores string key-value data in a disk cache.
 */
public class VipDataStore {
    /**
     * Key suffix for setLong/setInt values, so a number and a string saved under the same name use
     * separate entries.
     */
    private static final String UPDATE_POST_FIX = "_update";
    private static final String ZIP_POST = "_zip";
    /**
     * Passed to DiskLruCache.open as the cache's app version.
     */
    private static final int APP_VERSION = 1;
    /**
     * One value per entry, which is why reads use getString(0) and writes use set(0, ...).
     */
    private static final int VALUE_COUNT = 1;

    private final String mName;
    private final boolean mSyncEdit;
    private final boolean mAccountRelated;
    /**
     * Maximum cache size passed to DiskLruCache.open; it takes effect only for the store that
     * first opens a shared cache of this name.
     */
    private final int mCacheSizeInBytes;
    /**
     * Directory name of the currently open cache: mName for plain stores, mName plus the user id
     * for account-scoped ones.
     */
    private String mPathName;
    /** when account-related is true, {@link #mDiskCache} should be updated every time called #getXXX */
    private DiskLruCache mDiskCache;

    /**
     * Shared by all instances and guarded by locking the map itself; a null value marks an entry
     * as dropped, so the next lookup reopens the cache.
     */
    private static final Map<String, DiskLruCache> sDiskLruCache = ContainerUtil.createMap(0);

    public VipDataStore(String name) {
        // Defaults are asynchronous writes, per-account data and 512 * 1024 = 524288 bytes of
        // cache.
        this(name, false, true, 512 * 1024);
    }

    public VipDataStore(String name, boolean syncEdit, boolean byAccount, int cacheSize) {
        mName = name;
        mSyncEdit = syncEdit;
        mAccountRelated = byAccount;
        mCacheSizeInBytes = cacheSize;
        MvLog.debug(this, "create store for %s, pid %s, uid %s", name, android.os.Process.myPid(),
                android.os.Process.myUid());
    }

    /**
     * Lazily opens and returns the cache for this store, or null when none can be opened.
     */
    private DiskLruCache getDiskCache() {
        DiskLruCache cache;
        if (!mAccountRelated) {
            // For a plain store, a failed open leaves mDiskCache null, so the next call tries
            // again.
            if (mDiskCache != null) {
                cache = mDiskCache;
            } else {
                mPathName = mName;
                mDiskCache = tryOpenDiskLruCache(mName);
                cache = mDiskCache;
            }
        } else {
            String userId = AccountHelper.getCurUserId();
            if (userId == null) {
                // without a current user, cached data could belong to a previous account
                return null;
            }
            final String name = mName + userId;
            synchronized (this) {
                // Reopens when the user changes or no cache is open, e.g. name "task" and user
                // "42" give "task42". The same user reuses the open cache.
                if (!name.equals(mPathName) || mDiskCache == null) {
                    mPathName = name;
                    mDiskCache = tryOpenDiskLruCache(mPathName);
                }
                cache = mDiskCache;
            }
        }
        return cache;
    }

    /**
     * Returns the shared cache for this name, opening it on first use. Returns null outside the
     * main process, when IS_CTS_BUILD is set, when no directory is available or when opening
     * throws; failures are not recorded in the map.
     */
    private DiskLruCache tryOpenDiskLruCache(String name) {
        DiskLruCache cache = null;
        if (!Build.IS_CTS_BUILD && VipUtils.isMainProcess()) {
            synchronized (sDiskLruCache) {
                cache = sDiskLruCache.get(name);
                if (cache == null) {
                    try {
                        File file = FileUtils.getExternalFilesDir(name);
                        // Trailing digits of the path are masked for the log, so a path ending in
                        // "task42" is logged as ending in "task***".
                        String simpleFileName = (file == null) ? "" : file.getPath().replaceAll("[\\d]+$", "***");
                        MvLog.debug(this, "create external file %s for cache", simpleFileName);
                        // Falls back to the external storage directory when the external files
                        // directory is missing or not writable.
                        if (file == null || !file.canWrite()) {
                            file = FileUtils.getExternalStorageDir(name);
                        }

                        if (file != null) {
                            cache = DiskLruCache.open(file, APP_VERSION, VALUE_COUNT, mCacheSizeInBytes);
                            // Registers the cache so other instances with the same name reuse it
                            // instead of opening the directory again.
                            sDiskLruCache.put(name, cache);
                        }
                    } catch (IOException e) {
                        cache = null;
                        MvLog.error(this, "open file for cache %s failed %s", name, e);
                    }
                }
            }
        }
        return cache;
    }

    public void remove(String name) {
        remove(name, true);
    }

    /**
     * Deletes the string entry and the number entry for this name, so it also drops a value set
     * with setLong. saveCompressedString passes false here.
     */
    public void remove(String name, boolean includeCompressed) {
        DiskLruCache cache = getDiskCache();
        if (cache != null) {
            remove(cache, name);
            remove(cache, name + UPDATE_POST_FIX);
            if (includeCompressed)
                remove(cache, name + ZIP_POST);
        }
    }

    /**
     * IOException is printed and not rethrown, so each of the removals in remove(String, boolean)
     * is attempted.
     */
    private static void remove(DiskLruCache cache, String key) {
        try {
            cache.remove(key);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" when no cache is open or neither key holds a value. A stored empty plain value
     * also triggers the lookup of the compressed key.
     */
    public String getString(String name) {
        String ret = "";
        DiskLruCache cache = getDiskCache();
        if (cache != null) {
            ret = getString(cache, name, "");
            if(ret.length()<=0){
                ret = getCompressedString(name);
            }
        }
        return ret;
    }

    /**
     * Reads value 0 of the entry and returns def on a miss or an IOException; the snapshot is
     * closed in every case.
     */
    private String getString(final DiskLruCache cache, String name, String def) {
        String ret = def;
        DiskLruCache.Snapshot snapshot = null;
        try {
            snapshot = cache.get(name);
            if (snapshot != null) {
                ret = snapshot.getString(0);
            }
        } catch (IOException e) {
            MvLog.error(this, "getString %s %s %s", mName, name, e);
        } finally {
            IOUtils.closeQuietly(snapshot);
        }
        return ret;
    }

    /**
     * Whether to compress is decided by CompressUtils.shouldCompress.
     */
    public void setString(final String name, final String content) {
        final DiskLruCache cache = getDiskCache();
        if (cache != null) {
            if (CompressUtils.shouldCompress(content)) {
                saveCompressedString(name, content);
            } else {
                // The old compressed entry is removed so that, if the new plain value is empty,
                // getString does not fall back to the earlier compressed content.
                remove(cache, name + ZIP_POST);
                saveKeyValue(cache, name, content);
            }
        }
    }

    String getCompressedString(String name) {
        String ret = "";
        DiskLruCache cache = getDiskCache();
        if (cache != null) {
            String compressData = getString(cache, name + ZIP_POST, "");
            if (compressData.length() > 0) {
                ret = CompressUtils.decompressData(compressData);
            }
        }
        return ret;
    }

    /**
     * Runs inline when sync-edit is on or the caller is already off the main thread. Otherwise it
     * reposts itself to a background thread, where the second call runs inline.
     */
    void saveCompressedString(final String name, final String content) {
        if (mSyncEdit || !VipUtils.isInMainThread()) {
            if (mSyncEdit && VipUtils.isInMainThread()) {
                MvLog.warn(this, "doing compress and IO in main thread. %s - %s.", mName, name);
            }

            remove(name, false); // remove the uncompressed entries first
            DiskLruCache cache = getDiskCache();
            if(cache != null){
                String compressData = CompressUtils.compressData(content);
                // The compressed form is kept only if it is shorter. For example, 1000 characters
                // compressing to 400 are saved under name + "_zip"; if they compress to 1200, the
                // original is saved under the plain name.
                if (compressData != null && compressData.length() < content.length()) {
                    saveKeyValue(cache, name + ZIP_POST, compressData);
                } else {
                    saveKeyValue(cache, name, content);
                }
            }
        } else {
            RunnableHelper.runInBackground(new Runnable() {
                @Override
                public void run() {
                    saveCompressedString(name, content);
                }
            });
        }
    }

    /**
     * The edit always runs on a worker thread. The latch exists only in sync-edit mode, where this
     * method blocks until the worker has finished.
     */
    void saveKeyValue(final DiskLruCache cache, final String name, final String content) {
        final CountDownLatch cdl = mSyncEdit ? new CountDownLatch(1) : null;

        RunnableHelper.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                try {
                    DiskLruCache.Editor e = cache.edit(name);
                    if (e != null) {
                        e.set(0, content);
                        save(name, e);
                        // Flushing after the commit writes the cache journal, so the entry
                        // survives a restart.
                        cache.flush();
                    } else {
                        MvLog.error(this, "cannot get editor for %s %s", mName, name);
                    }
                } catch (IOException e) {
                    MvLog.error(this, "saveKeyValue error %s , %s, %s", name, content, e);
                }
                // The latch is counted down after the catch, so a waiting caller is released even
                // after an IOException or a missing editor.
                if (mSyncEdit) {
                    cdl.countDown();
                }
            }
        });

        if (mSyncEdit) {
            try {
                cdl.await();
            } catch (InterruptedException e) {
                // An interrupted wait is logged and the method returns without waiting for the
                // write to finish.
                MvLog.error(this, "count down latch await is interrupted %s", e);
                MvLog.printThreadStacks("InterruptedException");
            }
        }
    }

    /**
     * Any exception from commit is logged with the cache path, not propagated.
     */
    private void save(String name, DiskLruCache.Editor editor) {
        try {
            editor.commit();
        } catch (Exception e) {
            MvLog.error(this, "failed to save to %s", mPathName);
        }
    }

    /**
     * Reads the "_update" entry; a missing entry or an unreadable cache gives "", which is parsed
     * with 0L as the fallback value.
     */
    public long getLong(String name) {
        DiskLruCache cache = getDiskCache();
        String ret = "";
        if (cache != null) {
            ret = getString(cache, name + UPDATE_POST_FIX, "");
        }
        return NumberUtils.parseLong(ret, 0L);
    }

    public void setLong(String name, long value) {
        DiskLruCache cache = getDiskCache();
        if (cache != null) {
            saveKeyValue(cache, name + UPDATE_POST_FIX, String.valueOf(value));
        }
    }

    /**
     * A narrowing cast keeps the low 32 bits: a stored 4294967297 (2^32 + 1) is returned as 1.
     */
    public int getInt(String name) {
        return (int)getLong(name);
    }

    public void setInt(String name, int value) {
        setLong(name, value);
    }

    /**
     * Drops the shared map entry and deletes the cache directory for this name. Instances that
     * already hold the cache keep their own reference to it.
     */
    public static void clearInCache(String name) {
        synchronized (sDiskLruCache) {
            sDiskLruCache.put(name, null);
        }
        removeCache(name);
    }

    /**
     * Deletes the directory of the current cache and forces a reopen on the next access. For an
     * account store that has never opened a cache, mPathName is null and nothing is deleted.
     */
    public void clear() {
        String pathName = getCacheEntry();
        removeCache(pathName);
        synchronized (this) {
            mDiskCache = null;
        }
    }

    private static void removeCache(String pathName) {
        if (pathName != null) {
            File file = FileUtils.getExternalFilesDir(pathName);
            if (file != null)
                FileUtils.deleteFile(file);

            removeCacheEntry(pathName);
        }
    }

    private String getCacheEntry() {
        return mAccountRelated ? mPathName : mName;
    }

    /**
     * Forgets the open cache, both in the shared map and in this instance, without deleting files;
     * the next access opens it again.
     */
    public synchronized void reset() {
        removeCacheEntry(getCacheEntry());
        mPathName = null;
        mDiskCache = null;
    }

    /**
     * Stores null instead of removing the key, which lookups in tryOpenDiskLruCache treat the same
     * as absent.
     */
    private static void removeCacheEntry(String name) {
        synchronized (sDiskLruCache) {
            if(name != null)
                sDiskLruCache.put(name, null);
        }
    }

}
