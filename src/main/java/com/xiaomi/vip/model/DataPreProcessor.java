/*
 * Runs as a pre-processor in CommandCenter's chain and reacts to request results and to refresh,
 * change and app-monitor events. For a successful result it first does per-type side work, such as
 * syncing web resources, merging phone data or checking user info. It then caches the value and
 * broadcasts it to outside clients; a failed result only zeroes the type's update time. Delayed
 * refreshes are kept in a map keyed by request type, so each type has at most one pending refresh,
 * and a new result for that type cancels it.
 */
package com.xiaomi.vip.model;

import android.text.TextUtils;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.common.VipProvider;
import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.data.CacheManager;
import com.xiaomi.vip.model.webcache.WebCacheManager;
import com.xiaomi.vip.protocol.AchievementList;
import com.xiaomi.vip.protocol.Buff;
import com.xiaomi.vip.protocol.PhoneLevel;
import com.xiaomi.vip.protocol.RequestParamUtil;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.SysConfig;
import com.xiaomi.vip.protocol.UserInfo;
import com.xiaomi.vip.service.XiaomiVipSdkService;
import com.xiaomi.vip.statistics.StatisModel;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.NetworkUtils;
import com.xiaomi.vip.utils.RequestHelper;
import com.xiaomi.vip.utils.RunnableHelper;
import com.xiaomi.vip.utils.ShortcutUtils;
import com.xiaomi.vip.utils.VipUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataPreProcessor extends BaseCommandProcessor {
    /**
     * Holds params from the last successful result; broadcastDataChange reads the phone request id
     * from it.
     */
    private RequestParamUtil mParamUtil = new RequestParamUtil();
    private OtherEventParamUtil mEventParamUtil = new OtherEventParamUtil();

    /**
     * {@link #onOtherEvent(Command)} should make sure that there is only one refresh task for same request type
     */
    private ConcurrentHashMap<RequestType, Runnable> mDelayRequest = new ConcurrentHashMap<>();

    @Override
    public void onResult(final RequestType type, String jsonStr, VipResponse res, Object... params) {
        MvLog.debug(this, "DataPreProcessor.onResult, type = %s", type);

        // A result makes any pending delayed refresh for this type redundant, so it is unposted
        // and dropped from the map.
        RunnableHelper.removeFromUIThread(mDelayRequest.remove(type));

        if (!res.isSuccess()) {
            // On failure only the update time changes; nothing is cached or broadcast.
            CacheManager.setUpdateTime(type, 0L);
        } else {
            mParamUtil.setData(type, params);

            // These handlers run before cacheData below, so lookups of earlier data, such as
            // oldInfo in handleUserInfo, happen before this result is stored.
            switch (type) {
                case SYS_CONFIG:
                    updateTaskPageResources((SysConfig) res.value);
                    break;
                case PHONE_LIST:
                    processPhoneListData(res, (List<String>) params[1]);
                    break;
                case USER_BUFF:
                    BuffModel.reportBuffEnabledStatus((List)res.value);
                    break;
                case USER_INFO:
                    handleUserInfo(res);
                    break;
                case STATIS_UPLOAD:
                    StatisModel.handleUploadResult(res, params);
                    break;
                case STATIS_BATCH_UPLOAD:
                    StatisModel.handleBatchUploadResult(res, params);
                    break;
                default:
                    break;
            }

            // Every award-list type is cached under the single USER_AWARD key.
            if (RequestType.isContainAwardListType(type)) {
                cacheData(RequestType.USER_AWARD, jsonStr, res, params);
            } else {
                cacheData(type, jsonStr, res, params);
            }
            if (type == RequestType.USER_INFO) {
                notifyUserLevelChange();
            }
            broadcastDataChange(type, res);
        }
    }

    private void handleUserInfo(VipResponse res) {
        final UserInfo oldInfo = VipModel.getUserInfo();
        final UserInfo info = (UserInfo) res.value;
        checkTaskLimit(oldInfo, info);
        updateUserTimeZone(info);
        updateSpecials(info);
        // A first user info, or a level change such as 3 to 4, requests the level list for the new
        // level and updates the shortcut.
        if (oldInfo == null || info.level != oldInfo.level) {
            refreshLevelList(VipUtils.getUserLevel(info));
            ShortcutUtils.updateShortcut();
        }
    }

    private void updateTaskPageResources(SysConfig newConfig) {
        // An empty or missing resource list changes nothing; otherwise, when the list differs from
        // the stored config, old URLs not in it are deleted and its URLs are downloaded.
        if (!ContainerUtil.isEmpty(newConfig.taskPageResource)) {
            SysConfig config = VipModel.getSysConfig();
            if (config == null || !Arrays.deepEquals(config.taskPageResource, newConfig.taskPageResource)) {
                removeUnusedResource(config, newConfig);
                downloadNewResources(newConfig);
            }
        }
    }

    private void downloadNewResources(SysConfig newConfig) {
        // On a metered network nothing is downloaded; otherwise each URL gets its own background
        // task.
        if (!NetworkUtils.isMeteredNetwork(MiVipAppDelegate.getApp())) {
            for (final String url : newConfig.taskPageResource) {
                RunnableHelper.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        WebCacheManager.downloadResource(url);
                    }
                });
            }
        }
    }

    private void removeUnusedResource(SysConfig oldConfig, SysConfig newConfig) {
        if (oldConfig != null && oldConfig.taskPageResource != null) {
            for (String url : oldConfig.taskPageResource) {
                if (!ContainerUtil.contains(newConfig.taskPageResource, url)) {
                    WebCacheManager.deleteResource(url);
                }
            }
        }
    }

    private void cacheData(RequestType type, String jsonStr, VipResponse res, Object ... params) {
        CacheManager.cacheData(type, res.value, jsonStr, params);
    }

    private void checkTaskLimit(UserInfo oldInfo, UserInfo info) {
        if (oldInfo != null && info != null) {
            // Example: old counts 4 of 5 and new counts 5 of 5 send one CLASSIFIED_TASK request; a
            // later 5 of 5 sends nothing because the old info already matched.
            if (!isTaskLimitReached(oldInfo) && isTaskLimitReached(info)) { // just reached the limit
                CommandCenter.sendSimpleRequest(VipRequest.buildRequest(RequestType.CLASSIFIED_TASK).setRef(this));
            }
        }
    }

    private boolean isTaskLimitReached(UserInfo info) {
        // Reached only when the two counts are exactly equal.
        return info.todayTaskN == info.dTaskN;
    }

    @Override
    public void onOtherEvent(Command cmd) {
        mEventParamUtil.setCommand(cmd);
        switch (cmd.type) {
            case DataRefresh:
                handleDataRefresh();
                break;
            case DataChangeNotify:
                handleDataChangeNotify();
                break;
            case AppMonitorEvent:
                handleAppMonitorEvent();
                break;
            default:
                break;
        }
    }

    private void handleDataRefresh() {
        final RequestType type = mEventParamUtil.getRequestType();
        long delay = mEventParamUtil.getRefreshDelay();
        // Example: two DataRefresh events for USER_INFO inside the delay schedule one request; the
        // task removes itself from the map before sending, so a later event can schedule again.
        if (!mDelayRequest.containsKey(type)) {
            MvLog.debug(this, "DataPreProcessor.onOtherEvent, data refresh, type = %s, delay = %d", type, delay);

            Runnable refreshTask = new Runnable() {
                @Override
                public void run() {
                    mDelayRequest.remove(type);
                    CommandCenter.sendSimpleRequest(VipRequest.buildRequest(type));
                }
            };

            mDelayRequest.put(type, refreshTask);
            RunnableHelper.runInUIThread(refreshTask, delay);
        }
    }

    private void handleDataChangeNotify() {
        final RequestType type = mEventParamUtil.getRequestType();
        // An award change is broadcast as a user-info change with a new VipResponse(0).
        if (type == RequestType.USER_AWARD) {
            broadcastDataChange(RequestType.USER_INFO, new VipResponse(0));
        }
    }

    private void handleAppMonitorEvent() {
        List<Buff> list = VipModel.getUserBuff();
        // Goes through notifyUIDataUpdated, which skips the pre-processors, so onResult does not
        // run again for these buffs.
        if (ContainerUtil.hasData(list)) {
            BuffModel.reportBuffEnabledStatus(list);
            CacheManager.cacheData(RequestType.USER_BUFF, list, null);
            CommandCenter.notifyUIDataUpdated(RequestType.USER_BUFF, list);
        }
    }

    @Override
    public void onAccountChange(boolean add) {
        // Removal always notifies; an add notifies only once user info is available.
        if (!add || VipModel.getUserInfo() != null) {
            notifyUserLevelChange();
            broadcastDataChange(RequestType.USER_INFO, new VipResponse(0));
        }
    }

    private void updateUserTimeZone(UserInfo info) {
        String localTimeZone = Calendar.getInstance().getTimeZone().getID();
        if (!TextUtils.isEmpty(localTimeZone)) {
            // Compares zone IDs, so a null or different server timezone sends one USER_UPDATE
            // request carrying the local ID.
            if (!localTimeZone.equals(info.timezone)) { // new timezone
                CommandCenter.sendEvent(CommandType.Request, VipRequest.buildRequest(RequestType.USER_UPDATE).setParams(localTimeZone));
            }
        }
    }

    private void updateSpecials(UserInfo info) {
        // Passes the user's level as both params, with 86400000 ms, one day.
        VipModel.updateData(VipRequest.buildRequest(RequestType.LEVEL_LIST).setParams(info.level, info.level), 86400000L, true);
    }

    private void refreshLevelList(int level) {
        CommandCenter.sendEvent(CommandType.Request, RequestHelper.buildLevelListRequest(level));
    }

    private void notifyUserLevelChange() {
        MvLog.debug(this, "notifyUserLevelChange");
        MiVipAppDelegate.getApp().getContentResolver().notifyChange(VipProvider.User.CONTENT_URI, null); // for User Level change
    }

    private void broadcastDataChange(RequestType type, VipResponse res) {
        // Nothing is sent when isServiceAvailable fails, and it repeats the device and account
        // checks on every call.
        if (CommandCenter.isServiceAvailable()) {
            switch (type) {
                case PHONE_LIST:
                    // Uses the request id that mParamUtil.setData stored earlier in onResult.
                    CommandCenter.broadcastEvent(4,
                            res, mParamUtil.getPhoneLevelRequestId());
                    break;
                case USER_INFO:
                case USER_AWARD:
                    CommandCenter.broadcastEvent(1, res);
                    break;
                case BADGE_LIST:
                    if (res.value != null) {
                        // Event types 16 and 64 are the ones for which broadcastEvent forwards
                        // objects that are not built-in, so the converted values reach clients.
                        CommandCenter.broadcastEvent(16,
                                new VipResponse(res.state, XiaomiVipSdkService.toVipAchievement((AchievementList)res.value)));
                    }
                    break;
                case USER_BANNER:
                    if (res.value != null) {
                        CommandCenter.broadcastEvent(64,
                                new VipResponse(res.state, XiaomiVipSdkService.toVipBanner((List)res.value)));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void processPhoneListData(VipResponse res, List<String> list) {
        // Merges in place into the response list, which must be mutable and is cached afterwards.
        // Example: request [A, B, C], response [A], cache [A, B]: the cached A gives way to the
        // fresh one, B is appended, then C is added as a bare PhoneLevel, giving [A, B, C].
        List<PhoneLevel> plList = (List<PhoneLevel>)res.value;
        List<PhoneLevel> exist = (List<PhoneLevel>)CacheManager.getCacheData(RequestType.PHONE_LIST, list);
        Map<String, PhoneLevel> existMap = ContainerUtil.createMap(0);
        if (exist != null) {
            for (PhoneLevel pl : exist) {
                existMap.put(pl.phone, pl);
            }
        }
        if (existMap.size() > 0) { // Move data from cache if exists
            for (PhoneLevel pl : plList) {
                existMap.remove(pl.phone);
            }
            plList.addAll(existMap.values());
        }
        // Placeholders are added only when there are fewer entries than requested phones.
        if (plList.size() < list.size()) { // some phone data may not exist
            HashSet<String> set = new HashSet<>();
            for (PhoneLevel pl : plList) {
                set.add(pl.phone);
            }
            for (String phone : list) {
                if (!set.contains(phone)) {
                    plList.add(new PhoneLevel(phone));
                }
            }
        }
    }
}
