/*
 * Bridges bound client processes to the request machinery through a Messenger. Clients register
 * and unregister, and every other message is parsed into a RequestData on a background thread,
 * then either sent as a request or answered from the cache. Pending requests are kept per
 * RequestType in mReqSent so an equal request is not sent twice. When the processor reports a
 * result, the matching pending entry is removed and the response is broadcast to every registered
 * client. Replies are Messages whose what is the message type and arg1 a status code, and whose
 * data is a string: the value itself if it is already a String, otherwise its JSON.
 */
package com.xiaomi.vip.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;

import com.xiaomi.accountsdk.utils.EasyMap;
import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.data.CacheManager;
import com.xiaomi.vip.model.CommandCenter;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.model.VipProcessor;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.JsonParser;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.ui.ActivityInterface;
import com.xiaomi.vip.ui.web.JsUtils;
import com.xiaomi.vip.ui.web.RequestData;
import com.xiaomi.vip.ui.web.ResponseData;
import com.xiaomi.vip.utils.AccountHelper;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.RunnableHelper;
import com.xiaomi.vip.utils.StringUtils;
import com.xiaomi.vip.utils.VipSubMessageUtils;
import com.xiaomi.vip.utils.VipUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class XiaomiVipSubService extends Service {

    static final String TAG = "XiaomiVipSubService";
    /**
     * Installed as both top and bottom activity in VipModel while a client is registered; message
     * type 4 toggles its show state.
     */
    WebActDelegate mWebPresent = new WebActDelegate(null);
    /**
     * Holds whatever top activity VipModel had just before the latest registration, and that
     * activity is reported back to the registering client.
     */
    ActivityInterface mTopAct = null;

    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Requests sent but not yet answered, grouped by type. It is only touched through the
     * synchronized helpers below, and a type whose set becomes empty is dropped from the map.
     */
    Map<RequestType, HashSet<RequestData>> mReqSent = new HashMap<RequestType, HashSet<RequestData>>();
    /**
     * Copy-on-write because the handler thread adds and removes clients while background threads
     * iterate the set to broadcast.
     */
    CopyOnWriteArraySet<Messenger> mClients = new CopyOnWriteArraySet<Messenger>();

    /**
     * Started in onCreate and stopped in onDestroy; each result it reports is paired with its
     * pending request and broadcast as a type 2 message.
     */
    private VipProcessor mProcessor = new VipProcessor() {
        @Override
        public void onResult(RequestType type, String json, VipResponse res, Object... requestParams) {
            sendResponseToClient(json, res, getToReq(type, requestParams));
        }

        // Takes the first pending request of this type whose args deep-equal the result's params
        // and removes it, so a later result with the same params pairs with the next equal request
        // if any. It iterates a snapshot, so removing inside the loop is allowed. When nothing
        // matches, a fresh RequestData is built from the type name and params so the response is
        // still delivered.
        private RequestData getToReq(RequestType type, Object... requestParams) {
            RequestData[] reqs = getRequestData(type);
            RequestData toReq = null;
            for (RequestData req : reqs) {
                if (Arrays.deepEquals(req.args, requestParams)) {
                    MvLog.debug(TAG, "XiaomiVipSubService.onResult, type = %s", type);
                    toReq = req;
                    removeRequest(type, req);
                    break;
                }
            }
            if (toReq == null) {
                toReq = new RequestData();
                toReq.type = type.name();
                toReq.args = requestParams;
            }
            return toReq;
        }
    };

    public void sendMsgToClients(int type, int code, Object value) {
        sendMsgToClients(type, code, value, null);
    }

    /**
     * With a target client the value goes only to that client; with null it is converted to a
     * string once and then sent to every registered client.
     */
    public void sendMsgToClients(int type, int code, Object value, Messenger toClient) {
        MvLog.debug(TAG, "sendMsgToClient, type = %d, code = %d", type, code);
        if (toClient != null) {
            sendMsgToClient(type, code, value, toClient);
        } else {
            String strValue = getStringData(value);
            for (Messenger client : mClients) {
                sendMsgToClient(type, code, strValue, client);
            }
        }
    }

    /**
     * A String passes through unchanged; anything else, null included, goes through
     * JsonParser.toJson.
     */
    private String getStringData(Object value) {
        String strValue;
        if (value instanceof String) {
            strValue = (String) value;
        } else {
            strValue = JsonParser.toJson(value);
        }
        return strValue;
    }

    private void sendMsgToClient(int type, int code, Object value, Messenger client) {
        try {
            // arg1 carries the status code and arg2 is always 0. Any failure during sending, such
            // as a dead client process, is logged and swallowed, so one client cannot stop a
            // broadcast.
            Message msg = Message.obtain(null, type, code, 0);
            VipSubMessageUtils.setData(msg, getStringData(value));
            client.send(msg);
        } catch (Exception e) {
            MvLog.warn(TAG, "XiaomiVipSubService sending failed, type = %d, value = (%s) %s, %s", type,
                    value != null ? value.getClass().getSimpleName() : null, value, e);
        }
    }

    /**
     * Returns a copy of the pending set taken under the lock, so callers can iterate it while
     * other threads add or remove entries. An unknown type gives an empty array.
     */
    synchronized private RequestData[] getRequestData(RequestType type) {
        HashSet<RequestData> reqs = mReqSent.get(type);
        RequestData[] datas;
        if (reqs != null) {
            datas = new RequestData[reqs.size()];
            System.arraycopy(reqs.toArray(), 0, datas, 0, datas.length);
        } else {
            datas = new RequestData[0];
        }
        return datas;
    }

    synchronized private void removeRequest(RequestType type, RequestData data) {
        HashSet<RequestData> reqs = mReqSent.get(type);
        if (reqs != null) {
            reqs.remove(data);
            if (reqs.isEmpty())  {
                mReqSent.remove(type);
            }
        }
    }

    /**
     * Returns false when an equal request is already pending, which is how sendRequest skips
     * duplicates.
     */
    synchronized private boolean addRequest(RequestType type, RequestData data) {
        HashSet<RequestData> reqs = mReqSent.get(type);
        if (reqs == null) {
            reqs = new HashSet<RequestData>();
            mReqSent.put(type, reqs);
        }
        return reqs.add(data);
    }

    private void sendResponseToClient(String json, VipResponse res, RequestData req) {
        // When the result carries no raw JSON, the response value is serialized instead. errMsg is
        // filled only for failed responses, and res.state becomes arg1 of the type 2 message.
        if (StringUtils.isEmpty(json) && (res.value != null)) {
            json = JsonParser.toJson(res.value);
        }
        ResponseData data = new ResponseData(req, json);
        if (!res.isSuccess()) {
            data.errMsg = res.errMsg;
        }
        sendMsgToClients(2, res.state, data);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MvLog.debug(TAG, "XiaomiVipSbuService.onCreate, process = %s", VipUtils.getProcessName(Process.myPid()));
        mProcessor.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MvLog.debug(TAG, "XiaomiVipSbuService.onDestroy");
        mProcessor.stop();
    }

    /**
     * Return the communication channel to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    /**
     * Handler of incoming messages from clients.
     */
    class IncomingHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            final int type = msg.what;
            final String data = VipSubMessageUtils.getData(msg);
            switch (type) {
                case 0:
                    MvLog.debug(TAG, "client register");
                    // Remember the previous top activity before the web delegate replaces it, so
                    // it can be reported in the register reply.
                    mTopAct = VipModel.getTopAct();
                    VipModel.setBottomAct(mWebPresent);
                    VipModel.setTopAct(mWebPresent);
                    mClients.add(msg.replyTo);
                    RegisterInfo registerInfo = new RegisterInfo(mTopAct, AccountHelper.getCurUserId());
                    // The register reply goes only to the registering client, with no request
                    // attached and the register info as its JSON.
                    sendMsgToClients(0, 0, new ResponseData(null, JsonParser.toJson(registerInfo)), msg.replyTo);
                    break;
                case 1:
                    MvLog.debug(TAG, "client unregister");
                    // Takes the web delegate out of VipModel and acknowledges with type 1 straight
                    // to the leaving client before dropping it from the broadcast set.
                    VipModel.removeTopAct(mWebPresent);
                    VipModel.removeBottomAct(mWebPresent);
                    sendMsgToClients(1, 0, null, msg.replyTo);
                    mClients.remove(msg.replyTo);
                    break;
                case 4:
                    // arg1 equal to 1 means shown; any other value hides.
                    mWebPresent.setShowState(msg.arg1 == 1);
                    break;
                default:
                    // Other types are parsed and handled off the handler thread. Only types 2 and
                    // 3 are acted on there; the rest are parsed and then ignored.
                    RunnableHelper.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            handleVipMessage(type, data);
                        }
                    });
                    break;
            }
        }
    }

    private void sendRequest(RequestType type, RequestData req) {
        // Nothing is sent when an equal request is already pending, since the earlier request's
        // result is broadcast to every client anyway.
        if (addRequest(type, req)) {
            VipRequest request = VipRequest.buildRequest(type).setRef(req.ref).setParams(req.args);
            if (ContainerUtil.hasData(req.extraArgs)) {
                EasyMap<String, String> mapParam = new EasyMap<String, String>();
                // extraArgs holds alternating keys and values. With an odd length the last key has
                // no value and is skipped: a length of 5 reads the pairs at 0 and 2 and ignores
                // index 4.
                for (int i = 0, last = req.extraArgs.length-1; i < last; i += 2) {
                    mapParam.easyPut(req.extraArgs[i], req.extraArgs[i+1]);
                }
                request.setParamsInMap(mapParam);
                MvLog.debug(TAG, "XiaomiVipSubService.sendRequest, request = %s", request);
            }
            CommandCenter.sendSimpleRequest(request);
        }
    }

    private void handleVipMessage(final int msgType, String strData) {
        MvLog.debug(TAG, "XiaomiVipSubService.handleVipMessage.1, msgType = %d, strData = %s", msgType, strData);
        // The JSON payload becomes a RequestData whose args are unpacked before the type name is
        // resolved to a RequestType.
        RequestData req = JsonParser.parseJsonObject(strData, RequestData.class);
        VipSubMessageUtils.unpackArgs(req);
        MvLog.debug(TAG, "XiaomiVipSubService.handleVipMessage.2, msgType = %d, req = %s", msgType, req);
        RequestType type = JsUtils.getTypeByName(req.type);
        if (msgType == 2) {
            sendRequest(type, req);
        } else if (msgType == 3) {
            // Type 3 answers from the cached raw JSON for these args, without touching mReqSent.
            // The answer is broadcast to all clients rather than only the sender.
            String json = CacheManager.getRawJson(type, req.args);
            sendMsgToClients(3, 0, new ResponseData(req, json));
        }
    }

}
