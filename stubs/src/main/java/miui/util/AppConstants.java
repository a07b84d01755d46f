// Stand-in for the MIUI platform class miui.util.AppConstants: only the members this app calls.
package miui.util;

import android.app.ActivityThread;
import android.app.Application;

public class AppConstants {

    /**
     * The Application of the current process.
     */
    public static Application getCurrentApplication() {
        return ActivityThread.currentApplication();
    }
}
