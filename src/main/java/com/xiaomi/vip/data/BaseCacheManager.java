/*
 * Base for the cache back ends that CacheManager dispatches to. Every operation is a no-op and
 * canStore returns false, so a subclass is consulted only for the types it accepts.
 */
package com.xiaomi.vip.data;

import com.xiaomi.vip.protocol.RequestType;

public class BaseCacheManager {
    void init() {
    }

    void reset() {
    }

    void clear() {
    }

    <T> T getCacheData(RequestType type, Object... args) {
        return null;
    }

    String getRawJson(RequestType type, Object... args) {
        return "";
    }

    void setUpdateTime(RequestType type, long time, Object... args) {
    }

    long getUpdateTime(RequestType type, Object... args) {
        return 0;
    }

    void cacheData(RequestType type, CacheItem item, Object... args) {
    }

    void onBackground() {
    }

    boolean canStore(RequestType type) {
        return false;
    }

    /**
     * The enum constant name is the storage key, e.g. RequestType.STATISTIC gives "STATISTIC".
     */
    static String getKeyOfType(RequestType type) {
        return type.name();
    }
}
