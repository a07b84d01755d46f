// Stand-in for the account SDK's SecureRequest: only the members this app calls.
// Not secure: `security` is not used for signing or encrypting; each call is sent as
// SimpleRequest sends it, so a local server gets plain params.
package com.xiaomi.accountsdk.request;

import java.io.IOException;
import java.util.Map;

public class SecureRequest {

    public static SimpleRequest.StringContent getAsString(String url, Map<String, String> params,
                                                          Map<String, String> cookies, boolean readBody,
                                                          String security, Object unused, int timeoutMs)
            throws IOException, AccessDeniedException, AuthenticationFailureException {
        return SimpleRequest.getAsString(url, params, null, cookies, readBody, timeoutMs);
    }

    public static SimpleRequest.StringContent postAsString(String url, Map<String, String> params,
                                                           Map<String, String> cookies, boolean readBody,
                                                           String security, Object unused, int timeoutMs)
            throws IOException, AccessDeniedException, AuthenticationFailureException {
        return SimpleRequest.postAsString(url, params, cookies, null, null, readBody, timeoutMs);
    }
}
