/*
 * Keeps three JSON lists per event id in one VipDataStore: LAST holds the raw counter seen at the
 * last collection, PENDING the records awaiting upload and UPLOADED the confirmed ones.
 * recordEvent adds a record and sends the pending ones. The two result handlers run after the
 * server accepts an upload and move records from PENDING to UPLOADED through setUploaded. Every
 * read-modify-write is synchronized on the class, so a collection and an upload result never
 * interleave.
 */
package com.xiaomi.vip.statistics;

import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.data.VipDataStore;
import com.xiaomi.vip.model.CommandCenter;
import com.xiaomi.vip.model.EventRecord;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.JsonParser;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.VipUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Records of the device counters (event 1 unlocks, 3 steps) for the current account: each
 * collection records what the counter gained since the last one, the records not yet uploaded
 * are sent, and today's uploaded records are kept for the local graph.
 */
public class StatisModel {
    private static final String TAG = "StatisModel";
    /** A collection that is not forced is skipped this soon after the last one. */
    private static final long MIN_INTERVAL = TimeUnit.MINUTES.toMillis(10);
    private static final String LAST = "last_";
    private static final String PENDING = "pending_";
    private static final String UPLOADED = "uploaded_";
    private static final VipDataStore sStore = new VipDataStore("vip_statis_records", true, true, 512 * 1024);

    /**
     * Records the counter's value (counted since the device started) and uploads the pending
     * records of the event.
     */
    static synchronized void recordEvent(long eventId, long value, boolean force) {
        long now = System.currentTimeMillis();
        EventRecord last = JsonParser.parseJsonObject(sStore.getString(LAST + eventId), EventRecord.class);
        // Example: last collected at 1,000,000 ms, now 1,300,000 ms; the 300,000 ms gap is under
        // 600,000, so the call returns unless forced.
        if (!force && last != null && now - last.sendTime < MIN_INTERVAL) {
            return;
        }
        EventRecord record = new EventRecord(eventId, value, now);
        StatisHelper.trimRecord(eventId, value, now, last, record);
        // LAST keeps the raw reading for the next comparison and is saved before any upload, so an
        // unsent gain survives only in PENDING.
        EventRecord counter = new EventRecord(eventId, value, now);
        counter.sendTime = now;
        sStore.setString(LAST + eventId, JsonParser.toJson(counter));

        List<EventRecord> pending = read(PENDING, eventId);
        // A record with no positive value is not stored.
        if (record.value > 0) {
            pending = StatisHelper.mergeRecords(Collections.singletonList(record), pending);
            sStore.setString(PENDING + eventId, JsonParser.toJson(pending));
        }
        // Pending records go out on every collection, new gain or not, so a failed upload is
        // retried next time; one record takes the single request, several the batch request.
        if (pending.size() == 1) {
            EventRecord r = pending.get(0);
            send(VipRequest.buildRequest(RequestType.STATIS_UPLOAD).setParams(eventId, r.value, r.timeStamp));
        } else if (pending.size() > 1) {
            send(VipRequest.buildRequest(RequestType.STATIS_BATCH_UPLOAD)
                    .setParams(String.valueOf(eventId), JsonParser.toJson(pending)));
        }
    }

    private static void send(VipRequest request) {
        MvLog.info(TAG, "upload %s", request);
        CommandCenter.sendSimpleRequest(request);
    }

    /**
     * STATIS_UPLOAD succeeded; params: event id, delta, time stamp.
     */
    public static void handleUploadResult(VipResponse res, Object... params) {
        // Read back in the order recordEvent passed to setParams: event id, r.value, r.timeStamp.
        Long eventId = VipUtils.getValue(params, 0, Long.class);
        Long delta = VipUtils.getValue(params, 1, Long.class);
        Long timeStamp = VipUtils.getValue(params, 2, Long.class);
        if (eventId != null && delta != null && timeStamp != null) {
            setUploaded(eventId, Collections.singletonList(new EventRecord(eventId, delta, timeStamp)));
        }
    }

    /**
     * STATIS_BATCH_UPLOAD succeeded; params: event id, the records as JSON.
     */
    public static void handleBatchUploadResult(VipResponse res, Object... params) {
        String eventKey = VipUtils.getValue(params, 0, String.class);
        List<EventRecord> records = JsonParser.parseJsonArrayAsList(VipUtils.getValue(params, 1, String.class), EventRecord.class);
        if (eventKey != null && records != null) {
            // The id was sent as a string, hence Long.parseLong; the records are the JSON that was
            // uploaded.
            setUploaded(Long.parseLong(eventKey), records);
        }
    }

    private static synchronized void setUploaded(long eventId, List<EventRecord> records) {
        List<EventRecord> pending = read(PENDING, eventId);
        // Matching is by timeStamp alone: a pending record counts as uploaded when any returned
        // record has its time stamp.
        for (Iterator<EventRecord> it = pending.iterator(); it.hasNext(); ) {
            long timeStamp = it.next().timeStamp;
            for (EventRecord r : records) {
                if (r.timeStamp == timeStamp) {
                    it.remove();
                    break;
                }
            }
        }
        sStore.setString(PENDING + eventId, JsonParser.toJson(pending));
        // Merging with getUploaded, not the stored list, rewrites UPLOADED with only today's
        // records of the current user, dropping older ones.
        sStore.setString(UPLOADED + eventId, JsonParser.toJson(
                StatisHelper.mergeRecords(records, getUploaded(eventId))));
    }

    /**
     * Today's uploaded records of the event.
     */
    public static synchronized List<EventRecord> getUploaded(long eventId) {
        List<EventRecord> today = new ArrayList<>();
        for (EventRecord r : read(UPLOADED, eventId)) {
            if (r.isToday() && r.isCurrUser()) {
                today.add(r);
            }
        }
        return today;
    }

    /**
     * Drops the local records once the server's data covers them.
     */
    public static synchronized void clearUploaded(long eventId) {
        sStore.remove(UPLOADED + eventId);
    }

    private static List<EventRecord> read(String prefix, long eventId) {
        List<EventRecord> list = JsonParser.parseJsonArrayAsList(sStore.getString(prefix + eventId), EventRecord.class);
        // The copy is mutable for setUploaded's removals, and a missing or invalid entry reads as
        // an empty list, never null.
        return list == null ? new ArrayList<EventRecord>() : new ArrayList<>(list);
    }
}
