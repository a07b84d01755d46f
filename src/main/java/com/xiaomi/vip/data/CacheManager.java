/*
 * Static facade over an ordered list of BaseCacheManager back ends, with every public call
 * serialized on the class lock. Each accessor lazily runs init, then reads from the first back end
 * whose canStore accepts the type. Writes go to every accepting back end. clear and reset drop the
 * initialized flag, so the next access initializes again, and STATISTIC requests are never cached.
 */
package com.xiaomi.vip.data;

import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.ResultParser;
import com.xiaomi.vip.utils.MvLog;

import java.util.LinkedList;
import java.util.List;

public class CacheManager {
    private static final String TAG = "CacheManager";

    /**
     * Reads stop at the first back end that accepts a type, so TaskCacheManager is asked before
     * DefaultCacheManager, which accepts every type.
     */
    static final List<BaseCacheManager> sCacheList = new LinkedList<>();

    static boolean sIsInited = false;

    static {
        sCacheList.add(new TaskCacheManager());
        sCacheList.add(new DefaultCacheManager());
    }

    private CacheManager() {
    }

    /**
     * Runs once until reset or clear, and the flag is set only after all back ends have
     * initialized.
     */
    public static synchronized void init() {
        if (!sIsInited) {
            for (BaseCacheManager mgr : sCacheList) {
                mgr.init();
            }
            sIsInited = true;
        }
    }

    public static synchronized void reset() {
        for (BaseCacheManager mgr : sCacheList) {
            mgr.reset();
        }
        sIsInited = false;
    }

    /**
     * 清除数据缓存
     */
    public static synchronized void clear() {
        for (BaseCacheManager mgr : sCacheList) {
            mgr.clear();
        }
        sIsInited = false;
    }

    /**
     * 根据请求类型读取缓存的数据
     */
    public static synchronized <T> T getCacheData(RequestType type, Object... args) {
        // DefaultCacheManager accepts every type, so while it is in the list some back end answers
        // and the trailing null is not reached.
        init();
        for (BaseCacheManager mgr : sCacheList) {
            if (mgr.canStore(type)) {
                return mgr.getCacheData(type, args);
            }
        }
        return null;
    }

    public static synchronized String getRawJson(RequestType type, Object... args) {
        init();
        for (BaseCacheManager mgr : sCacheList) {
            if (mgr.canStore(type)) {
                return mgr.getRawJson(type, args);
            }
        }
        return "";
    }

    /**
     * 根据请求类型缓存一个操作时间，如请求的时间等
     */
    public static synchronized void setUpdateTime(RequestType type, long time, Object... args) {
        init();
        // Unlike reads, this loop does not stop at the first match, so every accepting back end
        // records the time.
        for (BaseCacheManager mgr : sCacheList) {
            if (mgr.canStore(type)) {
                mgr.setUpdateTime(type, time, args);
            }
        }
    }

    public static synchronized long getUpdateTime(RequestType type, Object... args) {
        init();
        for (BaseCacheManager mgr : sCacheList) {
            if (mgr.canStore(type)) {
                return mgr.getUpdateTime(type, args);
            }
        }
        return 0;
    }

    /**
     * 根据请求类型缓存一个返回的对象（需要和返回数据对象类型对应）
     */
    public static synchronized void cacheData(RequestType type, Object value, String jsonStr, Object... args) {
        if (shouldReject(type)) return;
        init();
        // When ResultParser.needJsonValue is true for the type, a null value is only logged with a
        // stack dump and nothing is stored.
        if (ResultParser.needJsonValue(type) && value == null) {
            MvLog.info(TAG, "Cache data value missing %s %s", type, jsonStr);
            MvLog.printThreadStacks(type + " value is null " + jsonStr);
        } else {
            CacheItem item = new CacheItem(value, System.currentTimeMillis());
            item.json = jsonStr;
            cacheData(type, item, args);
        }
    }

    private static boolean shouldReject(RequestType type) {
        return type == RequestType.STATISTIC;
    }

    public static synchronized void cacheData(RequestType type, CacheItem item, Object... args) {
        if (item == null || shouldReject(type)) {
            return;
        }
        init();
        for (BaseCacheManager mgr : sCacheList) {
            if (mgr.canStore(type)) {
                mgr.cacheData(type, item, args);
            }
        }
    }

    /**
     * App进入后台时调用
     */
    public static synchronized void onBackground() {
        // Skipped before init, so going to the background does not make the back ends load.
        if (sIsInited) {
            for (BaseCacheManager mgr : sCacheList) {
                mgr.onBackground();
            }
        }
    }

    /**
     * Runs the task on the calling thread while holding the class lock, so it cannot interleave
     * with the cache calls above.
     */
    static synchronized void runTask(Runnable task) {
        task.run();
    }

}
