// Stand-in for the MIUI platform class miui.external.ApplicationDelegate: only the members this app calls.
package miui.external;

import android.content.ContextWrapper;

/**
 * The application's behaviour, driven by {@link Application}; a Context wrapping the Application once
 * attached.
 */
public abstract class ApplicationDelegate extends ContextWrapper {

    public ApplicationDelegate() {
        super(null);
    }

    void attach(Application app) {
        attachBaseContext(app);
    }

    public void onCreate() {
    }

    public void onTerminate() {
    }

    public void onTrimMemory(int level) {
    }
}
