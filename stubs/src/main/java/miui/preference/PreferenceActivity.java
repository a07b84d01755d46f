// Stand-in for the MIUI platform class miui.preference.PreferenceActivity: only the members this app calls.
package miui.preference;

/**
 * The platform PreferenceActivity; the app uses only its framework members.
 */
public class PreferenceActivity extends android.preference.PreferenceActivity {
}
