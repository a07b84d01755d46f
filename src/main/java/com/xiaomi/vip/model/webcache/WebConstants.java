/*
 * Constants for the web cache: the MIME types that checkUrlType returns and WebResourceResponse
 * receives, the encodings paired with them, URL-parsing tokens, and the 8 KB buffer used to drain
 * downloads.
 */
package com.xiaomi.vip.model.webcache;

import java.nio.charset.StandardCharsets;

public class WebConstants {
    public static final String UTF8 = StandardCharsets.UTF_8.name();
    public static final String JSON_TYPE = "application/json";
    public static final String CSS_TYPE = "text/css";
    public static final String JS_TYPE = "text/javascript";
    /**
     * getResource compares the type with this wildcard value to choose the binary encoding.
     */
    public static final String IMAGE_TYPE = "image/*";
    public static final String HTML_TYPE = "text/html";
    public static final String TEXT_TYPE = "text/plain";

    public static final String BINARY = "binary";
    public static final String HTTP_SCHEMA = "http";

    public static final String QUESTION_MARK = "?";
    public static final String SCHEME_SEPARATOR = "://";

    public static final int BUF_SIZE = 8 * 1024;

    private WebConstants() {
    }
}
