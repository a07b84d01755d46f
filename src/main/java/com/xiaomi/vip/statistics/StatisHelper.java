/*
 * Static helpers for event statistics. They flatten record groups into a display list, decide
 * whether an event is supported, and turn a raw counter reading into an increment over the last
 * record. They also merge record lists by timestamp and spread uploaded records into 24 hourly
 * buckets of the current day.
 */
package com.xiaomi.vip.statistics;

import android.os.SystemClock;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.R;
import com.xiaomi.vip.model.EventRecord;
import com.xiaomi.vip.model.recorder.RecordItem;
import com.xiaomi.vip.protocol.EventData;
import com.xiaomi.vip.protocol.RecordGroup;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.LogHelpers;
import com.xiaomi.vip.utils.MvLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StatisHelper {

    private static final String TAG = "StatisHelper";

    /**
     * Returns null for an empty array. Otherwise each group adds a separator and then its items,
     * with a gap item before every group except the first, because results is non-empty after the
     * first separator.
     */
    public static List<RecordItem> parseItems(RecordGroup[] groups) {
        if (ContainerUtil.isEmpty(groups)) {
            return null;
        }

        List<RecordItem> results = new ArrayList<RecordItem>();
        for (RecordGroup group : groups) {
            if (results.size() > 0) {
                results.add(group.parseGap());
            }
            results.add(group.parseSeparator());
            if (ContainerUtil.hasData(group.userRecorders)) {
                results.addAll(group.parseItems());
            }
        }
        return results;
    }

    // event id 3 is the step counter
    public static boolean supportEvent(long event) {
        // Every event is supported except event 3, which also needs the steps provider.
        return event != 3L || Steps.supportStepsProvider();
    }

    public static String nonsupportDesc(long event, String defaultDesc) {
        return event == 3L ? MiVipAppDelegate.getApp().getString(R.string.not_support_steps) : defaultDesc;
    }

    private static boolean isFirstUploadSinceReboot(long newTimeStamp, EventRecord lastRecord) {

        // A zero sendTime never counts as a reboot. Otherwise, with sendTime 1000 and
        // elapsedRealtime 5000, only a newTimeStamp above 6000 does.
        return lastRecord.sendTime != 0l
                && newTimeStamp > SystemClock.elapsedRealtime() + lastRecord.sendTime;
    }

    static int getTotalValue(List<EventRecord> list) {
        int total = 0;
        for (EventRecord record : list) {
            total += record.value;
        }
        return total;
    }

    static void trimRecord(long eventId, long value, long newTimeStamp, EventRecord lastRecord, EventRecord
            newRecord) {

        // Leaves newRecord untouched when either record is null. Otherwise the reading becomes an
        // increment: last 1200 and new 1500 give 300, a new reading of 1100 gives 0, and after a
        // reboot the whole reading is kept.
        if (lastRecord != null && newRecord != null) {
            if (isFirstUploadSinceReboot(newTimeStamp, lastRecord)) {
                newRecord.value = value;
                MvLog.info(TAG, "Reboot, record event, eventId = %d, value = %d", eventId, newRecord.value);

            } else if (value > lastRecord.value) {
                newRecord.value = value - lastRecord.value;
                MvLog.info(TAG, "Increase, record event, eventId = %d, value = %d, history.value = %d", eventId, newRecord.value, lastRecord.value);

            } else {
                newRecord.value = 0;
                MvLog.info(TAG, "No new records, eventId = %d, value = %d, history.value = %d", eventId, value, lastRecord.value);
            }
        }
    }

    static List<EventRecord> mergeRecords(List<EventRecord> newRecords, List<EventRecord> oldRecords) {
        // Keyed by timestamp with old records inserted first, so a new record replaces an old one
        // at the same instant. Null and invalid records are dropped, and each kept record has its
        // sendTime reset on the object itself. The result follows HashMap order, not time order.
        HashMap<Long, EventRecord> hashRecords = new HashMap<Long, EventRecord>();

        if (ContainerUtil.hasData(oldRecords)) {
            for (EventRecord e : oldRecords) {
                if (e != null && e.isValid()) {
                    e.sendTime = 0l;
                    hashRecords.put(e.timeStamp, e);
                }
            }
        }

        if (ContainerUtil.hasData(newRecords)) {
            for (EventRecord e : newRecords) {
                if (e != null && e.isValid()) {
                    e.sendTime = 0l;
                    hashRecords.put(e.timeStamp, e);
                }
            }
        }

        List<EventRecord> list = new ArrayList<EventRecord>(hashRecords.values());
        hashRecords.clear();

        return list;
    }

    public static long[] getLocalDataOfToday(EventData eventData) {
        DayZone todayZone = DayZone.getZoneOfToday();
        long zoneWidth = todayZone.getZoneWidth();
        MvLog.debug(TAG,"Today : %s",todayZone);
        List<EventRecord> uploaded = StatisModel.getUploaded(eventData.eventId);

        long[] data = null;
        if(ContainerUtil.isEmpty(uploaded)){
            return null;
        }else {
            MvLog.info(TAG,"Local records of today : %s", LogHelpers.ListFormatter.obtain(uploaded,","));
            data = new long[24];
        }
        // bucket each record into its hour of the day
        for (int i = 0,size = uploaded.size(); i < size; i++) {
            EventRecord record = uploaded.get(i);
            Long differ = record.timeStamp - todayZone.getStart();
            // Hour index from the offset into the day: a record at 13:30 has differ 48,600,000 ms,
            // and 24 × 48,600,000 / 86,400,000 = 13.5, which truncates to 13.
            int index = (int) (24 * differ / zoneWidth);

            // Records at or before midnight, and indexes that fall outside the array, are skipped.
            // maxData tracks the largest single record value, not the largest hourly sum, and it
            // keeps any larger value it already held.
            if (differ > 0 && !ContainerUtil.isOutOfBound(index, data)) {
                data[index] += record.value;
                eventData.maxData = Math.max(eventData.maxData, record.value);
            }
        }
        return data;

    }
 }
