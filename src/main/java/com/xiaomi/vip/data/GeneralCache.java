/*
 * Two-level cache: an in-memory map of CacheItems sits in front of a VipDataStore that keeps each
 * key's JSON string and a long update time. Reads try the map first. On a miss, the stored JSON is
 * passed to the IValueInterpreter and the item is rebuilt. Writes update the map and persist the
 * JSON and time to the store.
 */
package com.xiaomi.vip.data;

import android.text.TextUtils;

import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.protocol.JsonParser;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.RunnableHelper;

import java.util.Map;

public class GeneralCache {
    private final Map<String, CacheItem> mCache = ContainerUtil.createMap(0);
    private final VipDataStore mPref;
    private final IValueInterpreter mValueInterpreter;

    public GeneralCache(VipDataStore pref, IValueInterpreter valueInterpreter) {
        mPref = pref;
        mValueInterpreter = valueInterpreter;
    }

    /**
     * 按缓存key读取缓存的数据
     */
    @SuppressWarnings("unchecked")
    public <T> T getCacheData(String key) {
        T data = null;
        CacheItem item = mCache.get(key);
        if (item == null) {
            // Only items that parse successfully are kept in memory, so a key whose stored JSON
            // fails is re-read and re-parsed on every call.
            item = buildCacheItem(key, mValueInterpreter);
            if (item != null) {
                mCache.put(key, item);
            }
        }
        if (item != null) {
            try {
                data = (T) item.value;
            } catch (ClassCastException e) {
                MvLog.error(this, "Cannot cast key for %s %s", e, item != null ? item.value : null);
            }
        }
        return data;
    }

    /**
     * 按缓存key读取缓存的json数据
     */
    @SuppressWarnings("unchecked")
    public String getRawJson(String key) {
        // Reads the store, not the map, because cacheData clears the json field of items in
        // memory.
        String json = mPref.getString(key);
        if (!JsonParser.isJsonValid(json)) {
            MvLog.warn(this, "illegal json (%s) for %s", json, key);
            json = null;
        }
        return json;
    }

    // 从sp中生成CacheItem
    private CacheItem buildCacheItem(String key, IValueInterpreter valueInterpreter) {
        String json = mPref.getString(key);
        if (!JsonParser.isEmptyJson(json)) {
            // Without an interpreter, VipResponse.FailRes stands in for a parsed response. The
            // item's time comes from the long stored under the same key.
            VipResponse response = valueInterpreter == null ? VipResponse.FailRes : valueInterpreter.interpret(key,
                    json);
            if (response != null && response.isSuccess()) {
                CacheItem item = new CacheItem(response.value, mPref.getLong(key));
                return item;
            }
        }
        return null;
    }

    /**
     * 设置这个key更新的时间
     */
    public void setUpdateTime(String key, long time) {
        CacheItem item = mCache.get(key);
        if (item != null) {
            item.updateTime = time;
        }
        mPref.setLong(key, time);
    }

    /**
     * 获取这个key更新的时间
     */
    public long getUpdateTime(String key) {
        CacheItem item = mCache.get(key);
        return item != null ? item.updateTime : mPref.getLong(key);
    }

    /**
     * 按缓存key缓存数据
     */
    public void cacheData(String key, Object value, String jsonStr) {
        CacheItem item = new CacheItem(value, System.currentTimeMillis());
        item.json = jsonStr;
        cacheData(key, item);
    }

    /**
     * @return 数据是否更新成功
     */
    public boolean updateData(String key, Object value) {
        boolean result = true;
        Object cacheData = getCacheData(key);
        // Refuses only when a different object is already cached; reference equality is used, not
        // equals. With list A cached, updateData(key, A) returns true and rewrites it, while
        // updateData(key, B) returns false and stores nothing.
        if (cacheData != null && cacheData != value) {
            result = false;
        } else {
            cacheData(key, value, null);
        }
        return result;
    }

    public void cacheData(final String key, CacheItem item) {
        final CacheItem prev = mCache.put(key, item);
        // With changeTime true, a zero updateTime becomes now. With false, the previous item's
        // time carries over, or the item keeps its own time when nothing was cached.
        if (item.changeTime) {
            item.updateTime = item.updateTime == 0 ? System.currentTimeMillis() : item.updateTime;
        } else if (prev != null) {
            item.updateTime = prev.updateTime;
        }
        // Without raw JSON, the value is serialized in a background task, so the store can lag the
        // map for a while.
        if (TextUtils.isEmpty(item.json)) {
            final Object value = item.value;
            RunnableHelper.runInBackground(new Runnable() {
                @Override
                public void run() {
                    mPref.setString(key, JsonParser.toJson(value));
                }
            });
        } else {
            mPref.setString(key, item.json);
        }
        // The persisted time is rewritten only when changeTime is set.
        if (item.changeTime) {
            // 存当前数据的时间
            mPref.setLong(key, item.updateTime);
        }
        // Drops the raw string from the copy in memory once it has been written or handed to the
        // background task.
        item.json = null;
    }

    public void reset() {
        mCache.clear();
        mPref.reset();
    }

    public void clear() {
        mCache.clear();
        mPref.clear();
    }

}
