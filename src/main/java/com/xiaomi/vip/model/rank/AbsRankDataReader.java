/*
 * Reads paged rank lists whose successful response value is a RankInfo. Each page is requested
 * with positional parameters (from, to, timeStamp), the stamp coming from the PagedDataLoader
 * cache. A response is matched to a page purely by range bounds. Subclasses supply the request
 * type, how to pull the list entries out of a RankInfo, and the current user's entry.
 */
package com.xiaomi.vip.model.rank;

import android.util.SparseArray;

import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.model.VipRequestSender;
import com.xiaomi.vip.protocol.RankInfo;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.PagedDataLoader;

import java.util.List;

public abstract class AbsRankDataReader<T> extends GenericRankModel.DataReader<T> {

    @Override
    boolean isSuccess(VipResponse res) {
        return res.isSuccess();
    }

    @Override
    void sendPageRequest(final VipRequestSender sender, PagedDataLoader<T> cache, final PagedDataLoader.Range range) {
        MvLog.debug(this, "send page request %s", range);
        final long cacheTimeStamp = cache.getCacheTimeStamp(cache.getRangeId(range));
        if (cacheTimeStamp <= 0) {
            doSendRequest(sender, range.from, range.to, 0);
        } else {
            cache.loadRange(range.from, range.to, new PagedDataLoader.OnLoadPagedDataListener<T>() {
                // Ensures at most one request per sendPageRequest call, even if onLoaded fires
                // repeatedly.
                private boolean mIsSent = false;

                @Override
                public boolean shouldUpdateCache(PagedDataLoader.Range loadingCacheRange, long loadingCacheTimeStamp,
                                                 SparseArray<Long> pagedCacheTimeStamps) {
                    return false;
                }

                @Override
                public void onLoaded(PagedDataLoader.Range normalizedRange, List<T> page) {
                    if (!mIsSent) {
                        mIsSent = true;
                        MvLog.debug(this, "send page request %s %s", ContainerUtil.getSize(page), range.size());
                        // Example: range.size() 20 and 20 cached items sends the cached stamp; 15
                        // items sends 0, the same as having no cache.
                        if (ContainerUtil.getSize(page) == range.size()) {
                            doSendRequest(sender, range.from, range.to, cacheTimeStamp);
                        } else {
                            doSendRequest(sender, range.from, range.to, 0);
                        }
                    }
                }
            }, true);
        }
    }

    /**
     * Parameter order from, to, timeStamp is positional and feeds VipRequest's equals and
     * hashCode, so two requests for the same range and stamp are equal.
     */
    private void doSendRequest(VipRequestSender sender, int from, int to, long timeStamp) {
        VipRequest request = VipRequest.buildRequest(getRequestType())
                .setParams(from, to, timeStamp);
        sender.postRequest(request);
    }

    @Override
    boolean isMatched(VipResponse res, PagedDataLoader.Range range, GenericRankModel.RankRequestParam requestParams) {
        int startRange = requestParams.startRangeIndex;
        int endRange = requestParams.endRangeIndex;
        return range.from == startRange && range.to == endRange;
    }

    @Override
    List<T> getRangeData(VipResponse res) {
        RankInfo rankInfo = getRankInfo(res);
        // A failed response yields null rather than an empty list.
        return rankInfo == null ? null : getRangeData(rankInfo);
    }

    public RankInfo getRankInfo(VipResponse res) {
        // On success the response value is cast to RankInfo without a type check.
        return isSuccess(res) ? (RankInfo)res.value : null;
    }

    @Override
    boolean isRankListData(RequestType type) {
        return type == getRequestType();
    }

    @Override
    long getServerTimeStamp(VipResponse res) {
        RankInfo rankInfo = getRankInfo(res);
        // A failed response reports stamp 0.
        return rankInfo == null ? 0 : rankInfo.updateTimeStamp;
    }

    @Override
    T getCurrentUserRankInfo(VipResponse res) {
        // A failed response passes null to the subclass.
        return getCurrentUserRankInfo(getRankInfo(res));
    }

    abstract protected RequestType getRequestType();

    abstract protected List<T> getRangeData(RankInfo rankInfo);

    /**
     * Receives null when the response failed, so implementations must handle a null RankInfo.
     */
    abstract T getCurrentUserRankInfo(RankInfo rankInfo);
}
