/*
 * Publishes IXiaomiVipService to bound clients and answers each call from locally cached model
 * data. When that data is missing or stale it sends a request through CommandCenter, so a later
 * call can see the result. Calls never wait for the network: a miss returns null or the current
 * stale value while the refresh runs. Each request is tagged with the calling app's package name.
 * The static converters copy internal protocol objects into the miui.vip types returned to
 * clients.
 */
package com.xiaomi.vip.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.xiaomi.vip.data.CacheManager;
import com.xiaomi.vip.model.CommandCenter;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.Achievement;
import com.xiaomi.vip.protocol.AchievementList;
import com.xiaomi.vip.protocol.Banner;
import com.xiaomi.vip.protocol.PhoneLevel;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.UserInfo;
import com.xiaomi.vip.utils.AccountHelper;
import com.xiaomi.vip.utils.AwardUtils;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.ProtoUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import miui.vip.IXiaomiVipService;
import miui.vip.VipAchievement;
import miui.vip.VipBanner;
import miui.vip.VipPhoneLevel;
import miui.vip.VipUserInfo;

public class XiaomiVipSdkService extends Service {
    private static final String TAG = "XiaomiVipSdkService";
    /**
     * Cached user info or banners older than this, 900000 ms, trigger a refresh.
     */
    private static final long REFRESH_INTERVAL = TimeUnit.MINUTES.toMillis(15);

    @Override
    public IBinder onBind(Intent intent) {
        return mStub;
    }

    /**
     * Stub methods run inside binder calls, where getCallingUid identifies the client app.
     */
    private IXiaomiVipService.Stub mStub = new IXiaomiVipService.Stub() {

        @Override
        public boolean isAvailable() {
            return CommandCenter.isServiceAvailable();
        }

        @Override
        public VipUserInfo getCurUserInfo() {
            UserInfo info = VipModel.getUserInfo();
            MvLog.debug(TAG, "getCurUserInfo, user = %s", info);

            if (info != null) {
                // Recomputed on every call so it reflects awards viewed since the info was cached,
                // and written into info before conversion.
                info.hasNewAwards = ProtoUtils.boolAsInt(!AwardUtils.areViewedAwards(VipModel.getAwards()));
            }

            // Refresh only for a signed-in account, when nothing is cached or the USER_INFO cache
            // is too old. For example, info cached 20 minutes ago gives 1200000 > 900000, so a
            // query is sent but the old info is still returned.
            if (AccountHelper.hasAccount()
                    && (info == null
                        || System.currentTimeMillis() - CacheManager.getUpdateTime(RequestType.USER_INFO) > REFRESH_INTERVAL)) {
                MvLog.debug(TAG, "getCurUserInfo, query USER_INFO");
                query(RequestType.USER_INFO);
            }
            return toVipUserInfo(info);
        }

        @Override
        public List<VipPhoneLevel> getVipLevelByPhoneNumber(List<String> phoneNumList, String ts) {
            // Fewer results than numbers means at least one number is missing locally. For
            // example, 3 numbers with 2 cached levels query all 3 with ts and return null, even
            // for the 2 that were found.
            List<PhoneLevel> list = VipModel.getLevelByPhoneNumber(phoneNumList);
            // some numbers are not cached locally: query them and return null
            List<VipPhoneLevel> levelList = null;
            if (list.size() < phoneNumList.size()) {
                query(RequestType.PHONE_LIST, ts, phoneNumList);
            } else {
                levelList = toVipPhoneLevel(list);
            }
            return levelList;
        }

        @Override
        public List<VipAchievement> getAchievements() {
            AchievementList list = VipModel.getAchievementList();
            List<VipAchievement> ret = null;
            // With no cached list the call queries and returns null; a cached list is converted
            // with no age check.
            if (list == null) {
                query(RequestType.BADGE_LIST);
            } else {
                ret = toVipAchievement(list);
            }
            return ret;
        }

        @Override
        public List<VipBanner> getBanners() {
            List<Banner> list = VipModel.getUserBanners();
            long updateTime = VipModel.getUpdateTime(RequestType.USER_BANNER);

            // check if expired
            if (list == null || (System.currentTimeMillis() - updateTime > REFRESH_INTERVAL)) {
                query(RequestType.USER_BANNER);
            }

            // Stale banners are still returned as they are; a null or empty list converts to null.
            return toVipBanner(list);
        }

        @Override
        public void sendStatistic(String content) {
            // The content goes out as the only request parameter and nothing is returned.
            query(RequestType.STATISTIC, content);
        }

        private void query(RequestType type, Object... params) {
            // setRef tags the request with the client package, which is null when the lookup
            // failed.
            VipRequest request = VipRequest.buildRequest(type).setRef(getClientPackageName()).setParams(params);
            CommandCenter.sendSimpleRequest(request);
        }

        private String getClientPackageName() {
            String ref = null;
            try {
                // For a uid shared by several packages getNameForUid returns the shared user name
                // instead of a package; any exception is swallowed and null is used.
                ref = getPackageManager().getNameForUid(getCallingUid());
            } catch (Exception e) {
            }
            return ref;
        }

    };

    /**
     * Null in gives null out; otherwise the fields are copied one to one, with short source names
     * mapped to descriptive ones, such as sToNextL to scoreToNextLevel.
     */
    public static VipUserInfo toVipUserInfo(UserInfo info) {
        VipUserInfo ret = null;

        if (info != null) {
            ret = new VipUserInfo();
            ret.userId = info.userId;
            ret.level = info.level;
            ret.score = info.score;
            ret.scoreToNextLevel = info.sToNextL;
            ret.totalScore = info.tScore;
            ret.todayScore = info.today;
            ret.dailyTaskLimit = info.dTaskN;
            ret.todayCompleteTaskCount = info.todayTaskN;
            ret.timezone = info.timezone;

            ret.levelTxt = info.levelTxt;
            ret.taskTxt = info.taskTxt;
            ret.badgeTxt = info.badgeTxt;
            ret.registerTime = info.registerTime;

            ret.hasNewAwards = info.hasNewAwards;
        }

        return ret;
    }

    /**
     * Returns null, not an empty list, when there are no badges; owned equal to 1 maps to true and
     * any other value to false.
     */
    public static List<VipAchievement> toVipAchievement(AchievementList list) {
        List<VipAchievement> badgeList = null;

        if (list != null && ContainerUtil.hasData(list.clientBadgeResult)) {
            badgeList = new ArrayList<VipAchievement>();

            for (Achievement src : list.clientBadgeResult) {
                VipAchievement dst = new VipAchievement();
                dst.id = src.badgeId;
                dst.name = src.badgeName;
                dst.url = src.getIconUrl();
                dst.isOwned = (src.owned == 1);
                badgeList.add(dst);
            }
        }

        return badgeList;
    }

    /**
     * A null source gives null, but an empty one gives an empty list, unlike toVipAchievement and
     * toVipBanner.
     */
    public static List<VipPhoneLevel> toVipPhoneLevel(List<PhoneLevel> srcList) {
        List<VipPhoneLevel> list = null;
        if (srcList != null) {
            list = new ArrayList<VipPhoneLevel>();
            for (PhoneLevel src : srcList) {
                VipPhoneLevel dst = new VipPhoneLevel();
                dst.phone = src.phone;
                dst.mid = src.mid;
                dst.midUpdateTime = src.midUpdateTime;
                dst.level = src.level;
                dst.levelUpdateTime = src.levelUpdateTime;
                list.add(dst);
            }
        }
        return list;
    }

    /**
     * Action and extra params stay unset when a banner has no client extension or no action.
     */
    public static List<VipBanner> toVipBanner(List<Banner> srcList) {
        List<VipBanner> list = null;

        if (!ContainerUtil.isEmpty(srcList)) {
            list = new ArrayList<VipBanner>();
            for (Banner src : srcList) {
                VipBanner dst = new VipBanner();
                dst.id = src.bannerId;
                dst.icon = src.icon;
                dst.name = src.name;
                dst.info = src.info;
                if (src.clientExtension != null && src.clientExtension.action != null) {
                    dst.action = src.clientExtension.action.activity;
                    dst.extraParams = src.clientExtension.action.extra;
                }
                list.add(dst);
            }
        }

        return list;
    }
}
