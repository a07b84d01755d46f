/*
 * Loads a list of T page by page, where page k covers indices [k * pageSize, (k + 1) * pageSize)
 * and is identified by the number k. A request is split into pages. Each page is looked up in an
 * access-ordered in-memory map, then in soft references, then as JSON kept in a VipDataStore under
 * the page number, and finally through a caller-supplied PagedDataFetcher. Store reads are handed
 * to RunnableHelper's background runner, and their result is passed back through its UI-thread
 * runner before listeners are told. One stored timestamp shared by all pages, plus per-page stamps
 * held in memory, go to the listener's shouldUpdateCache, which decides whether cached data is
 * also refreshed by a fetch.
 */
package com.xiaomi.vip.utils;

import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.xiaomi.vip.data.VipDataStore;
import com.xiaomi.vip.protocol.JsonParser;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * load paged data cache when loaded
 */
public class PagedDataLoader<T> {
    /**
     * Key of the single stored timestamp shared by every page; page data itself is stored under
     * keys made from the page number.
     */
    public static final String CACHE_TIME_MILLIS = "CacheTimeMillis";

    private static final int DEFAULT_CACHE_CAPACITY = 200;
    /**
     * Element type handed to JsonParser when stored JSON is turned back into a list.
     */
    private final Class<T> clazz;
    /**
     * Store named by uniqueName; it holds one JSON string per page plus the shared timestamp.
     */
    private final VipDataStore pref;
    /**
     * index of range [k * pageSize, (k + 1) * pageSize)
     */
    private final int pageSize;

    /**
     * id -> range list
     */
    private final LinkedHashMap<Integer, List<T>> cache;

    public PagedDataLoader(Class<T> clazz, String uniqueName, int pageSize) {
        this(clazz, uniqueName, pageSize, DEFAULT_CACHE_CAPACITY);
    }

    public PagedDataLoader(Class<T> clazz, String uniqueName, int pageSize, final int cacheCapacity) {
        this.clazz = clazz;
        pref = new VipDataStore(uniqueName);
        this.pageSize = pageSize;
        // Access-ordered (third argument true), so get and put both move a page to the end, and
        // the eldest entry is the least recently used page. removeEldestEntry runs after each
        // insert and drops the eldest once the size reaches cacheCapacity, so a capacity of 200
        // leaves at most 199 pages held.
        cache = new LinkedHashMap<Integer, List<T>>(cacheCapacity, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer, List<T>> eldest) {
                return PagedDataLoader.this.cache.size() >= cacheCapacity;
            }
        };
    }

    public int getPageSize() {
        return pageSize;
    }

    /**
     * Page numbers marked as loading; loadNormalizedRange skips a marked page unless the caller
     * asks for an immediate callback.
     */
    private SparseBooleanArray inLoading = new SparseBooleanArray();
    /**
     * Soft references to every page list stored by onDataLoaded; they can still answer after the
     * LRU map evicts a page, until the garbage collector clears them.
     */
    private SparseArray<Reference<List<T>>> softCache = new SparseArray<>();

    /**
     * key rangeId, value cacheTimeMillis
     */
    private SparseArray<Long> currentDataTimeStamp = new SparseArray<>();

    /**
     * shouldUpdateCache gets the page's cache timestamp and the whole map of per-page stamps, and
     * returns true when cached data should still be refreshed.
     */
    public interface OnLoadPagedDataListener<T> {

        void onLoaded(PagedDataLoader.Range range, List<T> list);

        boolean shouldUpdateCache(PagedDataLoader.Range range, long pageDataTimeStamp, SparseArray<Long> currentDataTimeStamp);
    }

    public static class Range {
        public int from;
        /**
         * exclusive
         */
        public int to;

        /**
         * Boundaries that are not multiples of 100 are only logged with a stack trace; the range
         * is still built as given.
         */
        public Range(int from, int to) {
            this.from = from;
            this.to = to;
            if (!isQualifiedStartOrEnd(from)) {
                MvLog.printThreadStacks("InvalidFrom" + from);
            }
            if (!isQualifiedStartOrEnd(to)) {
                MvLog.printThreadStacks("InvalidTo" + to);
            }
        }

        public static boolean isQualifiedStartOrEnd(int from) {
            return from % 100 == 0;
        }

        @Override
        public boolean equals(Object obj) {
            boolean result;
            if (obj == this) result = true;
            else if (!(obj instanceof Range)) result = false;
            else {
                Range handWritePair = (Range) obj;
                result = same(handWritePair.from, handWritePair.to);
            }
            return result;
        }

        public boolean same(int from, int to) {
            return this.from == from && this.to == to;
        }

        @Override
        public int hashCode() {
            // Built from the same two fields that equals compares, so equal ranges hash alike.
            return 31 * (from + 403) + to;
        }

        @Override
        public String toString() {
            return "Range{" +
                    "from=" + from +
                    ", to=" + to +
                    '}';
        }

        public int size() {
            return to - from;
        }
    }

    /**
     * Ignores results and never asks for a refresh, so while it is the loader-wide listener, a
     * page found in the store is not fetched again.
     */
    public final OnLoadPagedDataListener<T> DUMMY_ON_PAGE_RANGE_DATA_LOADED = new OnLoadPagedDataListener<T>() {
        @Override
        public void onLoaded(Range range, List<T> list) {
        }

        @Override
        public boolean shouldUpdateCache(Range range, long pageDataTimeStamp, SparseArray<Long> currentDataTimeStamp) {
            return false;
        }
    };

    public void setOnPageRangeDataLoaded(OnLoadPagedDataListener<T> onPageRangeDataLoaded) {
        // null restores the do-nothing default, so this field is never null.
        this.onPageRangeDataLoaded = onPageRangeDataLoaded == null ? DUMMY_ON_PAGE_RANGE_DATA_LOADED : onPageRangeDataLoaded;
    }

    private OnLoadPagedDataListener<T> onPageRangeDataLoaded = DUMMY_ON_PAGE_RANGE_DATA_LOADED;

    public interface OnItemDataLoaded<T> {
        void onLoaded(int index, T data);
    }

    public final OnItemDataLoaded<T> DUMMY_ON_ITEM_DATA_LOADED = new OnItemDataLoaded<T>() {
        @Override
        public void onLoaded(int index, T data) {
        }
    };

    public void setOnItemDataLoaded(OnItemDataLoaded<T> onItemDataLoaded) {
        this.onItemDataLoaded = onItemDataLoaded == null ? DUMMY_ON_ITEM_DATA_LOADED : onItemDataLoaded;
    }

    private OnItemDataLoaded<T> onItemDataLoaded = DUMMY_ON_ITEM_DATA_LOADED;

    /**
     * The loader drops a FAIL response, reuses the page read from the store for a DUPLICATED
     * response with an empty list, and delivers every other response as received.
     */
    public interface PagedDataReceiver<T> {
        int DATA_RECEIVED_CODE_FAIL = -1;
        int DATA_RECEIVED_CODE_CONTINUE = 1;
        int DATA_RECEIVED_CODE_ENDED = 2;

        int DATA_RECEIVED_CODE_DUPLICATED = 3;

        void onDataReceived(PagedDataLoader.Range range, List<T> data, int code, long timeStampMillis);
    }

    public interface PagedDataFetcher<T> {
        /**
         * fetch the data of the given range, e.g. from index 0 to 100,
         * and report it to the receiver with:
         * range : 0 to 100
         * data : the fetched list
         * code : one of the PagedDataReceiver.DATA_RECEIVED_CODE_* values
         * timeStamp
         */
        void fetchData(PagedDataLoader.Range range, PagedDataLoader.PagedDataReceiver<T> dataReceiver);
    }

    /**
     * With no fetcher, a page missing from every cache only produces a logged error.
     */
    private PagedDataFetcher<T> fetcher;

    public void setFetcher(PagedDataFetcher<T> fetcher) {
        this.fetcher = fetcher;
    }

    /**
     * Uses the loader-wide listener, which lets a page already marked loading be skipped.
     */
    public void loadRange(int from, final int to) {
        loadRange(from, to, onPageRangeDataLoaded, false);
    }

    /**
     * A listener other than the loader-wide one forces a load even when the page is marked
     * loading; loadCacheOnly stops after the stored copy without fetching.
     */
    public void loadRange(final int from, final int to, final OnLoadPagedDataListener<T> listener, final boolean loadCacheOnly) {
        List<Range> ranges = normalizeRange(from, to);
        for (Range range : ranges) {
            loadNormalizedRange(range, listener, listener != onPageRangeDataLoaded, loadCacheOnly);
        }
    }

    /**
     * Cuts [from, to) into pieces of at most pageSize, starting at from. With pageSize 100, from 0
     * and to 250 it gives [0,100), [100,200) and [200,250), and the end 250 makes the Range
     * constructor log a stack trace. An empty or reversed range yields an empty list.
     */
    public List<Range> normalizeRange(int from, int to) {
        List<Range> ret = new ArrayList<>();
        for (int itFrom = from; itFrom < to; itFrom += pageSize) {
            Range normalRange = new Range(itFrom, Math.min(itFrom + pageSize, to));
            ret.add(normalRange);
        }
        return ret;
    }

    private void loadNormalizedRange(final Range range, final OnLoadPagedDataListener<T> listener,
                                     final boolean commandImmediatelyCallback, final boolean loadCacheOnly) {
        // The page number comes from range.from only, so [200,250) and [200,300) share page 2.
        final int rangeId = getRangeId(range);
        MvLog.debug(this, "load range data %s %d", range, rangeId);

        // Memory comes first: the LRU map, then the soft reference, which may already be cleared.
        List<T> data = cache.get(rangeId);
        if (null == data) {
            Reference<List<T>> dataRef = softCache.get(rangeId);
            if (dataRef != null) {
                data = dataRef.get();
            }
        }

        final List<T> existed = data;

        // A non-empty in-memory page is delivered synchronously on the caller's thread unless the
        // listener wants a refresh; a missing or empty page, or one due for refresh, goes to the
        // background load.
        if (ContainerUtil.hasData(existed) && !listener.shouldUpdateCache(range, getCacheTimeStamp(rangeId), currentDataTimeStamp)) {
            listener.onLoaded(range, existed);
        } else if (!commandImmediatelyCallback && inLoading.get(rangeId) == true) {
            MvLog.info(this, "in loading, wait for its callback later");
        } else {
            // Store reads and JSON parsing are handed to the background runner.
            RunnableHelper.runInBackground(new Runnable() {
                @Override
                public void run() {
                    loadAndNotify(rangeId, listener, range, loadCacheOnly);
                }
            });
        }
    }

    private void loadAndNotify(final int rangeId, final OnLoadPagedDataListener<T> listener, final Range range, final boolean loadCacheOnly) {
        // result is null when the store has no entry, holds an empty string, or holds JSON that
        // parses to an empty list.
        final ArrayList<T> result = loadData(rangeId);
        RunnableHelper.runInUIThread(new Runnable() {
            @Override
            public void run() {
                // In cache-only mode the listener is called even when result is null, and the
                // timestamp 0 means no per-page stamp is recorded.
                if (loadCacheOnly) {
                    onDataLoaded(rangeId, result, listener, range, 0);
                } else {
                    notifyOrFetchInMainThread(rangeId, listener, range, result);
                }
            }
        });
    }

    /**
     * Delivers a non-empty stored page first, then fetches unless the loader-wide listener, not
     * the one passed in, declines a refresh. The passed listener can therefore be called twice:
     * once with the stored list and once with fetched data.
     */
    private void notifyOrFetchInMainThread(final int rangeId, final OnLoadPagedDataListener<T> listener, final Range range,
                                           final ArrayList<T> cachedList) {
        if (ContainerUtil.hasData(cachedList)) {
            MvLog.debug(this, "data loaded by cache %d", rangeId);
            onDataLoaded(rangeId, cachedList, listener, range, 0);

            if (!onPageRangeDataLoaded.shouldUpdateCache(range, getCacheTimeStamp(rangeId), currentDataTimeStamp)) {
                //return if no data need to be updated from web
                return;
            }
        }
        if (null == fetcher) {
            MvLog.error(this, "data fetcher not set");
        } else {
            MvLog.debug(this, "to fetch data of rangeId %d", rangeId);
            // The request always covers a full page: with pageSize 100, range [200,250) makes the
            // fetcher get [200,300).
            fetcher.fetchData(getRangeOfRangeId(rangeId), new PagedDataReceiver<T>() {
                @Override
                public void onDataReceived(Range range, List<T> result, int code, long timeStampMillis) {
                    int receivedRangeId = getRangeId(range);
                    // A mismatched page number is only logged; the data is still stored under the
                    // number of the range the fetcher reported.
                    if (receivedRangeId != rangeId) {
                        MvLog.error(this, "Range id inconsistent %d != %d", rangeId, receivedRangeId);
                    }

                    // On failure the listener is not called.
                    if (code == PagedDataReceiver.DATA_RECEIVED_CODE_FAIL) {
                        //do nothing
                    } else {
                        // A duplicated answer with no items keeps the list read from the store,
                        // which is null if the store had none.
                        onDataLoaded(receivedRangeId,
                                PagedDataReceiver.DATA_RECEIVED_CODE_DUPLICATED == code && ContainerUtil.isEmpty(result) ? cachedList : result,
                                listener, range, timeStampMillis);
                    }
                }
            });
        }
    }

    /**
     * Fills both in-memory caches but does not write the store; persisting a page is left to
     * putPageData.
     */
    private void onDataLoaded(int rangeId, List<T> result, OnLoadPagedDataListener<T> listener, Range range, long timeStampMillis) {
        inLoading.delete(rangeId);
        softCache.put(rangeId, new SoftReference<List<T>>(result));
        cache.put(rangeId, result);
        // Only positive stamps are kept, so the 0 passed after store reads never overwrites a
        // fetched stamp.
        if (timeStampMillis > 0) {
            currentDataTimeStamp.put(rangeId, timeStampMillis);
        }
        listener.onLoaded(range, result);
    }

    /**
     * Loads the page holding index and hands the single element to onItemDataLoaded. It always
     * forces a load and leaves the refresh decision to the loader-wide listener.
     */
    public void loadItem(final int index) {
        loadNormalizedRange(getRangeOfIndex(index), new OnLoadPagedDataListener<T>() {
            @Override
            public void onLoaded(Range range, List<T> list) {
                // getItem throws IllegalStateException when the page list is too short for the
                // index.
                onItemDataLoaded.onLoaded(index, getItem(list, index));
            }

            @Override
            public boolean shouldUpdateCache(Range range, long pageDataTimeStamp, SparseArray<Long> currentDataTimeStamp) {
                return onPageRangeDataLoaded.shouldUpdateCache(range, pageDataTimeStamp, currentDataTimeStamp);
            }
        }, true, false);
    }

    public boolean isFirstRangeId(int rangeId) {
        return rangeId == getFirstRangeId();
    }

    public int getFirstRangeId() {
        return 0;
    }

    private ArrayList<T> loadData(int rangeId) {
        final String rawData = loadRawData(rangeId);
        return TextUtils.isEmpty(rawData) ? null : unSerializeData(rawData);
    }

    /**
     * Clears every key in the store, then writes the shared timestamp back as 0.
     */
    public void cleanAllCache() {
        cleanCache();
        resetCacheTime();
    }

    private void cleanCache() {
        softCache.clear();

        cache.clear();
        pref.clear();
    }

    private void resetCacheTime() {
        pref.setLong(CACHE_TIME_MILLIS, 0L);
    }

    /**
     * Prefers a positive in-memory stamp for the page. Otherwise it reads the one stored stamp
     * shared by all pages and caches whatever it read for that page.
     */
    public long getCacheTimeStamp(int rangeId) {
        Long ts;
        if (null != (ts = currentDataTimeStamp.get(rangeId)) && ts > 0) {
            return ts;
        } else {
            long preSavedTimeMillis = pref.getLong(CACHE_TIME_MILLIS);
            currentDataTimeStamp.put(rangeId, preSavedTimeMillis);
            return preSavedTimeMillis;
        }
    }

    /**
     * Persists a page as JSON and records its timestamp; this is the only path that writes page
     * data to the store.
     */
    public void putPageData(int rangeId, List<T> pageData, long timeStampMillis) {
        putPageData(rangeId, pageData);
        putCacheTimeMillis(rangeId, timeStampMillis);
    }

    /**
     * The stored timestamp is a single key, so each call replaces the value written for any other
     * page.
     */
    private void putCacheTimeMillis(int rangeId, long timeStampMillis) {
        currentDataTimeStamp.put(rangeId, timeStampMillis);
        pref.setLong(CACHE_TIME_MILLIS, timeStampMillis);
    }

    /**
     * save cache data
     */
    private void putPageData(int rangeId, List<T> data) {
        saveData(rangeId, data);
    }

    private void saveData(int rangeId, List<T> data) {
        // A null or empty list is stored as an empty string, which loadData reads back as null.
        String serializeData = ContainerUtil.hasData(data) ? serializeData(data) : "";
        MvLog.verbose(this, "serialize data %s, %s", rangeId, serializeData);
        saveRawData(rangeId, serializeData);
    }

    private String loadRawData(int rangeId) {
        String key = getKeyOfRangeId(rangeId);
        String data = pref.getString(key);
        MvLog.verbose(this, "PrefStore load raw data key %s, data %s", key, data);
        return data;
    }

    private void saveRawData(int rangeId, String data) {
        String key = getKeyOfRangeId(rangeId);
        MvLog.verbose(this, "PrefStore save raw data key %s, data %s", key, data);
        pref.setString(key, data);
    }

    private String getKeyOfRangeId(int rangeId) {
        return String.valueOf(rangeId);
    }

    private ArrayList<T> unSerializeData(String data) {
        MvLog.verbose(this, "unserialize data %s", data);
        List<T> list = JsonParser.parseJsonArrayAsList(data, clazz);
        // Empty parse results become null, so callers treat them the same as a missing entry.
        return ContainerUtil.isEmpty(list) ? null : new ArrayList<T>(list);
    }

    private String serializeData(List<T> data) {
        return JsonParser.toJson(data);
    }

    /**
     * With pageSize 100, index 250 gives page 2 and range [200,300).
     */
    public Range getRangeOfIndex(int index) {
        return getRangeOfRangeId(rangeIndexToRangeId(index));
    }

    public Range getRangeOfRangeId(int rangeId) {
        int start = rangeIdToRangStartIndex(rangeId);
        return new Range(start, start + pageSize);
    }

    public int getRangeId(Range range) {
        return rangeIndexToRangeId(range.from);
    }

    public int rangeIndexToRangeId(int index) {
        // Integer division: with pageSize 100, indices 200 to 299 map to page 2.
        return index / pageSize;
    }

    public int rangeIdToRangStartIndex(int id) {
        return pageSize * id;
    }

    public int rangeIndexToRangeStartIndex(int index) {
        return rangeIdToRangStartIndex(rangeIndexToRangeId(index));
    }

    private T getItem(List<T> list, int index) {
        // Turns an absolute index into an offset within its page: with pageSize 20, index 45 lies
        // on page 2, which starts at 40, so element 5 of the list is returned.
        index -= rangeIndexToRangeStartIndex(index);
        if (ContainerUtil.isOutOfBound(index, list)) {
            //this is not a normal case, each array should only contains one page data
            //so it's a error case
            throw new IllegalStateException("array list size not right : " + index + " out of bound " + list.size());
        } else {
            return list.get(index);
        }
    }
}
