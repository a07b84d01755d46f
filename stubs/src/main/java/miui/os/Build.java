// Stand-in for the MIUI platform class miui.os.Build: only the members this app calls.
package miui.os;

/**
 * Build flags of the platform: a domestic, non-CTS build; IS_DEBUGGABLE is the framework's own flag
 * (from ro.debuggable), inherited from android.os.Build.
 */
public class Build extends android.os.Build {

    /**
     * Compile-time constants, unlike the platform's values, which come from device build
     * properties; code branching on them compiles with these fixed values.
     */
    public static final boolean IS_INTERNATIONAL_BUILD = false;

    public static final boolean IS_CTS_BUILD = false;
}
