/*
 * Bridges this process to XiaomiVipSubService through a pair of Messengers: requests go out as
 * JSON strings and replies come back to IncomingHandler, which passes them to listeners on the UI
 * thread. Requests made before the binding exists wait in mOngoingMsg and start connect(); once
 * connected, the client registers itself with type 0 and then replays them. Requests expecting a
 * reply stay recorded until a reply with an equal request arrives, which keeps an equal request
 * from being sent twice meanwhile. Sends and reply parsing share one single-thread executor and so
 * run in submission order.
 */
package com.xiaomi.vip.ui.web;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.xiaomi.vip.protocol.JsonParser;
import com.xiaomi.vip.service.VipMessageType;
import com.xiaomi.vip.service.XiaomiVipSubService;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.RunnableHelper;
import com.xiaomi.vip.utils.VipSubMessageUtils;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import miui.util.AppConstants;
import miui.vip.VipMessageUtils;

public class VipSubProcessMessenger {
    static final String TAG = "SubProcessMessenger";

    /**
     * One worker for JSON sends and reply parsing, so addRecord and removeRecord never run at the
     * same time.
     */
    static final Executor sThread = Executors.newSingleThreadExecutor();
    CopyOnWriteArraySet<IResponseListener> mListeners = new CopyOnWriteArraySet<>();

    /**
     * Its Handler binds to the Looper of the thread constructing this object, which therefore
     * needs one; replies arrive on that thread.
     */
    final Messenger mClient = new Messenger(new IncomingHandler());
    /**
     * Holds both requests waiting for the binding and sent requests awaiting a reply;
     * MsgRecord.equals makes an equal type-and-request pair appear once.
     */
    CopyOnWriteArraySet<MsgRecord> mOngoingMsg = new CopyOnWriteArraySet<>();
    volatile Messenger mService = null;

    AtomicBoolean mIsConnecting = new AtomicBoolean(false); // 避免多次调用connect导致的重复连接
    AtomicBoolean mEnable = new AtomicBoolean(true); // 断开连接后不再发送消息

    public void addListener(IResponseListener listener) {
        mListeners.add(listener);
    }

    public void connect() {
        // 当前未在连接时才进行连接操作
        if (mIsConnecting.compareAndSet(false, true)) {
            MvLog.debug(TAG, "SubMessenger.connect");
            Intent intent = new Intent(getContext(), XiaomiVipSubService.class);
            // mIsConnecting stays true until onServiceConnected or disconnect() clears it, so a
            // bind that never connects makes later connect() calls no-ops.
            getContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } else {
            MvLog.debug(TAG, "SubMessenger is connecting");
        }
    }

    public boolean isConnect() {
        return mService != null;
    }

    ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
            mIsConnecting.set(false);

            // 跟service连上后先注册客户端，再发送缓存的消息
            sendMessage(0, null, mClient);
            MvLog.debug(TAG, "SubMessenger.connected");
            // Replayed with notRecord true so addRecord cannot reject them as duplicates of their
            // own entries; the clear below means they are not tracked afterwards.
            for (MsgRecord msg : mOngoingMsg) {
                sendMessage(msg.msgType, msg.data, null, true);
            }
            mOngoingMsg.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the reference is dropped, so the next public sendMessage queues its request and
            // calls connect() to bind again.
            mService = null;
        }
    };

    public void sendMessage(int type, RequestData req) {
        if (!isConnect()) {
            // connect() runs only for a new record, so repeating an equal pending request neither
            // queues twice nor rebinds.
            if (mOngoingMsg.add(new MsgRecord(type, req))) {
                MvLog.debug(TAG, "VipSubProcessMessenger.sendMessage, pending, to connect");
                connect();
            }
        } else {
            sendMessage(type, req, null);
        }
    }

    /**
     * No JSON and no record; when unbound the call is dropped, not queued.
     */
    public void sendSimpleMessage(int type, int arg1, int arg2) {
        if (isConnect()) {
            doSendMsg(type, arg1, arg2, null, null);
        }
    }

    private void removeRecord(int type, ResponseData res) {
        // Matching relies on the reply carrying a request equal to the one sent; only the first
        // equal entry is removed.
        MsgRecord record = new MsgRecord(type, res.req);
        for (MsgRecord rec : mOngoingMsg) {
            if (rec.equals(record)) {
                mOngoingMsg.remove(rec);
                break;
            }
        }
    }

    // 记录等待回复的请求
    private boolean addRecord(int type, RequestData value) {
        // 如果不需要接收回复，没有必要记录该msg
        if (!VipMessageType.isTypeNoResponse(type)) {
            MsgRecord msgRecord = new MsgRecord(type, value);
            // A false return makes the caller skip the send, so an equal request is suppressed
            // while the first still awaits its reply.
            if (!mOngoingMsg.add(msgRecord)) {
                MvLog.debug(TAG, "addRecord failed, mOngoingMsg = %s, msgRecord = %s",
                        Arrays.toString(mOngoingMsg.toArray()), msgRecord);
                return false;
            }
        }
        return true;
    }

    private void sendMessage(final int type, final RequestData req, final Messenger replyTo) {
        sendMessage(type, req, replyTo, false);
    }

    private void sendMessage(final int type, final RequestData req, final Messenger replyTo,
            final boolean notRecord) {
        // mEnable is cleared only by disconnect() and never set back in this class, so after that
        // every send through this path is dropped.
        if (!mEnable.get()) {
            MvLog.debug(TAG, "SubMessenger.sendMessage, mEnable is false");
        } else {
            sThread.execute(new Runnable() {
                @Override
                public void run() {
                    if (notRecord || addRecord(type, req)) {
                        Object[] args = req != null && req.args != null ? req.args.clone() : null;
                        VipSubMessageUtils.packArgs(req);
                        String strData = JsonParser.toJson(req);
                        if (args != null) req.args = args; // the record keeps the unpacked args
                        MvLog.debug(TAG, "sendMessage, type = %d, req = %s, strData = %s, replyTo = %s",
                                type, req, strData, replyTo);
                        doSendMsg(type, 0, 0, strData, replyTo);
                    }
                }
            });
        }
    }

    private void doSendMsg(int type, int arg1, int arg2, String data, Messenger replyTo) {
        try {
            Message msg = Message.obtain(null, type, arg1, arg2);
            VipSubMessageUtils.setData(msg, data);
            if (replyTo != null) {
                msg.replyTo = replyTo;
            }
            // A null mService after the binding drops throws NullPointerException here; that or a
            // RemoteException is logged and the message is lost, leaving any record in
            // mOngoingMsg.
            mService.send(msg);
        } catch (Exception e) {
            MvLog.debug(TAG, "VipMessenger.sendMessage failed, type = %d, data = %s, replyTo = %s, %s",
                    type, data, replyTo, e);
        }
    }

    public void disconnect() {
        MvLog.debug(TAG, "SubMessenger, disconnect");
        if (mService != null) {
            // Type 1 with replyTo mClient unregisters this client. It is queued before the flag
            // turns false, because sendMessage drops whatever comes after that.
            sendMessage(1, null, mClient);
            mEnable.set(false); // disconnect后不再发送消息

            // 延迟解绑service
            RunnableHelper.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    unbindService();
                }
            }, TimeUnit.SECONDS.toMillis(2));
        }

        // Records and listeners go at once, so replies still arriving are parsed but notify
        // nobody.
        mOngoingMsg.clear();
        mListeners.clear();
        mIsConnecting.set(false);
    }

    private void unbindService() {
        // So an incoming type 1 only unbinds after disconnect().
        if (!mEnable.get()) {
            try {
                mService = null;
                getContext().unbindService(mConnection);
            } catch (Exception e) {
                MvLog.debug(TAG, "unbindService error, maybe already unbound, %s", e);
            }
        }
    }

    private Context getContext() {
        return AppConstants.getCurrentApplication().getApplicationContext();
    }

    /**
     * Equal when types match and requests are equal or both null, e.g. (3, null) equals (3, null)
     * but not (4, null); hashCode uses the same fields so set lookups agree.
     */
    static class MsgRecord {
        final int msgType; // 消息类型
        final RequestData data; // 消息携带数据

        MsgRecord(int type, RequestData value) {
            msgType = type;
            data = value;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MsgRecord msgRecord = (MsgRecord) o;

            return msgType == msgRecord.msgType
                    && !(data != null ? !data.equals(msgRecord.data) : msgRecord.data != null);

        }

        @Override
        public int hashCode() {
            int result = msgType;
            result = 31 * result + (data != null ? data.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "MsgRecord{" +
                    "msgType=" + msgType +
                    ", data=" + data +
                    '}';
        }
    }

    private void notifyListener(final int msgType, final ResponseData res) {
        // Delivered on the UI thread over a snapshot of the listener set.
        RunnableHelper.runInUIThread(new Runnable() {
            @Override
            public void run() {
                for (IResponseListener listener : mListeners) {
                    listener.onResponse(msgType, res);
                }
            }
        });
    }

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                unbindService();
            } else {
                final int type = msg.what;
                // The payload is taken off the Message here; parsing, record removal and
                // notification run on sThread, queued behind earlier sends. A null parse result is
                // logged and dropped.
                final Object value = VipMessageUtils.getValueFrom(msg);
                sThread.execute(new Runnable() {
                    @Override
                    public void run() {
                        final String data = (String) value;
                        final ResponseData res = JsonParser.parseJsonObject(data, ResponseData.class);
                        if (res == null) {
                            MvLog.debug(TAG, "handleMessage, res is null, value = %s, data = %s",
                                    value, data);
                        } else {
                            MvLog.debug(TAG, "handleMessage, type = %d, res = %s",
                                    type, res);
                            // 解析后重新设置json
                            res.setJson(res.getJson(), false);
                            removeRecord(type, res);
                            notifyListener(type, res);
                        }
                    }
                });
            }
        }
    }
}
