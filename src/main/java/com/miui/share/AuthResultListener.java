package com.miui.share;

import android.content.Intent;

/**
 * Receives the activity result of an auth flow, registered in AuthResultManager under its request
 * code.
 */
public interface AuthResultListener {
    void onResult(int requestCode, int resultCode, Intent data);
}
