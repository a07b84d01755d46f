/*
 * One shape for a screen, whether activity or fragment, so shared code can run its lifecycle, read
 * its intent, start activities, finish it, pass on activity results and register a listener for
 * those results.
 */
package com.xiaomi.vip.ui;

import android.content.Intent;
import android.os.Bundle;

/**
 * Lifecycle and navigation of a screen, as implemented by activities, fragments and their
 * delegates.
 */
public interface ActivityInterface extends ActivityStatusInterface {
    void onCreate(Bundle savedInstanceState);

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    int getTaskId();

    Intent getIntent();

    void startActivity(Intent intent);

    void finish();

    void setOnActivityResultListener(OnActivityResultListener listener);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Receives the results the screen gets from activities it started.
     */
    interface OnActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
