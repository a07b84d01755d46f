/*
 * Intercepts web URLs: canHandle selects them, getResponse wraps a stream, and process produces
 * the content.
 */
package com.xiaomi.vip.ui.web;

import android.webkit.WebResourceResponse;

import java.io.InputStream;

public interface IUrlHandler {

    boolean canHandle(String url);

    WebResourceResponse getResponse(String url);

    InputStream process(String url);
}
