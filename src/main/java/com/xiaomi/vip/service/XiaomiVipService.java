/*
 * Publishes an IXiaomiVipService binder that hands internal UserInfo and PhoneLevel objects
 * straight to clients. It answers from cached model data and requests a refresh through
 * CommandCenter when data is missing or stale. Returning START_STICKY asks the system to recreate
 * the service if it is killed while started. Each outgoing request is tagged with the calling
 * app's package name.
 */
package com.xiaomi.vip.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.xiaomi.vip.common.IXiaomiVipService;
import com.xiaomi.vip.data.CacheManager;
import com.xiaomi.vip.model.CommandCenter;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.PhoneLevel;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.UserInfo;
import com.xiaomi.vip.utils.AccountHelper;
import com.xiaomi.vip.utils.AwardUtils;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.ProtoUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class XiaomiVipService extends Service {
    private static final String TAG = "XiaomiVipService";
    /**
     * A USER_INFO cache older than this, 900000 ms, triggers a refresh.
     */
    private static final long USER_REFRESH_INTERVAL = TimeUnit.MINUTES.toMillis(15);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mStub;
    }

    private IXiaomiVipService.Stub mStub = new IXiaomiVipService.Stub() {

        @Override
        public boolean isAvailable() throws RemoteException {
            return CommandCenter.isServiceAvailable();
        }

        @Override
        public UserInfo getCurUserInfo() throws RemoteException {
            UserInfo info = VipModel.getUserInfo();
            MvLog.debug(TAG, "getCurUserInfo, user = %s", info);

            if (info != null) {
                // Recomputed on each call from the awards' viewed state before info is handed out.
                info.hasNewAwards = ProtoUtils.boolAsInt(!AwardUtils.areViewedAwards(VipModel.getAwards()));
            }

            // The refresh is requested but not awaited, so stale info is returned now and a null
            // one stays null.
            if (AccountHelper.hasAccount()
                    && (info == null
                        || System.currentTimeMillis() - CacheManager.getUpdateTime(RequestType.USER_INFO) > USER_REFRESH_INTERVAL)) {
                MvLog.debug(TAG, "getCurUserInfo, query USER_INFO");
                query(RequestType.USER_INFO);
            }
            // The internal UserInfo goes to the client as is, including the recomputed
            // hasNewAwards.
            return info;
        }

        @Override
        public void notifyEvent(String jsonEvent) throws RemoteException {
        }

        @Override
        public List<PhoneLevel> getVipLevelByPhoneNumber(
                List<String> phoneNumList, String requestId) throws RemoteException {
            List<PhoneLevel> list = VipModel.getLevelByPhoneNumber(phoneNumList);
            // 如果查询前后list不一致，说明缺少电话号码，重新查询
            if (list.size() < phoneNumList.size()) {
                // requestId travels as the first parameter, followed by the full number list; null
                // is returned until every level is cached.
                query(RequestType.PHONE_LIST, requestId, phoneNumList);
                list=null;
            }
            return list;
        }

        private void query(RequestType type, Object... params) {
            VipRequest request = VipRequest.buildRequest(type).setRef(getClientPackageName()).setParams(params);
            CommandCenter.sendSimpleRequest(request);
        }

        private String getClientPackageName() {
            String ref = null;
            try {
                // Runs inside the binder call, so getCallingUid is the client's; any failure
                // leaves the ref null.
                ref = getPackageManager().getNameForUid(getCallingUid());
            } catch (Exception e) {
            }
            return ref;
        }

    };

}
