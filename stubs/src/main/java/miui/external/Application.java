// Stand-in for the MIUI platform class miui.external.Application: only the members this app calls.
package miui.external;

import android.content.Context;

/**
 * An Application whose behaviour lives in a delegate: the delegate is created when the base context
 * is attached (before any other component of the process), and the lifecycle calls are forwarded to it.
 */
public abstract class Application extends android.app.Application {

    private ApplicationDelegate mDelegate;

    public abstract ApplicationDelegate onCreateApplicationDelegate();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        mDelegate = onCreateApplicationDelegate();
        if (mDelegate != null) {
            mDelegate.attach(this);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (mDelegate != null) {
            mDelegate.onCreate();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        if (mDelegate != null) {
            mDelegate.onTerminate();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (mDelegate != null) {
            mDelegate.onTrimMemory(level);
        }
    }
}
