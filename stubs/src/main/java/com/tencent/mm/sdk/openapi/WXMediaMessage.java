// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXMediaMessage (the WeChat app can't run here).
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

import com.tencent.mm.sdk.platformtools.Util;

/**
 * A message for WeChat: a media object with title, description and thumbnail bytes.
 */
public class WXMediaMessage {
    public IMediaObject mediaObject;
    public String title;
    public String description;
    public byte[] thumbData;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject object) {
        mediaObject = object;
    }

    public void setThumbImage(Bitmap thumb) {
        thumbData = Util.bmpToByteArray(thumb, false);
    }

    /** The content of a message: text, image or web page. */
    public interface IMediaObject {
    }
}
