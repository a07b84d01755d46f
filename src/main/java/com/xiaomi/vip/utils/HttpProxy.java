/*
 * Runs plain and secure GET/POST requests that return strings, and a plain GET that returns a
 * stream, through the SimpleRequest and SecureRequest library calls. Each public method builds an
 * HttpInvoker subclass that holds the request arguments and passes it to queryOrThrow.
 * queryOrThrow numbers and logs the request, times it, counts traffic and reports either the time
 * cost or the exception to StatisticsReporter. The OrThrow variants rethrow. The others catch
 * every Exception, log it and return a shared content object built from null, so their result is
 * never null. The sId counter is shared by all threads in the process.
 */
package com.xiaomi.vip.utils;

import android.os.SystemClock;

import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.CipherException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.accountsdk.request.SecureRequest;
import com.xiaomi.accountsdk.request.SimpleRequest;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class HttpProxy {
    /**
     * Single shared instances returned on failure by the non-throwing methods, the same object on
     * every call.
     */
    private static final SimpleRequest.StringContent NULL_STRING_CONTENT = new SimpleRequest.StringContent(null);
    private static final SimpleRequest.StreamContent NULL_STREAM_CONTENT = new SimpleRequest.StreamContent(null);
    /**
     * incrementAndGet makes the first id 1 and keeps ids unique across threads, so log lines for
     * one request can be matched.
     */
    private static AtomicInteger sId = new AtomicInteger(0);

    /**
     * Never throws; a failure becomes NULL_STRING_CONTENT after a warning log.
     */
    public static SimpleRequest.StringContent getAsString(String url, Map<String, String> params,
                                                          final Map<String, String> cookies, boolean readBody, int timeoutMillis) {
        try {
            return getAsStringOrThrow(url, params, cookies, readBody, timeoutMillis);
        } catch (Exception e) {
            MvLog.warn(HttpProxy.class, "getAsString %s %s", url, e);
        }
        return NULL_STRING_CONTENT;
    }

    /**
     * Headers are passed as null, so the GET carries only params and cookies. The cast holds
     * because GetStringRspInvoker returns StringContent.
     */
    public static SimpleRequest.StringContent getAsStringOrThrow(String url, Map<String, String> params,
                                                                 Map<String, String> cookies, boolean readBody, int timeoutMillis) throws Exception {
        HttpInvoker invoker = new GetStringRspInvoker(url, params, null, cookies, readBody, timeoutMillis);
        return (SimpleRequest.StringContent) queryOrThrow(url, params, null, invoker);
    }

    /**
     * POST counterpart of getAsString; failures are logged at debug level, not as warnings.
     */
    public static SimpleRequest.StringContent postAsString(String url, Map<String, String> params,
                                                        final Map<String, String> cookies, boolean readBody, int timeoutMillis) {
        try {
            return postAsStringOrThrow(url, params, cookies, readBody, timeoutMillis);
        } catch (Exception e) {
            MvLog.debug(HttpProxy.class, "post %s exception %s", url, e);
        }
        return NULL_STRING_CONTENT;
    }

    public static SimpleRequest.StringContent postAsStringOrThrow(String url, Map<String, String> params,
                                                               Map<String, String> cookies, boolean readBody, int timeoutMillis) throws Exception {
        HttpInvoker invoker = new PostStringRspInvoker(url, params, null, cookies, readBody, timeoutMillis);
        return (SimpleRequest.StringContent) queryOrThrow(url, params, null, invoker);
    }

    /**
     * Overload that sends no cookies.
     */
    public static SimpleRequest.StreamContent getAsStream(String url, Map<String, String> params) {
        return getAsStream(url, params, null);
    }

    public static SimpleRequest.StreamContent getAsStream(String url, Map<String, String> params, final Map<String, String> cookies) {
        try {
            return getAsStreamOrThrow(url, params, cookies);
        } catch (Exception e) {
            MvLog.warn(HttpProxy.class, "getAsStream %s %s", url, e);
        }
        return NULL_STREAM_CONTENT;
    }

    /**
     * No timeout or readBody here: StreamRspInvoker passes only url, params and cookies to the
     * library.
     */
    public static SimpleRequest.StreamContent getAsStreamOrThrow(String url, Map<String, String> params, Map<String, String> cookies) throws Exception {
        HttpInvoker invoker = new StreamRspInvoker(url, params, cookies);
        return (SimpleRequest.StreamContent) queryOrThrow(url, params, null, invoker);
    }

    /**
     * The security string is passed on to SecureRequest; a failure is logged at debug level and
     * mapped to NULL_STRING_CONTENT.
     */
    public static SimpleRequest.StringContent getAsStringSecurely(String url, Map<String, String> params,
                                                               Map<String, String> cookies, boolean readBody, String security, int timeoutMillis) {
        try {
            return getAsStringSecurelyOrThrow(url, params, cookies, readBody, security, timeoutMillis);
        } catch (Exception e) {
            MvLog.debug(HttpProxy.class, "getAsStringSecurely %s %s", url, e);
        }
        return NULL_STRING_CONTENT;
    }

    public static SimpleRequest.StringContent getAsStringSecurelyOrThrow(String url, Map<String, String> params,
                                                                   Map<String, String> cookies, boolean readBody, String security, int timeoutMillis) throws Exception {
        HttpInvoker invoker = new SecureGetStringRspInvoker(url, params, null, cookies, readBody, security, timeoutMillis);
        return (SimpleRequest.StringContent) queryOrThrow(url, params, null, invoker);
    }

    /**
     * Secure POST counterpart of getAsStringSecurely, with the same failure handling.
     */
    public static SimpleRequest.StringContent postAsStringSecurely(String url, Map<String, String> params,
                                                                Map<String, String> cookies, boolean readBody, String security, int timeoutMillis) {
        try {
            return postAsStringSecurelyOrThrow(url, params, cookies, readBody, security, timeoutMillis);
        } catch (Exception e) {
            MvLog.debug(HttpProxy.class, "postAsStringSecurely %s %s", url, e);
        }
        return NULL_STRING_CONTENT;
    }

    public static SimpleRequest.StringContent postAsStringSecurelyOrThrow(String url, Map<String, String> params,
                                                                          Map<String, String> cookies, boolean readBody, String security, int timeoutMillis) throws Exception {
        HttpInvoker invoker = new SecurePostStringRspInvoker(url, params, null, cookies, readBody, security, timeoutMillis);
        return (SimpleRequest.StringContent) queryOrThrow(url, params, null, invoker);
    }


    /**
     * On success, traffic is counted and the uptime difference is reported as the cost before the
     * content is returned. On failure, the exception is reported and then rethrown unchanged, and
     * no traffic or cost is recorded. headers is only logged here; the invoker carries its own
     * arguments.
     */
    public static SimpleRequest.HeaderContent queryOrThrow(String url, Map<String, String> params,
                                                        Map<String, String> headers, HttpInvoker invoker) throws Exception {
        try {
            long start = time();
            int id = getAndIncreaseId();
            MvLog.info(HttpProxy.class, "#%d Http request %s, params %s, headers %s", id, url,
                    LogHelpers.MapFormatter.obtain(params),
                    LogHelpers.MapFormatter.obtain(headers)
            );
            long timing = MvLog.beginTiming();
            SimpleRequest.HeaderContent content = invoker.invoke();
            MvLog.endTiming(timing, "#%d Http %s", id, url);
            TrafficCounter.add(content, url);
            StatisticsReporter.sendHttpTimeCostReport(url, time() - start, content);
            return content;
        } catch (Exception e) {
            StatisticsReporter.sendHttpExceptionReport(url, e);
            throw e;
        }
    }

    /**
     * uptimeMillis is monotonic, so wall-clock changes do not distort the reported cost.
     */
    private static long time() {
        return SystemClock.uptimeMillis();
    }

    private static int getAndIncreaseId() {
        return sId.incrementAndGet();
    }

    /**
     * Secure POST: mHeaders from the base class is not forwarded, and the slot after mSecurity is
     * passed as null.
     */
    private static class SecurePostStringRspInvoker extends StringResponseInvoker {
        private final String mSecurity;

        SecurePostStringRspInvoker(String url, Map<String, String> params, Map<String, String> headers,
                                   Map<String, String> cookies, boolean readBody, String security, int timeoutMillis) {
            super(url, params, headers, cookies, readBody, timeoutMillis);
            mSecurity = security;
        }

        @Override
        SimpleRequest.StringContent invoke() throws AccessDeniedException, AuthenticationFailureException, InvalidResponseException, CipherException, IOException {
            return SecureRequest.postAsString(mUrl, mParams, mCookies, mReadBody,
                    mSecurity, null, mTimeoutMillis);
        }
    }

    /**
     * Secure GET, with the same argument layout as the secure POST invoker.
     */
    private static class SecureGetStringRspInvoker extends StringResponseInvoker {
        private final String mSecurity;

        SecureGetStringRspInvoker(String url, Map<String, String> params, Map<String, String> headers,
                                  Map<String, String> cookies, boolean readBody, String security, int timeoutMillis) {
            super(url, params, headers, cookies, readBody, timeoutMillis);
            mSecurity = security;
        }

        @Override
        SimpleRequest.StringContent invoke() throws AccessDeniedException, AuthenticationFailureException, InvalidResponseException, CipherException, IOException {
            return SecureRequest.getAsString(mUrl, mParams, mCookies, mReadBody, mSecurity, null, mTimeoutMillis);
        }
    }

    /**
     * SimpleRequest.postAsString takes cookies before headers, while getAsString takes headers
     * before cookies. Keep that order when editing these calls.
     */
    private static class PostStringRspInvoker extends StringResponseInvoker {
        PostStringRspInvoker(String url, Map<String, String> params, Map<String, String> headers,
                                   Map<String, String> cookies, boolean readBody, int timeoutMillis) {
            super(url, params, headers, cookies, readBody, timeoutMillis);
        }

        @Override
        SimpleRequest.StringContent invoke() throws AccessDeniedException, AuthenticationFailureException, IOException {
            return SimpleRequest.postAsString(mUrl, mParams, mCookies, mHeaders, null, mReadBody, mTimeoutMillis);
        }
    }

    private static class GetStringRspInvoker extends StringResponseInvoker {
        GetStringRspInvoker(String url, Map<String, String> params, Map<String, String> headers,
                            Map<String, String> cookies, boolean readBody, int timeoutMillis) {
            super(url, params, headers, cookies, readBody, timeoutMillis);
        }

        @Override
        SimpleRequest.StringContent invoke() throws AccessDeniedException, AuthenticationFailureException, IOException {
            return SimpleRequest.getAsString(mUrl, mParams, mHeaders, mCookies, mReadBody, mTimeoutMillis);
        }
    }

    /**
     * Extends HttpInvoker directly because the stream call takes no headers, readBody or timeout.
     */
    private static class StreamRspInvoker extends HttpInvoker {
        StreamRspInvoker(String url, Map<String, String> params, Map<String, String> cookies) {
            super(url, params, cookies);
        }

        @Override
        SimpleRequest.StreamContent invoke() throws AccessDeniedException, AuthenticationFailureException, InvalidResponseException, CipherException, IOException {
            return SimpleRequest.getAsStream(mUrl, mParams, mCookies);
        }
    }

    /**
     * Derives base query invoker with String response type
     */
    private abstract static class StringResponseInvoker extends HttpInvoker {
        /**
         * Extra arguments that the string-returning calls need; readBody and the timeout are
         * passed to the library unchanged.
         */
        protected final Map<String, String> mHeaders;
        protected final boolean mReadBody;
        protected final int mTimeoutMillis;

        StringResponseInvoker(String url, Map<String, String> params, Map<String, String> headers,
                   Map<String, String> cookies, boolean readBody, int timeoutMillis) {
            super(url, params, cookies);
            mHeaders = headers;
            mReadBody = readBody;
            mTimeoutMillis = timeoutMillis;
        }
    }

    /**
     * The base class method for query invoker
     */
    private abstract static class HttpInvoker {
        /**
         * Request arguments shared by every invoker and read by invoke.
         */
        protected final String mUrl;
        protected final Map<String, String> mParams;
        protected final Map<String, String> mCookies;

        /**
         * When params is non-null, checks that its "uiref" entry is non-empty and contains '-'. If
         * not, an error is logged but construction carries on. Null params skip the check.
         */
        HttpInvoker(String url, Map<String, String> params, Map<String, String> cookies) {
            mUrl = url;
            mParams = params;
            if (params != null) {
                String ref = params.get("uiref");
                if (StringUtils.isEmpty(ref) || !ref.contains("-")) {
                    MvLog.error(this, "Bug : Ref without source prefix %s", ref);
                }
            }
            mCookies = cookies;
        }

        /**
         * Each subclass narrows the return type to its concrete content, which the public methods
         * cast back to.
         */
        abstract SimpleRequest.HeaderContent invoke() throws AccessDeniedException, AuthenticationFailureException, InvalidResponseException, CipherException, IOException;
    }

}
