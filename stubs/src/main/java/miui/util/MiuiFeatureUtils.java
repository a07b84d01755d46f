// Stand-in for the MIUI platform class miui.util.MiuiFeatureUtils: only the members this app calls.
package miui.util;

public class MiuiFeatureUtils {

    /**
     * Whether the platform runs its reduced ("lite") feature set; this host runs the full one.
     */
    public static boolean isLiteMode() {
        return false;
    }
}
