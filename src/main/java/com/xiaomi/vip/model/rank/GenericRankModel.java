/*
 * Loads a ranking list page by page. It combines a PagedDataLoader page cache, a pluggable
 * DataReader that decodes server responses, and a listener that receives the merged list, the
 * current user's rank and extension data. initialize() must run first: it makes this model the
 * loader's fetcher and page listener, then starts the processor. After that, load(), fetchMore()
 * and updateData() ask the loader or fetchData for index ranges; fetchData has the reader send the
 * request. onResult classifies each response, stores it as page-aligned cache entries stamped with
 * the server timestamp, and appends to or replaces mRankList. mSentRequest marks the awaited
 * request, mFetchQueue holds waiting ones, and mMaxTimeStamp lets the loader detect stale pages.
 */
package com.xiaomi.vip.model.rank;

import android.util.SparseArray;

import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.data.VipDataStore;
import com.xiaomi.vip.model.VipProcessor;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.model.VipRequestSender;
import com.xiaomi.vip.protocol.JsonParser;
import com.xiaomi.vip.protocol.RankInfo;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.service.NetworkEvent;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.PagedDataLoader;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * @param <T> 榜单元素
 */
public class GenericRankModel<T> extends VipProcessor implements
        PagedDataLoader.PagedDataFetcher<T>, VipRequestSender {

    /**
     * Prefix shared by two store names: the loader cache adds the element's simple name and the
     * page size (e.g. "rank_info_list_cache_V6_RankInfoElement100"), while the preference store
     * adds only the simple name.
     */
    private static final String NAME_ID = "rank_info_list_cache_V6_";
    /**
     * Cached pages are aligned to multiples of this size: (0,100), (100,200), and so on.
     */
    public static final int MODEL_PAGE_SIZE = 100;
    /**
     * Preference key for the current user's rank element, stored as JSON by notifyMyRankData and
     * read back by load.
     */
    public static final String MY_RANK_DATA_KEY = "MyRankData";
    /**
     * Preference key for the timestamp that was sent with the request which produced the stored
     * user rank, not the server's timestamp.
     */
    public static final String MY_RANK_TIMESTAMP_KEY = "MyRankTimeStamp";

    /**
     * Adapter that turns a VipResponse for one ranking type into list data, totals, timestamps and
     * extension data. Most of its abstract methods are package-private, so implementations must
     * live in this package.
     */
    public static abstract class DataReader<T> {
        /**
         * Set by turnOnCacheCheck, which updateData calls before every refresh; nothing in this
         * class clears it.
         */
        protected boolean pendingCacheCheck;

        /**
         * specify whether to use cached value when data range is overlapping, Cache check is on for
         * next request.
         */
        public void turnOnCacheCheck() {
            this.pendingCacheCheck = true;
        }

        /**
         * Yields 0 whenever the response value is not a RankInfo, so isEndReached then reports the
         * end for any request.
         */
        public long getTotalCount(VipResponse res) {
            RankInfo rankInfo = res.value instanceof RankInfo ? (RankInfo) res.value : null;
            return rankInfo == null ? 0 : rankInfo.totalCount;
        }

        // delegate :
        abstract boolean isRankListData(RequestType type);

        abstract List<T> getRangeData(VipResponse res);

        abstract T getCurrentUserRankInfo(VipResponse res);

        abstract Object getExtensionData(VipResponse res);

        abstract void saveExtension(VipDataStore pref, Object extension);

        abstract Object loadExtension(VipDataStore pref);

        abstract long getServerTimeStamp(VipResponse res);

        abstract boolean isSuccess(VipResponse res);
        /**
         * Used by processRankListData to decide whether a response answers mSentRequest, so its
         * receiver gets the data.
         */
        abstract boolean isMatched(VipResponse res, PagedDataLoader.Range range,RankRequestParam requestParams);
        /**
         * Receives this model as the sender, so the request it builds goes through postRequest
         * into the processor.
         */
        abstract void sendPageRequest(VipRequestSender requestSender, PagedDataLoader<T> loader, PagedDataLoader.Range range);

        /**
         * Rebuilds the request range from the parameters echoed to onResult: element 0 is the
         * start index and element 1 the end index, both Integer. A third Long becomes the
         * timestamp, e.g. {100, 200, 5L} gives (100, 200, ts 5). With exactly two elements, or
         * four or more, the timestamp is 0. Fewer than two yields null.
         */
        public RankRequestParam convert(Object[] requestParams) {
            RankRequestParam ret = null;
            if (ContainerUtil.getSize(requestParams) < 2) {
                MvLog.error(this, "request params wong %d",ContainerUtil.getSize(requestParams));
            } else {
                ret = new RankRequestParam();
                ret.startRangeIndex = (int) requestParams[0];
                ret.endRangeIndex = (int) requestParams[1];
                ret.timeStamp = ContainerUtil.getSize(requestParams) == 3 ? ((long)requestParams[2]) : 0;
            }
            return ret;
        }

        /**
         * Example: total 250 and a request (200, 300) give 300 >= 250, so the end is reached.
         */
        public boolean isEndReached(VipResponse res, RankRequestParam requestParams) {
            return requestParams.endRangeIndex >= getTotalCount(res);
        }
    }

    private PagedDataLoader<T> mLoader;
    /**
     * Waiting requests, used only when requests are not sent immediately.
     */
    private Queue<FetchQueueElement<T>> mFetchQueue = new LinkedList<>();
    /**
     * The request whose response is expected next; cleared after the response is delivered or
     * fails.
     */
    private FetchQueueElement<T> mSentRequest = null;
    /**
     * Merged list shown to the listener; notifyData replaces the reference rather than editing the
     * list.
     */
    private List<T> mRankList = new ArrayList<>();
    /**
     * Largest server timestamp seen so far; it only grows, and shouldUpdateCache compares page
     * versions against it.
     */
    private long mMaxTimeStamp;
    private OnEventListener mOnEventListener;
    private OnRankDataListener<T> mOnRankDataListener;
    private final DataReader<T> mDataReader;
    private final VipDataStore mPrefStore;
    private final Class<T> mElementClass;
    /**
     * Total from the latest successful response; 0 means unknown, and fetchMore then skips its end
     * checks.
     */
    private long mTotalCount;
    /**
     * Current user's rank, parsed from preferences at most once, in load.
     */
    private T mMyRank;
    /**
     * Set to true in the only constructor, so fetchData sends every request at once.
     */
    private final boolean mImmediateFetch;

    public GenericRankModel(DataReader<T> dataReader, Class<T> elementClass) {
        this.mDataReader = dataReader;
        String nameId = NAME_ID + elementClass.getSimpleName() + MODEL_PAGE_SIZE;
        mLoader = new PagedDataLoader<>(elementClass, nameId, MODEL_PAGE_SIZE);
        mPrefStore = new VipDataStore(NAME_ID + elementClass.getSimpleName());
        mElementClass = elementClass;
        mImmediateFetch = true;
    }

    @Override
    public void postRequest(VipRequest req) {
        MvLog.debug(this, "send request %s", req.getType());
        super.sendRequest(req);
    }

    /**
     * The order of steps matters here. mTotalCount is updated before interpretCode because
     * isEndReached reads the total. Extension and user-rank data are delivered on every successful
     * response, even when the list itself is then rejected as outdated. When a response fails,
     * mSentRequest is cleared so the next fetchData can send.
     */
    @Override
    public void onResult(RequestType type, String jsonString, VipResponse res, Object... reqParams) {
        if (!mDataReader.isRankListData(type)) {
            MvLog.debug(this, "discard type %s", type);
            return;
        }
        if (!mDataReader.isSuccess(res)) {
            MvLog.debug(this, "failed to retrieve rank data");
            if (mOnRankDataListener != null) {
                mOnRankDataListener.onFail(OnRankDataListener.CODE_INVALID_RESPONSE);
            }
            mSentRequest = null;
            continueNextPageRequest();
            return;
        }
        RankRequestParam requestParams = mDataReader.convert(reqParams);
        if (requestParams == null) {
            MvLog.error(this, "failed to interpret rank response data.");
            continueNextPageRequest();
            return;
        }
        { // extension data
            Object extensionData = mDataReader.getExtensionData(res);
            mDataReader.saveExtension(mPrefStore, extensionData);
            if (mOnRankDataListener != null) {
                mOnRankDataListener.onExtensionData(extensionData);
            }
        }
        mTotalCount = mDataReader.getTotalCount(res);
        int code = interpretCode(res, requestParams, mDataReader);
        notifyMyRankData(requestParams, res, mDataReader);
        List<T> rangeData = mDataReader.getRangeData(res);
        long dataTimeStamp = mDataReader.getServerTimeStamp(res);
        // A response carrying the requested timestamp is coded as a duplicate and its list is read
        // from cache instead, so a list the server sent anyway only causes a warning.
        if (dataTimeStamp != 0 && dataTimeStamp == requestParams.timeStamp
                && ContainerUtil.hasData(rangeData)) {
            MvLog.warn(this,"protocol broken by server : should not return data list : ts %d , sz %d"
                    , dataTimeStamp
                    , ContainerUtil.getSize(rangeData));
        }
        // Example: a request (200, 300) with total 1000 returns a timestamp that differs from an
        // earlier cached page. Appending would mix two ranking versions, so queued requests are
        // dropped and the whole range (0, 300) is fetched again. Requests that start at 0 are
        // excluded because they already rebuild from the top. This response's list is neither
        // stored nor merged.
        if (dataTimeStamp != 0
                && isDataOutdated(mLoader.rangeIndexToRangeId(requestParams.endRangeIndex), dataTimeStamp)
                && requestParams.startRangeIndex > 0
                && requestParams.startRangeIndex < mDataReader.getTotalCount(res)) {
            MvLog.info(this, "Previous data is outdated, update data up to index %d",requestParams.endRangeIndex);
            discardRequestsInQueue();
            updateData(requestParams.endRangeIndex);
        } else {
            // Only normal and end-of-list responses carry a list to cache; duplicates are served
            // from the cache below.
            if (isListInResponse(code)) {
                updateCacheData(rangeData, new PagedDataLoader.Range(requestParams.startRangeIndex, requestParams.endRangeIndex)
                        , code, dataTimeStamp);
            }
            processPossiblyDuplicatedRankListData(res, requestParams, code, rangeData, dataTimeStamp);
            recordTimeStamp(dataTimeStamp);
            MvLog.debug(this,"record fetched rank data");
        }
        // Never runs while mImmediateFetch is true, because each request was already sent by
        // fetchData.
        if (!mImmediateFetch) {
            continueNextPageRequest();
        }
    }

    /**
     * Called just before updateData issues a refresh from index 0, so queued requests computed
     * against the old list are never sent.
     */
    private void discardRequestsInQueue() {
        mSentRequest = null;
        mFetchQueue.clear();
    }

    /**
     * update request is kept in a queue, if outdated happens, those requests maybe invalid and
     * discarded.
     */
    private boolean isDataOutdated(int toRangeId, long newTimeStamp) {
        for (int rangeId = mLoader.getFirstRangeId(); rangeId < toRangeId - 1; rangeId++) {
            if (newTimeStamp != mLoader.getCacheTimeStamp(rangeId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * find max timeStamp returned by server
     */
    private void recordTimeStamp(long dataTimeStamp) {
        if (dataTimeStamp > mMaxTimeStamp) {
            mMaxTimeStamp = dataTimeStamp;
        }
    }

    /**
     * when model is not in force request mode, there's only one outstanding page request at a time.
     */
    private void continueNextPageRequest() {
        if (ContainerUtil.hasData(mFetchQueue)) {
            mSentRequest = mFetchQueue.poll();
            PagedDataLoader.Range range = mSentRequest.range;
            mDataReader.sendPageRequest(this, mLoader, range);
        }
    }

    /**
     * For a duplicate response the same range is read back from the loader cache. The listener
     * refuses cache updates, so the stored pages are used as they are. Every other code uses the
     * response's own list.
     */
    private void processPossiblyDuplicatedRankListData(final VipResponse res,
                                                       final RankRequestParam requestParams,
                                                       final int code,
                                                       final List<T> rangeData,
                                                       final long dataTimeStamp) {
        if (code == CODE_DUPLICATE_REQUEST) {
            mLoader.loadRange(requestParams.startRangeIndex, requestParams.endRangeIndex
                    ,new PagedDataLoader.OnLoadPagedDataListener<T>() {
                        @Override
                        public boolean shouldUpdateCache(PagedDataLoader.Range loadingCacheRange, long toUpdateVersion, SparseArray<Long> versionArray) {
                            return false;
                        }

                        @Override
                        public void onLoaded(PagedDataLoader.Range range, List<T> list) {
                            // A cache shorter than the range, such as 30 items for (200, 300),
                            // only logs a warning; the shorter list is still processed.
                            if (ContainerUtil.getSize(list) != range.size()) {
                                MvLog.warn(this, "size inconsistency %s %s , ts %s"
                                        , ContainerUtil.getSize(list), range, dataTimeStamp);
                            }
                            processRankListData(res, requestParams, code, list, dataTimeStamp);
                        }
                    }, true);
        } else {
            processRankListData(res, requestParams, code, rangeData, dataTimeStamp);
        }
    }

    /**
     * When the reader matches the response to mSentRequest, the data goes to that request's
     * receiver, or is merged into the list when there is no receiver. Otherwise it is merged using
     * the in-flight range, or the response's own range if nothing is in flight. mSentRequest is
     * always cleared at the end.
     */
    private void processRankListData(final VipResponse res,
                                     final RankRequestParam requestParams,
                                     final int code,
                                     final List<T> rangeData,
                                     final long dataTimeStamp) {
        if (mSentRequest != null && mDataReader.isMatched(res, mSentRequest.range,requestParams)) {
            if (mSentRequest.receiver != null) {
                mSentRequest.receiver.onDataReceived(mSentRequest.range, rangeData, code, dataTimeStamp);
            } else {
                mergeDataAndNotify(mSentRequest.range, rangeData);
            }
        } else {
            if (mSentRequest != null) {
                MvLog.warn(this, "sent request mismatched current response range %s %s.", mSentRequest.range, requestParams);
            }
            mergeDataAndNotify(mSentRequest == null ? new PagedDataLoader.Range(requestParams.startRangeIndex, requestParams.endRangeIndex) : mSentRequest.range
                    , rangeData);
        }
        mSentRequest = null;
    }

    /**
     * @param rangeData  new range data, being merged into the complete rank list.
     * @param range      current request range which should appear to right in this data range.
     * @param code       specify details of server response.
     * @param dataTimeStamp data timestamp.
     */
    private void updateCacheData(final List<T> rangeData,
                                 final PagedDataLoader.Range range,
                                 final int code,
                                 final long dataTimeStamp) {
        normalizeRangeAndStoreData(range.from, range.to, rangeData, code, dataTimeStamp);
    }

    private boolean isListInResponse(int code) {
        return code == CODE_NORMAL || code == CODE_RANK_END;
    }

    /**
     * Nothing is stored or reported without a listener. A non-null rank is saved for load() to
     * reuse, and the listener is called even when the rank is null.
     */
    private void notifyMyRankData(RankRequestParam requestParams, VipResponse res,
                                  DataReader<T> dataReader) {
        final T curUserRankData = dataReader.getCurrentUserRankInfo(res);
        if (mOnRankDataListener != null) {
            if (curUserRankData != null) {
                //保存myRankData
                mPrefStore.setString(MY_RANK_DATA_KEY, JsonParser.toJson(curUserRankData));
                mPrefStore.setLong(MY_RANK_TIMESTAMP_KEY, requestParams.timeStamp);
            }
            mOnRankDataListener.onMyRankData(curUserRankData);
        }
    }

    /**
     * The duplicate check comes first, so a response whose timestamp equals the requested one is a
     * duplicate even at the list's end. When no timestamp was sent (0) and the server also returns
     * 0, the response counts as a duplicate. onResult filters out failures earlier, so it never
     * gets CODE_RANK_FAILED.
     */
    private int interpretCode(VipResponse res, RankRequestParam requestParams, DataReader<T> dataReader) {
        if (dataReader.isSuccess(res)) {
            if (dataReader.getServerTimeStamp(res) == requestParams.timeStamp) {
                return CODE_DUPLICATE_REQUEST;
            }
            if (dataReader.isEndReached(res, requestParams)) {
                return CODE_RANK_END;
            }
            return CODE_NORMAL;
        }
        return CODE_RANK_FAILED;
    }

    /**
     * 设置network事件回调监听
     */
    public void setOnEventListener(OnEventListener onEventListener) {
        this.mOnEventListener = onEventListener;
    }

    /**
     * 设置排行榜数据回调监听
     */
    public void setOnRankDataListener(OnRankDataListener<T> onRankDataListener) {
        this.mOnRankDataListener = onRankDataListener;
    }

    /**
     * 初始化
     */
    public void initialize() {
        mLoader.setFetcher(this);
        mLoader.setOnPageRangeDataLoaded(new PagedDataLoader.OnLoadPagedDataListener<T>() {
            @Override
            public boolean shouldUpdateCache(PagedDataLoader.Range loadingCacheRange, long toUpdateVersion, SparseArray<Long> versionArray) {
                // Before any response has reported a timestamp (max 0), cached pages are used as
                // they are; afterwards, a page whose version differs from the newest timestamp is
                // refreshed.
                return toUpdateVersion != mMaxTimeStamp && mMaxTimeStamp > 0;
            }

            @Override
            public void onLoaded(PagedDataLoader.Range range, List<T> list) {
                MvLog.debug(this, "on page data loaded %s %d", range, ContainerUtil.getSize(list));
                mergeDataAndNotify(range, list);
            }
        });

        this.start();
    }

    /**
     * appends the given range data to the current rank list and notifies the listener.
     * @param range      range index
     * @param rangeData  range data.
     */
    private void mergeDataAndNotify(PagedDataLoader.Range range, List<T> rangeData) {
        if (ContainerUtil.isEmpty(rangeData)) {
            notifyData(mRankList);
            return;
        }

        final List<T> curList = mRankList;
        if (ContainerUtil.getSize(curList) != range.from) {
            MvLog.debug(this, "merge list %d %d", ContainerUtil.getSize(curList), range.from);
            if (range.from == 0) {
                notifyData(rangeData);
            } else {
                MvLog.error(this, "data range mismatch with list %s, list size %d", range, ContainerUtil.getSize(rangeData));
                notifyData(mRankList);
            }
            return;
        }
        List<T> newRankInfoList = new ArrayList<>();
        if (ContainerUtil.hasData(curList)) {
            newRankInfoList.addAll(curList);
        }
        if (ContainerUtil.hasData(rangeData)) {
            newRankInfoList.addAll(rangeData);
        }
        MvLog.debug(this, "rank list appended, totally %d", newRankInfoList.size());
        notifyData(newRankInfoList);
    }

    /**
     * Returns the model's own list object, which is swapped out on each refresh.
     */
    public List<T> getCurRankList() {
        return mRankList;
    }

    /**
     * 销毁
     */
    public void destroy() {
        this.stop();
        this.resetRankList();
    }

    /**
     * A non-empty list becomes mRankList, and an empty or null one resets it to a new empty list.
     * The listener gets the argument as passed, followed by the stored extension data, if any.
     */
    private void notifyData(List<T> rankInfoList) {
        if (ContainerUtil.hasData(rankInfoList)) {
            mRankList = rankInfoList;
        } else {
            resetRankList();
        }
        if (mOnRankDataListener != null) {
            mOnRankDataListener.onDataRefreshed(rankInfoList);
            Object extension = mDataReader.loadExtension(mPrefStore);
            if (extension != null) {
                mOnRankDataListener.onExtensionData(extension);
            }
        }
    }

    /**
     * 重置数据
     */
    private void resetRankList() {
        mRankList = new ArrayList<>();
    }

    /**
     *  从已有的缓存取排行榜Page数据
     */
    public void load() {
        int size = roundUp(mRankList.size());
        size = Math.max(mLoader.getPageSize(), size);
        if (mRankList.size() > 0) {
            if (mOnRankDataListener != null) {
                mOnRankDataListener.onDataRefreshed(mRankList);
            }
        }
        else {
           mLoader.loadRange(0, size);
        }

        if (mMyRank == null) {
            String myRankData = mPrefStore.getString(MY_RANK_DATA_KEY);

            if (ContainerUtil.isEmpty(myRankData)) {
                // no cached rank data of the user, refresh the rank list
                updateData(size);
            } else {
                mMyRank = JsonParser.parseJsonObject(myRankData, mElementClass);
            }
        }

        if (mMyRank != null && mOnRankDataListener != null) {
            mOnRankDataListener.onMyRankData(mMyRank);
        }
    }

    private int roundUp(int rank) {
        return roundUp(rank, mLoader.getPageSize());
    }
    /**
     * 对齐认为是pageSize的整数倍
     * @param rank 排名名次
     * @return 返回大于rank的最小pageSize整数倍
     */
    private int roundUp(int rank, int pageSize) {
        return (rank + pageSize - 1) / pageSize * pageSize;
    }

    /**
     * Refreshes as many items as are currently shown, never less than one page.
     */
    public void updateData() {
        updateData(Math.max(mLoader.getPageSize(), mRankList.size()));
    }
    /**
     * 刷新榜单数据
     */
    public void updateData(int size) {
        if (size <= 0) {
            if (mOnRankDataListener != null) {
                mOnRankDataListener.onFail(OnRankDataListener.CODE_INVALID_INPUT);
            }
            return;
        }
        size = roundUp(size);
        mDataReader.turnOnCacheCheck();
        fetchData(new PagedDataLoader.Range(0, size), new PagedDataLoader.PagedDataReceiver<T>() {
            @Override
            public void onDataReceived(PagedDataLoader.Range range, List<T> list, int code, long timeStamp) {
                mergeDataAndNotify(range, list);
                if (isListInResponse(code)) {
                    normalizeRangeAndStoreData(range.from, range.to, list, code, timeStamp);
                }
            }
        });
    }

    /**
     * when the given range is not a legal interval, the data list must be partitioned into several
     * sub lists.
     * @param rangeFrom requested range start from.
     * @param rangeTo  requested range end.
     * @param list  rankList for normalized range
     * @param code  returned result code.
     * @param dataTimeStamp data timeStamp
     */
    private void normalizeRangeAndStoreData(final int rangeFrom, final int rangeTo,
                                            final List<T> list, final int code, long dataTimeStamp) {
        // the rank information store should align to mLoader range index
        // (0, 100), (100, 200), ...
        List<PagedDataLoader.Range> nrmRanges = mLoader.normalizeRange(rangeFrom, rangeTo);
        // Each aligned range is sliced out relative to rangeFrom. For example, a whole range
        // starting at 0 with a sub-range (100, 200) takes list items 100 to 199.
        for (PagedDataLoader.Range r : nrmRanges) {
            final int rangeId = mLoader.getRangeId(r);
            MvLog.info(this, "whole range (%d %d), now range %s",rangeFrom, rangeTo, r);
            // Once the list is too short to reach a sub-range's start, storing stops; pages
            // already stored are kept.
            if (ContainerUtil.isOutOfBound(r.from - rangeFrom, list)) {
                MvLog.error(this, "Out of bound, given range (%d, %d), list size %d, code %d",
                        rangeFrom, rangeTo, ContainerUtil.getSize(list), code);
                return;
            }
            mLoader.putPageData(rangeId, newSubList(list, r.from - rangeFrom, r.to - rangeFrom)
                    , dataTimeStamp);
        }
    }

    /**
     * Copies items [from, min(size, to)): a list of 230 and (200, 300) give 30 items.
     */
    private List<T> newSubList(List<T> list, int from, int to) {
        List<T> ret = new ArrayList<>();
        int n = Math.min(list.size(), to);
        for (int i = from; i < n; i++)
            ret.add(list.get(i));
        return ret;
    }

    public void fetchMore() {
        fetchMore(mLoader.getPageSize());
    }

    /**
     * when invoke fetchData next time, a page size data will be downloaded.
     */
    public void fetchMore(int size) {
        if (mTotalCount > 0 && mRankList.size() >= mTotalCount) {
            if (mOnRankDataListener != null) {
                mOnRankDataListener.onFail(OnRankDataListener.CODE_END_REACHED);
            }
            return;
        }
        if (mTotalCount > 0 && mRankList.size() + size > mTotalCount) {
            size = (int) (mTotalCount - mRankList.size());
        }
        if (size <= 0) {
            if (mOnRankDataListener != null) {
                mOnRankDataListener.onFail(OnRankDataListener.CODE_INVALID_INPUT);
            }
            return;
        }
        // EXPLAIN: fetch one more page starting from the
        // end of the range fetched last time.
        int start = getNextStartIndex();
        int end = start + size;
        MvLog.debug(this,"load range %d %d",start , end);
        // Checks only the in-flight request and the most recently queued one.
        if (isRepeatedRequest(start, end)) {
            MvLog.debug(this, "repeated request %d %s, ignored", start, end);
            if (mOnRankDataListener != null) {
                mOnRankDataListener.onFail(OnRankDataListener.CODE_REPEATED_INPUT);
            }
            return;
        }
        // When Range rejects either bound, both are rounded up to whole pages, e.g. an end of 250
        // becomes 300.
        if (!PagedDataLoader.Range.isQualifiedStartOrEnd(start)
                || !PagedDataLoader.Range.isQualifiedStartOrEnd(end)) {
            MvLog.printThreadStacks("illegal start " + start + " or end " + end);
            start = roundUp(start);
            end = roundUp(end);
        }
        mLoader.loadRange(start, end);
    }

    private boolean isRepeatedRequest(int start, int end) {
        if (mSentRequest == null && mFetchQueue.isEmpty()) {
            return false;
        }
        if (mSentRequest != null && mSentRequest.range.same(start, end)) {
            MvLog.debug(this, "Repeated range %s %s", start, end);
            return true;
        }
        if (mFetchQueue.isEmpty()) {
            return false;
        }
        List<FetchQueueElement> elements = new ArrayList<>(mFetchQueue);
        FetchQueueElement element = elements.get(elements.size() - 1);
        if (element.range.same(start, end)) {
            MvLog.debug(this, "Repeated range %s %s in fetch queue", start, end);
            return true;
        }
        return false;
    }

    private int getNextStartIndex() {
        return ContainerUtil.getSize(mRankList);
    }

    public long getCacheTimeStamp(int rangeId) {
        return mLoader.getCacheTimeStamp(rangeId);
    }

    public int getFirstRangeId() {
        return mLoader.getFirstRangeId();
    }

    @Override
    public void onNetworkEvent(NetworkEvent event) {
        if (mOnEventListener != null) {
            mOnEventListener.onNetworkEvent(event);
        }
    }

    /**
     * In immediate mode each request is sent at once and replaces mSentRequest, even if another
     * response is still pending. Otherwise at most one request is in flight and the rest wait in
     * the queue. If the queue has items while nothing is in flight, its head is sent.
     */
    @Override
    public void fetchData(PagedDataLoader.Range range, PagedDataLoader.PagedDataReceiver<T> receiver) {
        FetchQueueElement<T> requestElement = new FetchQueueElement<>(range, receiver);
        if (mImmediateFetch) {
            MvLog.info(this, "immediately fetch %s", range);
            mSentRequest = requestElement;
            mDataReader.sendPageRequest(this, mLoader, mSentRequest.range);
        } else if (ContainerUtil.hasData(mFetchQueue)) {
            MvLog.debug(this, "queue page request %s %d", range, ContainerUtil.getSize(mFetchQueue));
            mFetchQueue.add(requestElement);
            if (mSentRequest == null) {
                MvLog.error(this, "unexpected occasion : queue not empty but mSentRequest is null.");
                mSentRequest = mFetchQueue.poll();
                mDataReader.sendPageRequest(this, mLoader, mSentRequest.range);
            }
        } else if (mSentRequest == null) {
            MvLog.debug(this, "send page request %s", range);
            mSentRequest = requestElement;
            mDataReader.sendPageRequest(this, mLoader, mSentRequest.range);
        } else {
            MvLog.debug(this, "Queue page request %s", range);
            mFetchQueue.add(requestElement);
        }
    }

    /**
     * Request range rebuilt by DataReader.convert from the parameters echoed with a response;
     * timeStamp is 0 when none was sent.
     */
    public static class RankRequestParam {
        int startRangeIndex;
        int endRangeIndex;
        long timeStamp;

        @Override
        public String toString() {
            return "RankRequestParam{" +
                    "startRangeIndex=" + startRangeIndex +
                    ", endRangeIndex=" + endRangeIndex +
                    ", timeStamp=" + timeStamp +
                    '}';
        }
    }

    /**
     * 网络异常通知回调
     */
    public interface OnEventListener {
        void onNetworkEvent(NetworkEvent event);
    }

    public interface OnRankDataListener<T> {
        /**
         * Failure codes passed to onFail; all are negative.
         */
        int CODE_INVALID_INPUT = -1;
        int CODE_INVALID_RESPONSE = -2;
        int CODE_REPEATED_INPUT = -3;
        int CODE_END_REACHED = -4;

        /**
         * when data is refreshed, indicating that the rank data should be renewed.
         */
         void onDataRefreshed(List<T> rankInfoList);

        /**
         * called when user's rank data should be updated.
         */
         void onMyRankData(T myRankInfo);

        void onFail(int code);

        void onExtensionData(Object obj);
    }

    // when the server timestamp equals the requested one, the data is taken from the cache.
    private static final int CODE_DUPLICATE_REQUEST = 3;

    // when the response is not successful.
    private static final int CODE_RANK_FAILED = -1;
    // when rank list is returned and the range is new.
    private static final int CODE_NORMAL = 1;
    // similar to the normal case, but tells that the whole rank list contains no more rank elements.
    private static final int CODE_RANK_END = 2;

    /**
     * A pending page request; a null receiver means processRankListData merges the result straight
     * into the list.
     */
    private static class FetchQueueElement<T> {
        PagedDataLoader.Range range;
        PagedDataLoader.PagedDataReceiver<T> receiver;
        long timeStamp;

        FetchQueueElement(PagedDataLoader.Range range, PagedDataLoader.PagedDataReceiver<T> receiver) {
            this(range, receiver, 0);
        }

        FetchQueueElement(PagedDataLoader.Range range, PagedDataLoader.PagedDataReceiver<T> receiver
                , long timeStamp) {
            this.range = range;
            this.receiver = receiver;
            this.timeStamp = timeStamp;
        }
    }
}
