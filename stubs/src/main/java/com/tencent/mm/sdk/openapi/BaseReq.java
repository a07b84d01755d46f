// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.BaseReq (the WeChat app can't run here).
package com.tencent.mm.sdk.openapi;

/**
 * A request sent to the WeChat app, named by its transaction.
 */
public abstract class BaseReq {
    public String transaction;
}
