/*
 * Calendar-based date helpers working in the device's default time zone and locale: week of year,
 * same-day tests on epoch millis, and a timestamp string.
 */
package com.xiaomi.vip.utils;

import java.sql.Timestamp;
import java.util.Calendar;

public class TimeUtils {

    public static int getWeek(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);  // 毫秒到时间

        // Week numbering follows the default locale, so week 1 and the first day of the week can
        // differ between locales.
        return c.get(Calendar.WEEK_OF_YEAR);
    }

    /** 是否是同一天 */
    public static boolean isSameDay(long time1, long time2) {
        Calendar clf = Calendar.getInstance();
        clf.setTimeInMillis(time1);
        Calendar crg = Calendar.getInstance();
        crg.setTimeInMillis(time2);
        // Compares both year and day of year, so the same calendar day in different years does not
        // match.
        return clf.get(Calendar.YEAR) == crg.get(Calendar.YEAR) && clf.get(Calendar.DAY_OF_YEAR) == crg.get(Calendar.DAY_OF_YEAR);
    }

    public static String millisToString(long millis){
        Timestamp timestamp = new Timestamp(millis);
        // Timestamp formats as yyyy-mm-dd hh:mm:ss.fffffffff in the default time zone.
        return timestamp.toString();
    }
}
