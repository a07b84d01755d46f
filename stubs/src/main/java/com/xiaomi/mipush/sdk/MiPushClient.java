// Stand-in for the push SDK class com.xiaomi.mipush.sdk.MiPushClient: no push service is reached;
// registration is recorded and answered at once through the app's own PushMessageReceiver.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;

public class MiPushClient {
    static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    static final String COMMAND_REGISTER = "register";

    private static String sAppId;
    private static String sAlias;

    public static synchronized void registerPush(Context context, String appId, String appKey) {
        sAppId = appId;
        Intent intent = new Intent(ACTION_RECEIVE_MESSAGE).setPackage(context.getPackageName());
        intent.putExtra(PushMessageReceiver.KEY_COMMAND, new MiPushCommandMessage(COMMAND_REGISTER, 0, null, null));
        context.sendBroadcast(intent);
    }

    public static synchronized void setAlias(Context context, String alias, String category) {
        sAlias = sAppId != null ? alias : null;
    }

    public static synchronized void unregisterPush(Context context) {
        sAppId = null;
        sAlias = null;
    }
}
