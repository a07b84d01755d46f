/*
 * Collects per-request HTTP timing samples and per-path exception counts in a local key-value
 * store, and once a five-hour window has passed, drains them into one batched statistics request.
 * Each public entry point first asks shouldStore whether the window is still open. While it is,
 * batchSendIfShould writes each value under its own key and appends that key to a '|'-joined list
 * node. After the window closes, the same calls move every listed value into a sorted in-memory
 * map and remove it from the store. The last call of each entry point passes shouldSend so the map
 * is reported, and updateStoreAfterSent then restarts the window and deletes both list nodes.
 */
package com.xiaomi.vip.utils;

import android.text.TextUtils;

import com.xiaomi.accountsdk.request.SimpleRequest;
import com.xiaomi.accountsdk.utils.EasyMap;
import com.xiaomi.vip.data.VipDataStore;
import com.xiaomi.vip.model.CommandCenter;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.tests.AssertUtil;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class PerformanceStatReporter {
    private static final String TAG = "PerformanceStatReporter";

    /**
     * Header names read by sendHttpTimeCostReport; the difference within each start/end pair
     * becomes one timing sample.
     */
    public static final String SERVER_END_HEADER = "miui-vip-response-time";
    public static final String SERVER_START_HEADER = "miui-vip-receive-time";
    public static final String OK_HTTP_START_HEADER = "X-Android-Sent-Millis";
    public static final String OK_HTTP_END_HEADER = "X-Android-Received-Millis";

    private static final String STATIS_PATH = "/tongji/perf";

    public static void sendHttpTimeCostReport(String url, long timeCost, SimpleRequest.HeaderContent headerContent) {
        // Requests to the statistics path itself are ignored, so sending a batch never produces a
        // timing sample of its own.
        if (StringUtils.isEmpty(url) || headerContent == null || url.endsWith(STATIS_PATH)) {
            return;
        }

        // A missing or unparsable header counts as 0, so a cost below is then just the other
        // header's value, or 0 when both are missing.
        long serverTimeStart = NumberUtils.parseLong(headerContent.getHeader(SERVER_START_HEADER), 0L);
        long serverTimeEnd = NumberUtils.parseLong(headerContent.getHeader(SERVER_END_HEADER), 0L);
        long okHttpTimeStart = NumberUtils.parseLong(headerContent.getHeader(OK_HTTP_START_HEADER), 0L);
        long okHttpTimeEnd = NumberUtils.parseLong(headerContent.getHeader(OK_HTTP_END_HEADER), 0L);

        // Only whether a path of at least two segments exists decides whether to go on; the timing
        // keys below are fixed names.
        String relativePath = getUrlRelativePath(url);
        if (StringUtils.isEmpty(relativePath)) {
            return;
        }

        boolean needStore = shouldStore();
        Map<String, String> allEntries = createAccumulateMapIfNeed(needStore);

        ReportDataTransformer pileUpTransformer = new PileUpReportDataTransformer();
        ReportDataTransformer accumulateTransformer = new AccumulateReportDataTransformer();

        // For example, a receive time of 1000 and a response time of 1250 give a servertime sample
        // of 250.
        long serverCost = serverTimeEnd - serverTimeStart;
        // The three samples share one pile-up transformer, whose in-memory prefix table keeps the
        // numbering consistent across these calls; the measured value is passed as oldValue, which
        // that transformer stores unchanged.
        batchSendIfShould(needStore, TIME_COST_KEY_SERVER_TIME, String.valueOf(serverCost),
                ALL_TIME_COST_KEYS, pileUpTransformer, allEntries, false);

        long okHttpCost = okHttpTimeEnd - okHttpTimeStart;

        batchSendIfShould(needStore, TIME_COST_KEY_OK_HTTP_TIME, String.valueOf(okHttpCost),
                ALL_TIME_COST_KEYS, pileUpTransformer, allEntries, false);

        batchSendIfShould(needStore, TIME_COST_KEY_APP_HTTP_TIME, String.valueOf(timeCost),
                ALL_TIME_COST_KEYS, pileUpTransformer, allEntries, false);

        // Adds no key of its own: when sending, it only drains the exception list into the map,
        // and its shouldSend of true reports timing and exception entries together in one request.
        batchSendIfShould(needStore, null, null,
                ALL_EXCEPTION_KEYS, accumulateTransformer, allEntries, true);

        // The window restarts only after a send, so the stored lists are cleared once their
        // contents have gone into the request.
        if (!needStore) {
            updateStoreAfterSent();
        }

    }

    public static void sendHttpExceptionReport(String url, Exception ex) {
        if (StringUtils.isEmpty(url) || ex == null) {
            return;
        }

        // A failure of the statistics request itself is only logged, not counted, so a failed
        // report cannot feed another report.
        if (url.endsWith(STATIS_PATH)) {
            MvLog.error(TAG, "failed to send http exception report %s %s", url, ex);
            return;
        }

        String relativePath = getUrlRelativePath(url);
        if (StringUtils.isEmpty(relativePath)) {
            return;
        }

        boolean needStore = shouldStore();

        // For a path of user/info and an IOException the key is user-info-IOException, so counts
        // are kept per path and exception class.
        final String errorKey = relativePath.replace('/', '-') + "-" + ex.getClass().getSimpleName();

        Map<String, String> allEntries = createAccumulateMapIfNeed(needStore);

        ReportDataTransformer pileUpTransformer = new PileUpReportDataTransformer();
        ReportDataTransformer accumulateTransformer = new AccumulateReportDataTransformer();

        // The accumulate transformer turns the stored count into that count plus one; the
        // following call drains the timing list and sends the batch.
        batchSendIfShould(needStore, errorKey, null, ALL_EXCEPTION_KEYS,
                accumulateTransformer, allEntries, false);

        batchSendIfShould(needStore, null, null, ALL_TIME_COST_KEYS,
                pileUpTransformer, allEntries, true);

        if (!needStore) {
            updateStoreAfterSent();
        }
    }

    /**
     * Returns null while storing, since the store branch never touches the map. The comparator
     * orders keys by their reversed text, so keys with the same ending sit together: 1@servertime
     * and 2@servertime reverse to emitrevres@1 and emitrevres@2, which end up adjacent and ordered
     * by their number.
     */
    private static Map<String, String> createAccumulateMapIfNeed(boolean shouldSave) {
        return !shouldSave ? new TreeMap<>(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return StringUtils.reverse(o1).compareTo(StringUtils.reverse(o2));
            }
        }) : null;
    }

    /**
     * Marks now as the start of the next window and drops both key lists; the per-key entries were
     * already removed as they were copied into the map.
     */
    private static void updateStoreAfterSent() {
        sDataStore.setLong(LAST_REPORT_TIME, System.currentTimeMillis());
        sDataStore.remove(ALL_EXCEPTION_KEYS);
        sDataStore.remove(ALL_TIME_COST_KEYS);
    }

    private static String getUrlRelativePath(String url) {
        String relativePath = null;
        int slashCount = 0;
        int end = url.length() - 1;
        while (end >= 0) {
            char c = url.charAt(end);
            if (c ==  '/') {
                if (slashCount > 0) {
                    relativePath = url.substring(end + 1);
                    break;
                }
                slashCount ++;
            }
            end--;
        }
        return relativePath;
    }

    /**
     * True on the very first call, which also records now as the window start, and while fewer
     * than BATCH_DURATION milliseconds have passed since the last send; false means the current
     * call must send.
     */
    private static boolean shouldStore() {
        VipDataStore dataStore = sDataStore;
        long lastTime = dataStore.getLong(LAST_REPORT_TIME);
        long now = System.currentTimeMillis();
        if (lastTime == 0L) {
            dataStore.setLong(LAST_REPORT_TIME, now);
        }
        return lastTime == 0L || (now - lastTime < BATCH_DURATION);
    }

    /**
     * keyBuilder is the bare key for this call and oldValue the value to record. With a null
     * keyBuilder the call adds nothing and only handles the keys already listed under allKeysNode.
     * shouldSend has an effect only when shouldStore is false.
     */
    private static void batchSendIfShould(boolean shouldStore,
                                          String keyBuilder,
                                          String oldValue,
                                          String allKeysNode,
                                          ReportDataTransformer reportDataTransformer,
                                          Map<String, String> accumulateMap,
                                          boolean shouldSend) {
        VipDataStore dataStore = sDataStore;

        final String allKeysRaw = dataStore.getString(allKeysNode);
        // With no stored list the keys are null, which every transformer and createKeysForStore
        // accept.
        final String[] oldStoreKeys = StringUtils.hasData(allKeysRaw) ? allKeysRaw.split(SEPARATOR_FOR_SPLIT) : null;

        reportDataTransformer.initialize(allKeysRaw, oldStoreKeys);

        String storeKey = StringUtils.hasData(keyBuilder) ?
                reportDataTransformer.addKeyPrefixForStore(keyBuilder) : null;
        // The list gains the new key only if it is not there yet, so an exception key seen before
        // leaves the list as it is.
        String[] newStoreKeys = StringUtils.hasData(keyBuilder) ?
                reportDataTransformer.createKeysForStore(oldStoreKeys, storeKey) : oldStoreKeys;

        // A caller-supplied value wins over the stored one; exception calls pass none, so their
        // stored count is read here and then incremented.
        String oldStoreValue = StringUtils.hasData(storeKey) ?
                (StringUtils.hasData(oldValue) ? oldValue : dataStore.getString(storeKey)) :
                null;
        String newStoreValue = reportDataTransformer.getCurrentValue(keyBuilder, oldStoreValue);

        if (shouldStore) {
            //save to local
            if (StringUtils.hasData(storeKey)) {
                dataStore.setString(storeKey, newStoreValue);
            }

            if (ContainerUtil.hasData(newStoreKeys)) {
                AssertUtil.assertNotNull(newStoreKeys, "oldStoreKeys should not be null after creation");
                String values = TextUtils.join(SEPARATOR_FOR_STORE, newStoreKeys);
                dataStore.setString(allKeysNode, values);
            }

        } else {

            // Keys moved by an earlier call in the same report were already removed from the
            // store; rereading them would replace their value with nothing, so they are skipped.
            if (ContainerUtil.hasData(newStoreKeys)) {
                for (String key : newStoreKeys) {
                    if (accumulateMap.containsKey(key)) {
                        continue;
                    }
                    String value = dataStore.getString(key);
                    accumulateMap.put(key, value);
                    dataStore.remove(key);
                }
            }

            if (StringUtils.hasData(storeKey)) {
                // Put after the loop so the computed value replaces whatever the loop read for
                // this key, e.g. a stored count of 3 becomes 4.
                accumulateMap.put(storeKey, newStoreValue);
                dataStore.remove(storeKey);
            }

            if (shouldSend) {
                StringBuilder batchKeys = new StringBuilder();
                StringBuilder batchValues = new StringBuilder();

                boolean firstStroed = true;
                for (Map.Entry<String, String> entry : accumulateMap.entrySet()) {
                    // Keys are stripped by this call's transformer, so only the prefixes it
                    // recognizes are removed from the reported names.
                    String reportKey = reportDataTransformer.stripKeyPrefixForReport(entry.getKey());
                    // Entries without a value, such as a listed key whose stored entry was gone,
                    // are logged and left out of both lists, so names and values stay aligned.
                    if (StringUtils.isEmpty(entry.getValue())) {
                        MvLog.warn(TAG, "No value for %s", entry.getKey());
                        continue;
                    }
                    if (!firstStroed) {
                        batchKeys.append(SEPARATOR_FOR_STORE);
                        batchValues.append(SEPARATOR_FOR_STORE);
                    }
                    batchKeys.append(reportKey);
                    batchValues.append(entry.getValue());
                    firstStroed = false;
                }

                MvLog.debug(TAG, "batch send key %s, value %s", batchKeys, batchValues);

                // Names and values go out as two '|'-joined parameters in the same order, so the
                // nth name belongs to the nth value.
                EasyMap<String, String> params = new EasyMap<String, String>()
                        .easyPut("name", batchKeys.toString())
                        .easyPut("value", batchValues.toString());

                CommandCenter.sendSimpleRequest(VipRequest.buildRequest(RequestType.STATISTIC_PERFORMANCE)
                        .setParamsInMap(params));
            }
        }
    }

    private interface ReportDataTransformer {
        void initialize(String allKeysRaw, String[] keys);
        String[] createKeysForStore(String[] oldStoreKeys, String storeKey);
        String getCurrentValue(String key, String oldValue);
        String addKeyPrefixForStore(String key);
        String stripKeyPrefixForReport(String key);

    }

    /**
     * Gives every timing sample its own numbered key, n@name, so repeated samples of the same name
     * pile up side by side instead of replacing each other.
     */
    private static class PileUpReportDataTransformer extends ReportDataTransformerBase {
        private Map<String, Integer> mMaxPrefixes;
        private String mAllKeysRaw;

        @Override
        public void initialize(String allKeysRaw, String[] keys) {
            // The prefix table is rebuilt only when the stored key list has changed. Otherwise the
            // prefixes this instance handed out earlier are kept; while sending, those exist only
            // in memory.
            if (StringUtils.equals(allKeysRaw, mAllKeysRaw) && mMaxPrefixes != null) {
                return;
            }

            Map<String, Integer> prefixes = ContainerUtil.createMapWithCapacity(ContainerUtil.getSize(keys));
            if (ContainerUtil.hasData(keys)) {
                for (String key : keys) {
                    // From stored keys such as 1@servertime and 3@servertime it keeps the highest
                    // number per name, here 3. Keys with nothing before the @ are skipped, and an
                    // unparsable number counts as 0.
                    int atIdx = key.indexOf(PREFIX_CHAR);
                    if (atIdx > 0) {
                        int newPrefix = (int)NumberUtils.parseLong(key.substring(0, atIdx), 0L);
                        String realKey = key.substring(atIdx + 1);
                        Integer oldPrefixObj = prefixes.get(realKey);
                        if (oldPrefixObj == null || (oldPrefixObj < newPrefix)) {
                            prefixes.put(realKey, newPrefix);
                        }
                    }
                }
            }

            mMaxPrefixes = prefixes;
            mAllKeysRaw = allKeysRaw;
        }

        @Override
        public String getCurrentValue(String key, String oldValue) {
            return oldValue;
        }

        @Override
        public String addKeyPrefixForStore(String key) {
            // The next number is the highest known plus one, or 1 for a new name: after
            // 3@servertime the next key is 4@servertime.
            Integer prefix = mMaxPrefixes.get(key);
            if (prefix == null) {
                prefix = 1;
            } else {
                prefix = prefix + 1;
            }
            mMaxPrefixes.put(key, prefix); // record in memory;
            return prefix + PREFIX_CHAR + key;
        }

        @Override
        public String stripKeyPrefixForReport(String key) {
            int atIdx = key.indexOf(PREFIX_CHAR);
            String newKey = null;
            // Only an all-digit prefix is removed, so 12@servertime reports as servertime, while a
            // name that merely contains @ stays whole.
            if (atIdx > 0 && TextUtils.isDigitsOnly(key.substring(0, atIdx))) {
                newKey = key.substring(atIdx + 1);
            }
            return newKey != null ? newKey : key;
        }
    }

    /**
     * Counts occurrences: keys are used as given, and each call stores the previous count plus
     * one. A missing or unparsable count starts from 0, so the first occurrence is stored as 1.
     */
    private static class AccumulateReportDataTransformer extends ReportDataTransformerBase {

        @Override
        public String getCurrentValue(String key, String oldValue) {
            int oldCount = (int)NumberUtils.parseLong(oldValue, 0L);
            return String.valueOf(oldCount + 1);
        }

        @Override
        public String addKeyPrefixForStore(String key) {
            return key;
        }

        @Override
        public String stripKeyPrefixForReport(String key) {
            return key;
        }

        @Override
        public void initialize(String allKeysRaw, String[] keys) {}
    }

    private abstract static class ReportDataTransformerBase implements ReportDataTransformer {


        @Override
        public String[] createKeysForStore(String[] oldStoreKeys, String storeKey) {
            String[] newStoreKeys = oldStoreKeys;
            // Returns a new array with storeKey appended when it is absent, e.g. [1@servertime]
            // and 2@servertime give [1@servertime, 2@servertime]; otherwise the old array,
            // possibly null, is returned unchanged.
            if (!StringUtils.isEmpty(storeKey) && !ContainerUtil.contains(oldStoreKeys, storeKey)) {
                // add new key
                int oldSize = ContainerUtil.getSize(oldStoreKeys);
                newStoreKeys = new String[oldSize + 1];
                if (ContainerUtil.hasData(oldStoreKeys)) {
                    System.arraycopy(oldStoreKeys, 0, newStoreKeys, 0, oldSize);
                }
                newStoreKeys[oldSize] = storeKey;
            }
            return newStoreKeys;
        }
    }

    /**
     * Declared after the methods that use it, yet ready before they run: CACHE_FILE is a
     * compile-time constant, and static initialization completes before any static method is
     * called.
     */
    private static final VipDataStore sDataStore =
            new VipDataStore(PerformanceStatReporter.CACHE_FILE, true, false, 2 * 1024 * 1024);

    /**
     * Length of a batching window: five hours, or 18,000,000 ms.
     */
    public static final long BATCH_DURATION = TimeUnit.HOURS.toMillis(5L);

    /**
     * Store keys whose values are the '|'-joined lists of the stored timing keys and the stored
     * exception keys.
     */
    private static final String ALL_TIME_COST_KEYS = "AllTimeCostKeys";
    private static final String ALL_EXCEPTION_KEYS = "AllExKeys";
    private static final String CACHE_FILE = "PerformanceData";
    private static final String LAST_REPORT_TIME = "LastEditTime";

    /**
     * Separates the sample number from the name in timing keys, as in 2@servertime.
     */
    private static final String PREFIX_CHAR = "@";

    private static final String SEPARATOR_FOR_STORE = "|";
    private static final String SEPARATOR_FOR_SPLIT = "\\|"; // | is a keyword of regex


    private static final String TIME_COST_KEY_SERVER_TIME = "servertime";
    private static final String TIME_COST_KEY_OK_HTTP_TIME = "okhttptime";
    private static final String TIME_COST_KEY_APP_HTTP_TIME = "apphttptime";


}
