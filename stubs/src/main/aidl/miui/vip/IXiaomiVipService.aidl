// Stands in for the system vip SDK contract miui.vip.IXiaomiVipService (served by service.XiaomiVipSdkService).
package miui.vip;

import miui.vip.VipUserInfo;
import miui.vip.VipPhoneLevel;
import miui.vip.VipAchievement;
import miui.vip.VipBanner;

interface IXiaomiVipService {
    boolean isAvailable();

    VipUserInfo getCurUserInfo();

    List<VipPhoneLevel> getVipLevelByPhoneNumber(in List<String> phoneNumList, String ts);

    List<VipAchievement> getAchievements();

    List<VipBanner> getBanners();

    void sendStatistic(String content);
}
