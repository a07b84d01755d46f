/*
 * Caches string values with a per-entry timestamp in seconds, in a memory LruCache backed by a
 * VipDataStore. Reads return null once an entry is older than the threshold. Caches created with
 * the shared flag and the same cacheID use one LruCache from a static map, so a put through one
 * instance is visible to the others. clearSharedAcrossInstances empties that memory cache and
 * clears the store for the id.
 */
package com.xiaomi.vip.utils;

import android.support.v4.util.LruCache;
import android.util.Pair;

import com.xiaomi.vip.data.VipDataStore;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ExpirableCache {
    private final LruCache<String, Pair<String, Long>> mMemCache;
    private VipDataStore mStore;
    private long mThreshold;
    /**
     * Maps a cacheID to its shared LruCache. Only the first shared instance for an id decides the
     * cache size; later size arguments are ignored.
     */
    private static final Map<String, LruCache<String, Pair<String, Long>>>
            sSharedMemCache = ContainerUtil.createMap(0);

    /**
     * 新建缓存对象
     *
     * @param cacheID               缓存ID，不同业务使用不同的缓存ID
     * @param thresholdSecs         缓存有效的秒数
     * @param memCacheSize          缓存大小
     * @param sharedAcrossInstances 是否在各实例之间共享，如果是，则任意位置更新后，其他实例也会立即读取到更新后的值
     */
    public ExpirableCache(String cacheID, long thresholdSecs, int memCacheSize, boolean sharedAcrossInstances) {
        mThreshold = thresholdSecs;
        LruCache<String, Pair<String, Long>> mem = null;
        if (sharedAcrossInstances) {
            mem = sSharedMemCache.get(cacheID);
            if (mem == null) {
                mem = new LruCache<String, Pair<String, Long>>(memCacheSize);
                sSharedMemCache.put(cacheID, mem);
            }
        } else {
            mem = new LruCache<String, Pair<String, Long>>(memCacheSize);
        }
        mStore = new VipDataStore(cacheID, false, !sharedAcrossInstances, 1048576);
        mMemCache = mem;
    }

    public void putCache(String key, String value) {
        long curTimeSecs = timeSecs();
        // The same timestamp goes to memory and to the store, so both sources give the same age.
        mMemCache.put(key, new Pair<>(value, curTimeSecs));
        mStore.setString(key, value);
        mStore.setLong(key, curTimeSecs);
    }

    private long timeSecs() {
        return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
    }

    /**
     * @param key 有效的key
     * @return 返回缓存值，如果缓存不存在或过期，返回空
     */
    public String getValue(String key) {
        Pair<String, Long> p = mMemCache.get(key);
        if (p == null) {
            // On a memory miss the pair is read from the store on every call; it is not put back
            // into the memory cache.
            p = new Pair(mStore.getString(key), mStore.getLong(key));
        }
        long t = p.second == null ? 0 : p.second;
        // An entry expires once it is strictly older than the threshold. With a threshold of 60
        // and an entry stored at 1000, a read at 1060 returns the value and a read at 1061 returns
        // null. A null time counts as 0, so such entries read as expired.
        return timeSecs() - t > mThreshold ? null : p.first;
    }

    public static void clearSharedAcrossInstances(String id) {
        MvLog.info(ExpirableCache.class, "clean expirable cache %s", id);
        // Existing and later instances keep using the same memory cache, which is emptied in place.
        LruCache<String, Pair<String, Long>> mem = sSharedMemCache.get(id);
        if (mem != null) {
            mem.evictAll();
        }
        VipDataStore.clearInCache(id);
    }
}
