// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.SendMessageToWX (the WeChat app can't run here).
package com.tencent.mm.sdk.openapi;

/**
 * Sending a message to a WeChat chat or to the timeline.
 */
public class SendMessageToWX {
    public static class Req extends BaseReq {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;
    }
}
