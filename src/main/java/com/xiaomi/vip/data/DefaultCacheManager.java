/*
 * Back end that accepts every request type. PHONE_LIST entries go to the PhoneLevelDao database
 * table, and only their batch time is kept in the store under the PHONE_LIST key. All other types
 * live in a GeneralCache backed by the "vip_server_data" VipDataStore and parsed by
 * DefaultValueInterpreter.
 */
package com.xiaomi.vip.data;

import com.xiaomi.vip.protocol.PhoneLevel;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.VipUtils;

import java.util.Collection;
import java.util.List;

public class DefaultCacheManager extends BaseCacheManager {
    static final String NAME = "vip_server_data";

    private final VipDataStore mPref = new VipDataStore(NAME);
    private final GeneralCache mCacheImp;

    public DefaultCacheManager() {
        mCacheImp = new GeneralCache(mPref, new DefaultValueInterpreter());
    }

    public void reset() {
        mCacheImp.reset();
    }

    @Override
    void clear() {
        MvLog.info(this, "clean cache in DefaultCacheManager");
        mCacheImp.clear();
        mPref.clear();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getCacheData(RequestType type, Object... args) {
        // PHONE_LIST needs args[0] to be a Collection of phone strings; without one the result is
        // null, otherwise the levels are queried from the database.
        if (type == RequestType.PHONE_LIST) {
            Collection<String> phones = VipUtils.getValue(args, 0, Collection.class);
            return phones != null ? (T) getPhoneLevels(phones) : null;
        }
        return mCacheImp.getCacheData(getKeyOfType(type));
    }

    @Override
    public String getRawJson(RequestType type, Object... args) {
        if (type == RequestType.PHONE_LIST) {
            // Phone levels have no raw JSON, and missing or invalid stored JSON also comes back as
            // "" rather than null.
            return "";
        }
        String rawJson = mCacheImp.getRawJson(getKeyOfType(type));
        return rawJson == null ? "" : rawJson;
    }

    @Override
    public void setUpdateTime(RequestType type, long time, Object... args) {
        mCacheImp.setUpdateTime(getKeyOfType(type), time);
    }

    @Override
    public long getUpdateTime(RequestType type, Object... args) {
        // For PHONE_LIST this reads the batch time that cachePhoneLevels writes under the same
        // key.
        return mCacheImp.getUpdateTime(getKeyOfType(type));
    }

    @Override
    public void cacheData(RequestType type, CacheItem item, Object... args) {
        long time;
        // A non-positive updateTime falls back to now. This time is used only on the PHONE_LIST
        // path, because GeneralCache stamps other items itself.
        if (item.updateTime > 0) {
            time = item.updateTime;
        } else {
            time = System.currentTimeMillis();
        }
        if (type == RequestType.PHONE_LIST) {
            cachePhoneLevels((List<PhoneLevel>) item.value, time);
        } else {
            mCacheImp.cacheData(getKeyOfType(type), item);
        }
    }

    @Override
    public boolean canStore(RequestType type) {
        return true;
    }

    List<PhoneLevel> getPhoneLevels(Collection<String> phones) {
        VipDBHelper.PhoneLevelDao dao = VipDBHelper.instance().getPhoneLevelDao();
        return dao.queryLevels(phones);
    }

    void cachePhoneLevels(List<PhoneLevel> plList, long updateTime) {
        // A null or empty list stores nothing and leaves the batch time unchanged.
        if (ContainerUtil.hasData(plList)) {
            VipDBHelper.PhoneLevelDao dao = VipDBHelper.instance().getPhoneLevelDao();
            dao.insert(plList);
            // 存一个批量数据的时间
            mPref.setLong(getKeyOfType(RequestType.PHONE_LIST), updateTime);
        }
    }
}
