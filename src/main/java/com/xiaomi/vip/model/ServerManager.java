/*
 * Picks the backend base address once, when the class loads, and hands out hosts and account
 * tokens built from it. getServer is called for each request; it returns the HTTPS or plain base,
 * or a cached address for the current operator when a fallback is asked for. getAuthToken chooses
 * the service id from the URL's host and only accepts accounts whose name is all digits.
 */
package com.xiaomi.vip.model;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.net.Uri;
import android.text.TextUtils;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.data.CacheManager;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.VipAddr;
import com.xiaomi.vip.utils.AccountHelper;
import com.xiaomi.vip.utils.OperatorUtils;
import com.xiaomi.vip.utils.VipUtils;

import java.io.File;

public class ServerManager {
    public static final String SERVER_ALPHA = "alpha.backend.example";
    public static final String SERVER_DEV = "main.backend.example";
    public static final String SERVER_STAGING = "https://test-server.example:8080";
    final static String HTTPS = "https://";
    final static String HTTP = "http://";

    /**
     * Derived from SERVER in the static block, so it changes only if SERVER does before that block
     * ends.
     */
    public final static String SSL_SERVER;
    public static String SERVER;
    static final String VIP_SID_A = "miui_vip_a";
    static final String VIP_SID = "miui_vip";

    static {
        // When this file exists, the staging constant is used; otherwise the host is the alpha or
        // dev constant, chosen by VipUtils.isAlphaVersion, with an https prefix.
        final File stagingMode = new File("/data/system/xiaomi_account_preview");
        if (stagingMode.exists()) {
            SERVER = SERVER_STAGING; // use https by default
        } else {
            SERVER = HTTPS + (VipUtils.isAlphaVersion() ? SERVER_ALPHA : SERVER_DEV);
        }
        // A vip.server system property overrides every earlier choice and is used exactly as
        // given, so it may be a plain http address.
        String local = System.getProperty("vip.server");
        if (local != null) SERVER = local;

        SSL_SERVER = SERVER.startsWith(HTTPS) ? SERVER : SERVER.replace(HTTP, HTTPS);
    }

    private ServerManager() {
    }

    public static String getServer(boolean useHttps, boolean fallback) {
        String server = useHttps ? SSL_SERVER : SERVER;
        if (fallback) {
            // Without a cached VipAddr, a fallback request just gets the normal base again.
            VipAddr vipAddr = (VipAddr) CacheManager.getCacheData(RequestType.IP);
            if (vipAddr != null) {
                server = vipAddr.getAddr(OperatorUtils.getOperator(MiVipAppDelegate.getApp()));
                // An empty per-operator address becomes "", so the caller's URL is then just the
                // request path.
                if (TextUtils.isEmpty(server)) {
                    server = "";
                }
            }
        }
        return server;
    }

    public static String getAuthToken(AccountManager am, Account account,
                                      String url) throws Exception {
        // A non-numeric account name makes this method throw IllegalArgumentException before any
        // token is requested.
        String userId = account.name;
        if (TextUtils.isDigitsOnly(userId)) {
            return AccountHelper.getAuthToken(am, account, getSidByUrl(url));
        } else {
            throw new IllegalArgumentException("userId is not only digits");
        }
    }

    /**
     * True for URLs on the backend's host and port, the only place that gets the account's token.
     */
    public static boolean isServerUrl(String url) {
        return url != null && TextUtils.equals(Uri.parse(url).getAuthority(), Uri.parse(SERVER).getAuthority());
    }

    private static String getSidByUrl(String url) {
        // Only URLs containing the alpha host get VIP_SID_A; a null or any other URL gets VIP_SID.
        if (url == null || !url.contains(SERVER_ALPHA)) {
            return VIP_SID;
        }
        return VIP_SID_A;
    }
}
