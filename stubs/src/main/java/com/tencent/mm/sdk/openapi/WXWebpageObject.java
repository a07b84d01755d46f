// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXWebpageObject (the WeChat app can't run here).
package com.tencent.mm.sdk.openapi;

/**
 * A web page message.
 */
public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
