// Stand-in for the MIUI platform class miui.app.Activity: only the members this app calls.
package miui.app;

/**
 * A plain Activity whose action bar is handed out as a {@link ActionBar} wrapping the platform one.
 */
public class Activity extends android.app.Activity {

    private ActionBar mActionBar;

    @Override
    public ActionBar getActionBar() {
        android.app.ActionBar platformBar = super.getActionBar();
        if (platformBar == null) {
            return null;
        }
        if (mActionBar == null || mActionBar.getPlatformBar() != platformBar) {
            mActionBar = new ActionBar(platformBar);
        }
        return mActionBar;
    }
}
