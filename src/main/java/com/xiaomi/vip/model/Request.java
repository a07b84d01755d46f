/*
 * Runs one HTTP request for a RequestType and returns the response body as JSON text, turning any
 * Exception into an error JSON string instead of throwing it. execute calls queryWithBackup, which
 * tries the primary URL first. If that fails while the network is connected, it retries once at
 * the fallback URL. getRequestUrl asks ServerManager for the host and appends the type's path.
 */
package com.xiaomi.vip.model;

import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.CipherException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.common.DebugUtils;
import com.xiaomi.vip.protocol.RequestBuilder;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.ResultParser;
import com.xiaomi.vip.utils.AuthHttpRequest;
import com.xiaomi.vip.utils.MvLog;

import java.io.IOException;

import miui.cloud.util.NetworkUtils;

public class Request extends AuthHttpRequest {

    public final RequestType type;

    /**
     * The type is kept only to choose the URL host and path and for logging; url, auth and
     * keyValues go to AuthHttpRequest unchanged.
     */
    public Request(final RequestType type, String url, boolean auth, String... keyValues) {
        super(url, auth, keyValues);
        this.type = type;
    }

    /**
     * Each exception class maps to its own error code: IOException 1001 with the network message,
     * CipherException 1002, AccessDeniedException 1003, InvalidResponseException 1004, and any
     * other Exception 90000. The general catch comes last, so the specific codes take precedence.
     */
    public String execute() {
        String json;
        try {
            json = queryWithBackup();
        } catch (final IOException e) {
            MvLog.warn("vip_debug", "IO_ERROR, %s", e);
            json = ResultParser.getErrJson(1001, getNetworkErrMsg());
        } catch (final CipherException e) {
            json = ResultParser.getErrJson(1002, getErrorMessage(e));
        } catch (final AccessDeniedException e) {
            json = ResultParser.getErrJson(1003, getErrorMessage(e));
        } catch (final InvalidResponseException e) {
            json = ResultParser.getErrJson(1004, getErrorMessage(e));
        } catch (final Exception e) {
            MvLog.debug(this, "Request.execute fail, %s", e);
            DebugUtils.printStackTrace("vip_debug", e.getStackTrace());

            json = ResultParser.getErrJson(90000, getErrorMessage(e));
        }

        return json;

    }

    private String queryWithBackup() throws Exception {
        String rt;
        try {
            // false selects the primary host; the same type path is used in both attempts.
            rt = queryAsString(getRequestUrl(false));
        } catch (Exception e) {
            MvLog.info(this, "failed to execute request, %s, %s", type, e);
            // Retrying is pointless without connectivity, so the original exception is rethrown
            // for execute to map. An exception from the fallback attempt itself also propagates.
            boolean networkConnected = NetworkUtils
                    .isNetworkConnected(MiVipAppDelegate.getApp());
            if (networkConnected) {
                MvLog.debug(this, "try fallback");
                rt = queryAsString(getRequestUrl(true));
            } else {
                throw e;
            }
        }

        return rt;
    }

    private String getRequestUrl(boolean useFallback) {
        // Types in RequestBuilder.NORMAL_REQUEST get the HTTPS base (useHttps true); all others
        // get the plain SERVER value.
        return ServerManager.getServer(RequestBuilder.NORMAL_REQUEST.contains(type), useFallback)
                + RequestBuilder.getPath(type);
    }
}
