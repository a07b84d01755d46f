/*
 * Serves other processes over a Messenger: clients bind, register their reply Messenger with a
 * connect message, and then ask for VIP icons, which are answered by broadcasting to every
 * registered client. A level-icon request first checks whether cached user info is stale. If it
 * is, the request is parked in mLevelIconReq, a USER_INFO request goes out through CommandCenter,
 * and the processor's onResult callback later finishes the parked request. mReqSent allows only
 * one outstanding request per RequestType until its result arrives. onCreate registers the service
 * with CommandCenter and starts the processor, and onDestroy undoes both.
 */
package com.xiaomi.vip.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.model.CommandCenter;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.model.VipProcessor;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.UserInfo;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.VipUtils;

import java.io.File;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArraySet;

import miui.vip.VipMessageUtils;

/**
 * 实现Remote调用的Service类
 */
public class VipMessengerService extends Service {
    static final String TAG = "VipMessengerService";

    static final String KEY_VALUE = "value";
    static final String ANDROID_RESOURCE = "android.resource://";

    /**
     * Retry count given to each data request built by sendDataRequest.
     */
    static final int RETRY_TIMES = 3;
    /**
     * Request types sent and not yet answered; when add returns false the type is already in
     * flight, so no duplicate request is sent.
     */
    HashSet<RequestType> mReqSent = new HashSet<>();
    /**
     * Reply Messengers of connected clients; the copy-on-write set lets sendMsgToClients iterate
     * while the handler adds or removes clients, and a repeated connect leaves a single entry.
     */
    CopyOnWriteArraySet<Messenger> mClients = new CopyOnWriteArraySet<>();
    /**
     * Receives results of requests issued through CommandCenter; it is started in onCreate and
     * stopped in onDestroy or clear.
     */
    private VipProcessor mProcessor = new VipProcessor() {
        @Override
        public void onResult(RequestType requestType, String vipToken, VipResponse response, Object... params) {
            // Any USER_INFO result, whatever its response, releases the parked level-icon request
            // so it is answered from the current model; results of other types leave it parked.
            if (requestType == RequestType.USER_INFO && mLevelIconReq != null) {
                handleVipIconRequest(mLevelIconReq.value, mLevelIconReq.reqId);
                mLevelIconReq = null;
            }

            // Removing the type lets a later stale check send a new request for it.
            mReqSent.remove(requestType);
        }
    };
    /**
     * The level-icon request waiting for user info; a newer one overwrites it.
     */
    PendingReq mLevelIconReq;
    /**
     * Created in a field initializer, so it runs on the Looper of the thread that constructs the
     * service; msg.arg1 carries the client's request id and the payload is read through
     * VipMessageUtils.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            int reqId = msg.arg1;
            Object data = VipMessageUtils.getValueFrom(msg);
            switch (msg.what) {

            case 32:
                MvLog.debug(this, "VipMessengerService, TYPE_VIP_ICON");
                if (data instanceof String) {
                    String value = (String) data;
                    final String ICON_HEAD="request_vip_icon://";
                    if (value.startsWith(ICON_HEAD)) {
                        onVipIconRequest(value.substring(ICON_HEAD.length()), reqId);
                    }
                }
                break;

            case 8:
                MvLog.debug(this, "VipMessengerService, TYPE_CONNECTED"
                        + ", msg.replyTo = %s", msg.replyTo);
                // replyTo is the Messenger that receives broadcasts; a bound client that never
                // sends this message gets no replies.
                mClients.add(msg.replyTo);
                break;

            case 9:
                MvLog.debug(this, "VipMessengerService, TYPE_DISCONNECTED"
                        + ", msg.replyTo = %s", msg.replyTo);
                mClients.remove(msg.replyTo);
                break;

            default:
                super.handleMessage(msg);
                break;
            }
        }


    }

    /**
     * Overloads that pass no error text and no request id.
     */
    public void sendMsgToClients(int type, int code, Object value) {
        sendMsgToClients(type, code, value, null, null);
    }

    public void sendMsgToClients(int type, int code, Object value, String errMsg) {
        sendMsgToClients(type, code, value, errMsg, null);
    }

    /**
     * A new Message is obtained for each client. A client whose send throws is logged and skipped
     * so the rest still receive the message, and it stays registered until it sends a disconnect
     * message.
     */
    public void sendMsgToClients(int type, int code, Object obj, String errMsg, String reqId) {
        MvLog.debug(TAG, "sendMsgToClient, type = %d, code = %d, reqId = %s, value = %s, errMsg = %s",
            type, code, reqId, obj, errMsg);

        for (Messenger client : mClients) {
            try {
                // what is the message type and arg1 the result code; arg2 is always 0.
                Message msg = Message.obtain(null, type, code, 0);
                // makeErrData may wrap the value with the code and error text; when it returns
                // null the raw value is sent.
                Object val = VipMessageUtils.makeErrData(code, obj, errMsg);
                VipMessageUtils.setData(msg, val != null ? val : obj);
                VipMessageUtils.setRequestId(msg, reqId);
                client.send(msg);
            } catch (Exception e) {
                MvLog.warn(TAG, "VipMessengerService sending failed, type = %s, value = (%s) %s, %s",
                    type, (obj != null ? obj.getClass().getSimpleName() : null), obj, e);
            }
        }
    }

    /**
     * Only level_icon depends on user info; any other type, or level_icon with fresh cached data,
     * is answered at once.
     */
    private void onVipIconRequest(String iconType, int reqId) {
        if (TextUtils.equals(iconType, "level_icon")) {
            RequestType requestType = RequestType.USER_INFO;
            // the level icon is answered once fresh user info has arrived
            if (VipUtils.isNeedUpdate(requestType)) {
                // onResult replays these values through handleVipIconRequest once USER_INFO
                // arrives.
                mLevelIconReq = new PendingReq(32, reqId, iconType);
                sendDataRequest(requestType);
                return;
            }
        }

        handleVipIconRequest(iconType, reqId);
    }

    /**
     * Maps the type to a drawable name: level_icon becomes icon_level_ plus the user's level, so
     * level 3 gives icon_level_3, and any other type is used as the drawable name itself. With no
     * cached user the name is null and the error reply is sent.
     */
    private void handleVipIconRequest(String iconType, int reqId) {
        String icon = null;
        if (TextUtils.equals(iconType, "level_icon")) {
            UserInfo user = VipModel.getUserInfo();
            icon = (user != null ? "icon_level_" + user.level : null);
        } else {
            icon = iconType;
        }

        MvLog.debug(TAG, "handleVipIconRequest, iconType = %s, iconName = %s", iconType, icon);

        if (!TextUtils.isEmpty(icon)) {
            Context context = MiVipAppDelegate.getApp();
            String pkg = context.getPackageName();
            // getIdentifier returns 0 when this package has no drawable of that name, which leads
            // to the error reply.
            int id = context.getResources().getIdentifier(icon, "drawable", pkg);
            if (id != 0) {
                String uri = ANDROID_RESOURCE + pkg + File.separator + id;
                MvLog.debug(TAG, "handleVipIconRequest, iconType = %s, uri = %s", iconType, uri);
                String[] value = new String[]{ iconType, uri };
                sendMsgToClients(32, 0, value);
                return;
            }
        }

        // The failure reply carries code 1006 and only the requested type as its value.
        sendMsgToClients(32, 1006, iconType);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Makes this service reachable through CommandCenter; onDestroy clears it after stopping
        // the processor.
        CommandCenter.setMessengerService(this);
        mProcessor.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mProcessor.stop();
        CommandCenter.setMessengerService(null);
    }

    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * When binding to the service, we return an interface to our messenger
     * for sending messages to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    /**
     * Resets all request bookkeeping and drops every client; the processor is stopped and is not
     * restarted here.
     */
    public void clear() {
        mProcessor.stop();
        mClients.clear();
        mReqSent.clear();
        mLevelIconReq = null;
    }

    /**
     * At most one request per type is sent until onResult removes it from mReqSent.
     */
    private void sendDataRequest(RequestType type) {
        if (mReqSent.add(type)) {
            CommandCenter.sendSimpleRequest(VipRequest.buildRequest(type).setRetryTimes(RETRY_TIMES));
        }
    }

    /**
     * Snapshot of an icon request: the message type, the client's request id and the icon type
     * string.
     */
    static class PendingReq {
        int type;
        int reqId;
        String value;

        public PendingReq(int type, int reqId, String value) {
            this.type = type;
            this.reqId = reqId;
            this.value = value;
        }
    }
}
