// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.IWXAPI (the WeChat app can't run here).
package com.tencent.mm.sdk.openapi;

/**
 * An app's line to the WeChat app.
 */
public interface IWXAPI {
    boolean registerApp(String appId);

    void unregisterApp();

    boolean isWXAppInstalled();

    boolean isWXAppSupportAPI();

    boolean sendReq(BaseReq req);
}
