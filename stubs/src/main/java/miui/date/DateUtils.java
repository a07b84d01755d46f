// Stand-in for the MIUI platform class miui.date.DateUtils: only the members this app calls.
package miui.date;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * The date of the given time as year-month-day. The app always asks for exactly those fields
     * (flags 896), so the flags select nothing else here.
     */
    public static String formatDateTime(long timeInMillis, int flags) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(timeInMillis));
    }
}
