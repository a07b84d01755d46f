/*
 * Builds one request: a RequestType plus positional parameters, an optional sorted key/value map,
 * a ref name, a retry limit, dependent requests and a monitor. Setters return this for chaining.
 * Equality is type plus both kinds of parameters, and a cached hash is recomputed only after a
 * setter marks it stale. willBeSent decides from CacheManager's stored data and update time
 * whether the request must go out.
 */
package com.xiaomi.vip.model;

import com.xiaomi.accountsdk.utils.EasyMap;
import com.xiaomi.vip.data.CacheManager;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.TimeUtils;
import com.xiaomi.vip.utils.VipUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class VipRequest {
    /**
     * 2 * 3600 * 1000 = 7,200,000 ms.
     */
    private static final long DEPEND_REFRESH_INTERVAL = 2 * 3600 * 1000L; // 2 hours

    private Object[] mParams;
    private RequestType mType;
    /**
     * Upper bound used by canRetry; with the default of 1 no retry is ever allowed.
     */
    private int mRetryTimes = 1;
    private String mRef;
    private boolean mForceUpdate;
    private List<VipRequest> mDependReqs = new ArrayList<>();
    private EasyMap<String, String> mParamsMap;
    /**
     * Cached result of hashCode, valid only while mChanged is false; mChanged starts true so the
     * first call computes it.
     */
    private int mHashCode;
    private boolean mChanged = true;

    QueryMonitor mMonitor;
    Object mMonitorKey;

    VipRequest(RequestType type) {
        mType = type;
    }

    public static VipRequest buildRequest(RequestType type) {
        return new VipRequest(type);
    }

    /**
     * A null tag is ignored and the current ref kept.
     */
    public VipRequest setRef(Object tag) {
        if (tag != null) {
            mRef = VipUtils.getNameOf(tag);
            mChanged = true;
        }
        return this;
    }

    /**
     * Leaves mChanged alone, as the retry count is not part of the hash.
     */
    public VipRequest setRetryTimes(int retryTimes) {
        mRetryTimes = retryTimes;
        return this;
    }

    public boolean isForceUpdate() {
        return mForceUpdate;
    }

    public VipRequest addDependRequest(RequestType type, Object... params) {
        return addDependRequest(false, type,  params);
    }

    /**
     * The dependent copies this request's ref and retry count as they are at call time; a later
     * setRef or setRetryTimes does not reach dependents already added.
     */
    public VipRequest addDependRequest(boolean forceUpdate, RequestType type, Object... params) {
        VipRequest param = new VipRequest(type);
        param.mForceUpdate = forceUpdate;
        param.mParams = params;
        param.mRef = mRef;
        param.mRetryTimes = mRetryTimes;
        mDependReqs.add(param);
        mChanged = true;
        return this;
    }

    public VipRequest setParams(Object... params) {
        mParams = params;
        mChanged = true;
        return this;
    }

    /**
     * A null or empty map is ignored and any previous map kept; otherwise the old entries are
     * replaced by the new ones, inserted in sorted key order through a TreeMap.
     */
    public VipRequest setParamsInMap(Map<String, String> params) {
        if (!ContainerUtil.isEmpty(params)) {
            if (mParamsMap == null) {
                mParamsMap = new EasyMap<>();
            } else {
                mParamsMap.clear();
            }
            mParamsMap.putAll(new TreeMap<>(params));
            mChanged = true;
        }
        return this;
    }

    /**
     * Retry count drops to 0, not the default 1; mForceUpdate and the monitor fields are left as
     * they are.
     */
    public void clear() {
        mChanged = true;
        mType = null;
        mParams = null;
        mRef = null;
        mRetryTimes = 0;
        mParamsMap = null;
        mDependReqs.clear();
    }

    public RequestType getType() {
        return mType;
    }

    public Object[] getParams() {
        return mParams;
    }

    public Map<String, String> getParamsInMap() {
        return mParamsMap;
    }

    public String getRef() {
        return mRef;
    }

    /**
     * True only for attempts strictly between 0 and the limit. Example: limit 3 allows retryTimes
     * 1 and 2; limit 1 allows none.
     */
    public boolean canRetry(int retryTimes) {
        return retryTimes > 0 && retryTimes < mRetryTimes;
    }

    public List<VipRequest> getDependRequests() {
        return mDependReqs;
    }

    public VipRequest addMonitor(Object key, QueryMonitor monitor) {
        mMonitorKey = key;
        mMonitor = monitor;
        return this;
    }

    /**
     * True when forced, when the type is a task type, when nothing is cached for the type, or when
     * the cached copy has expired.
     */
    public boolean willBeSent() {
        boolean isTaskType = RequestType.isTaskType(getType());
        return isForceUpdate()
                || isTaskType
                || CacheManager.getCacheData(getType()) == null
                || isDataExpired(getType(), System.currentTimeMillis());
    }

    /**
     * Expired when older than the interval or when TimeUtils.isSameDay says the refresh time and
     * now differ. Example: refreshed 3 h ago gives 10,800,000 > 7,200,000, so expired.
     */
    private boolean isDataExpired(RequestType type, long now) {
        long refreshTime = CacheManager.getUpdateTime(type);
        return now - refreshTime > DEPEND_REFRESH_INTERVAL
                || !TimeUtils.isSameDay(now, refreshTime);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof VipRequest)) {
            return false;
        }

        if (o == this) {
            return true;
        }

        VipRequest p = (VipRequest) o;
        // Types compare by reference; ref, retry count, dependents and force flag are ignored.
        return mType == p.mType && hasSameParams(p);
    }

    /**
     * If all four parameter holders are empty the requests match. Otherwise the arrays must be
     * deepEquals, and the maps must both be non-empty and equal or both empty. Example: same
     * arrays, one map {a=1} and the other empty gives false.
     */
    public boolean hasSameParams(VipRequest r) {
        if (ContainerUtil.isEmpty(mParams)
                && ContainerUtil.isEmpty(r.mParams)
                && ContainerUtil.isEmpty(mParamsMap)
                && ContainerUtil.isEmpty(r.mParamsMap)) {
            return true;
        }

        boolean result = Arrays.deepEquals(mParams, r.mParams);
        if (result) {
            if (!ContainerUtil.isEmpty(mParamsMap)
                    && !ContainerUtil.isEmpty(r.mParamsMap)) {
                result = mParamsMap.equals(r.mParamsMap);
            } else if (!ContainerUtil.isEmpty(mParamsMap)
                    || !ContainerUtil.isEmpty(r.mParamsMap)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Only type and positional parameters are hashed, so requests that differ just in their maps
     * share a hash yet are unequal, which equals permits.
     */
    @Override
    public int hashCode() {
        if (mChanged) {
            mChanged = false;
            // Slot 0 holds the type, then the parameters. Example: params (0, 19, 0L) give [type,
            // 0, 19, 0L].
            Object[] obj = new Object[ContainerUtil.getSize(mParams) + 1];
            obj[0] = mType;
            if (ContainerUtil.hasData(mParams)) {
                System.arraycopy(mParams, 0, obj, 1, mParams.length);
            }
            mHashCode = VipUtils.combineHash(obj);
        }
        return mHashCode;
    }

    @Override
    public String toString() {
        // mParams is not included in the text.
        return "VipRequest:{"
                + "mType=" + mType
                + ", mRef=" + mRef
                + ", mRetryTimes=" + mRetryTimes
                + ", mDependReqs=" + mDependReqs
                + ", mParamsMap = " + VipUtils.mapToString(mParamsMap)
                + '}';
    }
}
