/*
 * Handles only console messages; every other callback keeps the WebChromeClient default.
 */
package com.xiaomi.vip.ui.web;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import com.xiaomi.vip.utils.MvLog;

/**
 * The web page's chrome client: passes the page's console output to the log.
 */
public class VipChromeClient extends WebChromeClient {

    static final String TAG = "VipChromeClient";

    @Override
    public boolean onConsoleMessage(ConsoleMessage msg) {
        MvLog.debug(TAG, "%s (%s:%d)", msg.message(), msg.sourceId(), msg.lineNumber());
        // Returning true marks the message as handled, so the WebView does not log it again
        // itself.
        return true;
    }
}
