// Stand-in for the Weibo SDK's com.sina.weibo.sdk.exception.WeiboException (the Weibo app can't run here).
package com.sina.weibo.sdk.exception;

/**
 * A failed sign-in or request.
 */
public class WeiboException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public WeiboException(String message) {
        super(message);
    }
}
