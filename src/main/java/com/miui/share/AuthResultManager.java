/*
 * Keeps one process-wide table that maps request codes to AuthResultListener callbacks, and passes
 * activity results to them. A caller registers a listener under a code before the result arrives.
 * handleAuthResult then calls the listener stored under a matching code. The listener stays
 * registered until removeAuthResultListener drops it.
 */
package com.miui.share;

import android.content.Intent;
import android.util.SparseArray;

public class AuthResultManager {
    private static AuthResultManager sInstance;

    /**
     * Creates the single instance lazily on the first call, with no locking around the creation.
     */
    public static AuthResultManager getInstance() {
        if (sInstance == null) {
            sInstance = new AuthResultManager();
        }
        return sInstance;
    }

    private SparseArray<AuthResultListener> mAuthResultListeners = new SparseArray<AuthResultListener>();

    private AuthResultManager() {
    }

    public void addAuthResultListener(int requestCode, AuthResultListener listener) {
        // put replaces any listener already stored under the same code, so each code has at most
        // one listener.
        mAuthResultListeners.put(requestCode, listener);
    }

    public void removeAuthResultListener(int requestCode) {
        mAuthResultListeners.remove(requestCode);
    }

    public void handleAuthResult(int requestCode, int resultCode, Intent data) {
        // A result whose code has no listener is dropped without any callback.
        for (int i = 0; i < mAuthResultListeners.size(); i++) {
            if (mAuthResultListeners.keyAt(i) == requestCode) {
                mAuthResultListeners.valueAt(i).onResult(requestCode, resultCode, data);
            }
        }
    }
}
