/*
 * Sends one HTTP GET or POST through HttpProxy, either plain or via its secure variants with a
 * service token. A caller builds it with a method and params, optionally calls useSecureRequest,
 * then calls queryAsString. When auth is needed, each attempt fetches a token via ServerManager,
 * parses it into an ExtendedAuthToken, sends cUserId and serviceToken as cookies, and gives the
 * token's security value to the secure calls. On AuthenticationFailureException the token is
 * invalidated and the request retried, up to MAX_RETRY attempts. A response flagged by the
 * vip-gzip-out header is decompressed before it is returned.
 */
package com.xiaomi.vip.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.accountsdk.account.data.ExtendedAuthToken;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.SimpleRequest;
import com.xiaomi.accountsdk.utils.EasyMap;
import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.R;
import com.xiaomi.vip.model.ServerManager;

public class AuthHttpRequest {

    /**
     * Readable values for the constructors' need flag.
     */
    public static final boolean ANONYMOUS_REQ = false;
    public static final boolean AUTH_REQ = true;

    public static final String METHOD_POST = "POST";
    public static final String METHOD_GET = "GET";
    public static final String ENABLE = "1";
    public final String method;
    private boolean mNeedAuth;
    private boolean mUseSecureRequest;

    public final EasyMap<String, String> params;

    /**
     * Default timeout of 10 s, in milliseconds, used by the one-argument queryAsString.
     */
    private static final int TIMEOUT = 10 * 1000;

    private static final String HEADER_GZIP = "vip-gzip-out";

    private static final int MAX_RETRY = 5;

    private static final String ERR_AUTH_TOKEN = "fail to get auth token";

    /**
     * The app context is captured once, when the class loads, so MiVipAppDelegate.getApp must
     * already return it by then.
     */
    private static final Context ctx = MiVipAppDelegate.getApp();

    /**
     * @param need indicate if it needs to get auth token
     */
    public AuthHttpRequest(String method, boolean need, String... keyValues) {
        this.method = method;
        mNeedAuth = need;
        // Needing auth also turns on the secure variant; useSecureRequest can change that
        // afterwards.
        mUseSecureRequest = need;
        params = new EasyMap<>();
        // Keys and values alternate, and the extra i++ below steps the index by two. ("a","1","b")
        // puts a=1 and drops the unpaired "b".
        for (int i = 0; keyValues != null && i < keyValues.length; i++) {
            if (i + 1 < keyValues.length) {
                params.easyPut(keyValues[i], keyValues[i + 1]);
            }
            i++;
        }
    }

    /**
     * @param need indicate if it needs to get auth token
     */
    public AuthHttpRequest(String method, boolean need, EasyMap<String, String> params) {
        this.method = method;
        mNeedAuth = need;
        mUseSecureRequest = need;
        // A null map becomes an empty one. A given map is kept by reference, so later changes to
        // it affect this request.
        this.params = params == null ? new EasyMap<String, String>() : params;
    }

    /**
     * Returns this so it can be chained after the constructor.
     */
    public AuthHttpRequest useSecureRequest(boolean need) {
        mUseSecureRequest = need;
        return this;
    }

    public String queryAsString(String url) throws Exception {
        return queryAsString(url, TIMEOUT);
    }

    public String queryAsString(String url, int timeout) throws Exception {
        String authToken;
        String result = null;
        int retry = 1;
        Account account = AccountHelper.getAccount();
        AccountManager am = AccountManager.get(ctx);
        // retry counts attempts from 1, so at most MAX_RETRY (5) requests are sent.
        while (retry <= MAX_RETRY) {
            ExtendedAuthToken token = null;
            EasyMap<String, String> cookies = null;
            authToken = null;
            // The token and cookies are fetched on every attempt, so a retry after invalidation
            // uses a new token. Either flag triggers this, since secure calls need token.security.
            if (mUseSecureRequest || mNeedAuth) {
                MvLog.debug(this, "AuthHttpRequest.queryAsString, url = %s, before getAuthToken", url);
                authToken = ServerManager.getAuthToken(am, account, url);
                MvLog.debug(this, "AuthHttpRequest.queryAsString, url = %s, after getAuthToken", url);
                // A null or unparsable token throws IllegalStateException here, outside the try,
                // so that failure is not retried.
                token = getExtendedAuthToken(authToken);
                cookies = getCookies(am, account, token);
            }
            try {
                SimpleRequest.StringContent stringContent = doRequest(url, cookies, token, timeout);
                // Null content leaves result null, and the loop still ends.
                if (stringContent != null) {
                    result = handleResponseData(stringContent, url);
                }
                break;
            } catch (AuthenticationFailureException e) {
                MvLog.debug(this, "AuthHttpRequest.queryAsString, " +
                        "AuthenticationFailureException, %s", e);
                // Gives up on the last attempt, or when there is no token to invalidate, as in a
                // request without auth.
                if (retry == MAX_RETRY || TextUtils.isEmpty(authToken)) {
                    throw new Exception(ERR_AUTH_TOKEN);
                }

                // Removes the rejected token from AccountManager's cache before the next attempt.
                am.invalidateAuthToken(account.type, authToken);
                retry++;
            }
        }
        return result;
    }

    /**
     * Description: decompress data if {@link #HEADER_GZIP} exists in response headers
     */
    private String handleResponseData(SimpleRequest.StringContent stringContent, String url) {
        String responseBody = stringContent.getBody();
        String gzipOut = stringContent.getHeader(HEADER_GZIP);
        // Decompresses only when the header equals "1" and the body is non-empty.
        if (StringUtils.equals(gzipOut, ENABLE) && ContainerUtil.hasData(responseBody)) {

            int length = responseBody.length();
            // data received is compressed, so we need to decompress data at first
            responseBody = CompressUtils.decompressData(responseBody);

            // The log shows -1 when decompression gave null, and that null is then returned.
            MvLog.debug(this, "AuthHttpRequest, %s, compressed length = %d, decompressed length = %d",
                    url, length, responseBody != null ? responseBody.length() : -1);
        }

        return responseBody;
    }

    public static String getErrorMessage(Exception e) {
        // Falls back to toString when the message is null. Double quotes then become single
        // quotes: bad "x" turns into bad 'x'.
        String err = e.getMessage();
        if (err == null) {
            err = e.toString();
        }
        // Replace double quotes with single quotes
        err = err.replace("\"", "'");

        return err;
    }

    public static String getNetworkErrMsg() {
        Context ctx = MiVipAppDelegate.getApp();
        // Uses fail_reach_server when a network is connected and no_network otherwise.
        return NetworkUtils.isNetworkConnected(ctx) ?
                ctx.getString(R.string.fail_reach_server) : ctx.getString(R.string.no_network);
    }

    private EasyMap<String, String> getCookies(AccountManager am,
                                               Account account,
                                               ExtendedAuthToken token) {
        // cUserId comes from the account's encrypted_user_id user data; serviceToken is the parsed
        // token's authToken part.
        String cUserId = am.getUserData(account, "encrypted_user_id");
        return new EasyMap().
                easyPut("cUserId", cUserId).
                easyPut("serviceToken", token.authToken);
    }

    private ExtendedAuthToken getExtendedAuthToken(String auth) throws Exception {
        ExtendedAuthToken token = ExtendedAuthToken.parse(auth);
        if (token == null
                || token.authToken == null || token.security == null) {
            throw new IllegalStateException(ERR_AUTH_TOKEN
                    + (auth == null ? "/null authToken" : "parse authToken failed"));
        }
        return token;
    }

    private SimpleRequest.StringContent doRequest(String url,
                                                  EasyMap<String, String> cookies,
                                                  ExtendedAuthToken token,
                                                  int timeout)
            throws Exception {

        // The secure variants also take token.security, so they need the token fetched in
        // queryAsString.
        if (mUseSecureRequest) {
            // GET is matched ignoring case; any other method is sent as POST.
            if ("GET".equalsIgnoreCase(method)) {
                return HttpProxy.getAsStringSecurelyOrThrow(url, params, cookies, true,
                        token.security, timeout);
            } else {
                return HttpProxy.postAsStringSecurelyOrThrow(url, params, cookies, true,
                        token.security, timeout);
            }
        } else {
            if ("GET".equalsIgnoreCase(method)) {
                return HttpProxy.getAsStringOrThrow(url, params, cookies, true, timeout);
            } else {
                return HttpProxy.postAsStringOrThrow(url, params, cookies, true, timeout);
            }
        }
    }
}
