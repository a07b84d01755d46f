/*
 * Keeps a process-wide running total of estimated request traffic in bytes. Callers pass either a
 * raw size or a request's header content. For header content, the size is estimated from the
 * header keys, the header values and, for string content, the body. That estimate is then added to
 * the shared counter and logged.
 */
package com.xiaomi.vip.utils;

import com.xiaomi.accountsdk.request.SimpleRequest;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class TrafficCounter {

    private static final String TAG = "TrafficCounter";
    /**
     * Shared by all callers; AtomicLong keeps concurrent additions from losing updates.
     */
    private static AtomicLong count = new AtomicLong(0);


    public static void add(long size, String info) {
        // Negative sizes are ignored and leave the total unchanged.
        if (size >= 0) {
            long total = count.addAndGet(size);
            MvLog.debug(TAG, "Traffic increased %d bytes for %s, totally %d bytes.", size, info, total);
        }
    }


    public static void add(SimpleRequest.HeaderContent content, String url) {
        Map<String, String> headers = content.getHeaders();
        long currentTotal = getHeadersLength(headers);
        MvLog.verbose(TAG, "Url %s, Header %s", url, LogHelpers.MapFormatter.obtain(headers));

        if (content instanceof SimpleRequest.StringContent) {
            currentTotal += getSize(((SimpleRequest.StringContent) content).getBody());
        }

        add(currentTotal, url);
    }

    private static long getHeadersLength(Map<String, String> headers) {
        long currentTotal = 0;
        if (ContainerUtil.hasData(headers)) {
            for (Map.Entry<String,String> entry : headers.entrySet()) {
                if (!entry.getKey().startsWith("X-Android")) {
                    currentTotal += getSize(entry.getKey());
                    currentTotal += getSize(entry.getValue());
                }
            }
        }
        return currentTotal;
    }


    private static long getSize(String size) {
        return size == null ? 0 : size.length();
    }

}
