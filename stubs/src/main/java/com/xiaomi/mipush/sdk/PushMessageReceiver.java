// Stand-in for the push SDK class com.xiaomi.mipush.sdk.PushMessageReceiver: hands a delivered
// message or command result in the broadcast to the overridable callbacks.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The SDK class also has callbacks such as onReceiveRegisterResult and
 * onNotificationMessageClicked, but this stub calls only these two.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {
    static final String KEY_MESSAGE = "key_message";
    static final String KEY_COMMAND = "key_command";

    @Override
    public void onReceive(Context context, Intent intent) {
        Object message = intent.getSerializableExtra(KEY_MESSAGE);
        if (message instanceof MiPushMessage) {
            onReceivePassThroughMessage(context, (MiPushMessage) message);
        }
        Object command = intent.getSerializableExtra(KEY_COMMAND);
        if (command instanceof MiPushCommandMessage) {
            onCommandResult(context, (MiPushCommandMessage) command);
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }
}
