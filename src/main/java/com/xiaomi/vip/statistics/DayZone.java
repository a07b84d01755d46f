/*
 * Holds a start and end time in milliseconds, and builds the zone that spans the current local
 * calendar day from midnight to the next midnight.
 */
package com.xiaomi.vip.statistics;

import com.xiaomi.vip.utils.TimeUtils;

import java.util.Calendar;

public class DayZone {
    private static final String TAG = "DayZone";

    /**
     * Index 0 is the start and index 1 the end; the getters unbox them, so both must be set before
     * being read.
     */
    private final Long[] zone = new Long[2];

    public void setStart(long startTime) {
        zone[0] = startTime;
    }

    public void setEnd(long endTime) {
        zone[1] = endTime;
    }

    public long getStart() {
        return zone[0];
    }

    public long getEnd() {
        return zone[1];
    }

    /**
     * Width of the current zone in milliseconds.
     */
    public long getZoneWidth() {
        return getEnd() - getStart();
    }

    /**
     * Both bounds are exclusive, so a timestamp exactly at midnight is not counted.
     */
    public boolean isToday(long timeStamp) {
        return timeStamp > getStart()
                && timeStamp < getEnd();
    }

    public static DayZone getZoneOfToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        DayZone zone = new DayZone();
        zone.setStart(calendar.getTimeInMillis());
        // Adding a calendar day keeps wall-clock midnight, so on a daylight-saving change the
        // width is 23 or 25 hours.
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        zone.setEnd(calendar.getTimeInMillis());
        return zone;
    }

    @Override
    public String toString() {
        return "DayZone{" +
                TimeUtils.millisToString(getStart()) + "——" + TimeUtils.millisToString(getEnd()) +
                '}';
    }
}
