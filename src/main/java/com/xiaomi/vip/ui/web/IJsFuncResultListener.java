/*
 * Receives the outcome of a JavaScript function: a success flag and the result value.
 */
package com.xiaomi.vip.ui.web;

public interface IJsFuncResultListener {

    void onJsResult(boolean success, Object result);
}
