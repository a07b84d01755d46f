package com.xiaomi.vip.common;

import com.xiaomi.vip.protocol.UserInfo;
import com.xiaomi.vip.protocol.PhoneLevel;

/**
 * What other apps ask of the vip service (service.XiaomiVipService).
 */
interface IXiaomiVipService {
    boolean isAvailable();

    UserInfo getCurUserInfo();

    void notifyEvent(String jsonEvent);

    List<PhoneLevel> getVipLevelByPhoneNumber(in List<String> phoneNumList, String requestId);
}
