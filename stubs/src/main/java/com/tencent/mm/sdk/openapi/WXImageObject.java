// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXImageObject (the WeChat app can't run here).
package com.tencent.mm.sdk.openapi;

/**
 * An image message, by URL or by local path.
 */
public class WXImageObject implements WXMediaMessage.IMediaObject {
    public String imageUrl;
    public String imagePath;

    public void setImagePath(String path) {
        imagePath = path;
    }
}
