// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXTextObject (the WeChat app can't run here).
package com.tencent.mm.sdk.openapi;

/**
 * A text message.
 */
public class WXTextObject implements WXMediaMessage.IMediaObject {
    public String text;
}
