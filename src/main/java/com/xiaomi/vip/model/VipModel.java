/*
 * Static model layer that serves cached server data to the UI and tracks whether the app is in the
 * foreground. Getters read typed objects from CacheManager by RequestType, and the load methods
 * run those getters on a worker thread and then deliver the result on the UI thread. Weak
 * references to the top and bottom activities drive the foreground logic: a null top activity on
 * setTopAct counts as a resume, which records a visit. onAppInvisible schedules a cache purge
 * after 15 seconds, and that purge runs only if no top activity has appeared. updateData decides
 * from cache presence, age and visit state whether to send a fresh request.
 */
package com.xiaomi.vip.model;

import android.accounts.Account;
import android.text.TextUtils;
import android.util.LongSparseArray;

import com.xiaomi.vip.data.CacheManager;
import com.xiaomi.vip.data.VipDataStore;
import com.xiaomi.vip.model.webcache.WebCacheManager;
import com.xiaomi.vip.protocol.AchievementList;
import com.xiaomi.vip.protocol.AwardInfo;
import com.xiaomi.vip.protocol.BadgeIconConfig;
import com.xiaomi.vip.protocol.Banner;
import com.xiaomi.vip.protocol.Buff;
import com.xiaomi.vip.protocol.GroupTaskListInfo;
import com.xiaomi.vip.protocol.IndexPageMessageInfo;
import com.xiaomi.vip.protocol.IndexPageUserInfo;
import com.xiaomi.vip.protocol.LevelInfo;
import com.xiaomi.vip.protocol.MenuInfo;
import com.xiaomi.vip.protocol.NoticeResult;
import com.xiaomi.vip.protocol.PhoneLevel;
import com.xiaomi.vip.protocol.RankAwardsDirectionInfo;
import com.xiaomi.vip.protocol.RecordListResult;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.SysConfig;
import com.xiaomi.vip.protocol.TargetGroupListInfo;
import com.xiaomi.vip.protocol.TargetInfoList;
import com.xiaomi.vip.protocol.TaskInfo;
import com.xiaomi.vip.protocol.TrafficPiecesSuite;
import com.xiaomi.vip.protocol.UnGotAwardInfo;
import com.xiaomi.vip.protocol.UserIconInfo;
import com.xiaomi.vip.protocol.UserInfo;
import com.xiaomi.vip.protocol.UserTasks;
import com.xiaomi.vip.protocol.WeeklyRankHistory;
import com.xiaomi.vip.ui.ActivityInterface;
import com.xiaomi.vip.utils.AccountHelper;
import com.xiaomi.vip.utils.AwardUtils;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.PhotoLoader;
import com.xiaomi.vip.utils.PicassoWrapper;
import com.xiaomi.vip.utils.RunnableHelper;
import com.xiaomi.vip.utils.TaskUtils;
import com.xiaomi.vip.utils.TimeUtils;
import com.xiaomi.vip.utils.VipUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.TimeUnit;

public class VipModel {
    private static final String TAG = "VipModel";
    /**
     * Shared key-value store exposed through getModelPref; recordVisited keeps one timestamp per
     * account in it, keyed by the account name.
     */
    private static final VipDataStore sPref = new VipDataStore("vip_model");
    /**
     * Used here only as the log tag in updateData.
     */
    private static final String PREF_NAME = "vip_model";
    /**
     * Delay between onAppInvisible and the cache purge: 15 seconds, that is 15000 ms.
     */
    private static final long GC_DELAY = TimeUnit.SECONDS.toMillis(15);
    /**
     * Currently visible activity; cleared to a null referent by removeTopAct, and a null getTopAct
     * is read as "app in background".
     */
    private static WeakReference<ActivityInterface> sTopAct;
    /**
     * First-registered bottom activity; setBottomAct keeps an existing live one.
     */
    private static WeakReference<ActivityInterface> sBottomAct;
    /**
     * Last non-null top activity; refTopActivity never resets it to null, so it survives
     * removeTopAct.
     */
    private static WeakReference<ActivityInterface> sAppTopAct;
    /**
     * Two hours, i.e. 7,200,000 ms, offered to callers as an update interval.
     */
    public static final long AUTO_UPDATE_INTERVAL = TimeUnit.HOURS.toMillis(2);
    /**
     * Thread-safe set of types flagged as outdated; adding an already present type changes
     * nothing.
     */
    private static final Set<RequestType> sIsDataOutDated = new ConcurrentSkipListSet<>();
    /**
     * Posted on the UI thread with GC_DELAY by onAppInvisible; it re-checks for a top activity
     * because one may have come forward during the delay, and only then drops image caches,
     * notifies CacheManager and deletes unused web cache files.
     */
    private final static Runnable sClearTask = new Runnable() {
        @Override
        public void run() {
            if (getTopAct() == null) {
                MvLog.debug(VipModel.class, "VipModel.sClearTask.run, clear");
                clearCache();
                CacheManager.onBackground();
                WebCacheManager.deleteUnusedCachedFiles();
            }
        }
    };
    /**
     * Run in the background on every resume to bring recorded task data up to date.
     */
    private static final Runnable sResumeTask = new Runnable() {
        @Override
        public void run() {
            TaskUtils.updateIfTaskRecorded();
            TaskModel.tryEndOngoingTasks();
        }
    };


    public static VipDataStore getModelPref() {
        return sPref;
    }

    /**
     * The resume check must come before the new reference is stored; otherwise getTopAct would
     * already be non-null and onAppResumed would never fire.
     */
    public static void setTopAct(ActivityInterface act) {
        if (getTopAct() == null) {
            onAppResumed();
        }

        refTopActivity(act);
    }

    /**
     * sTopAct is replaced even when act is null, while sAppTopAct is only moved to a non-null
     * activity.
     */
    private static void refTopActivity(ActivityInterface act) {
        sTopAct = new WeakReference<>(act);
        if (act != null) {
            sAppTopAct = new WeakReference<>(act);
        }
    }

    /**
     * Clears only if act is the activity held, so a late removal from an older screen does not
     * wipe a newer one: after setTopAct(A) then setTopAct(B), removeTopAct(A) is a no-op.
     */
    public static void removeTopAct(ActivityInterface act) {
        if (sTopAct != null && sTopAct.get() == act) {
            refTopActivity(null);
        }
    }

    public static ActivityInterface getTopAct() {
        return sTopAct == null ? null : sTopAct.get();
    }

    public static ActivityInterface getAppTopAct() {
        return sAppTopAct == null ? null : sAppTopAct.get();
    }

    /**
     * First registration wins: a new activity is stored only when none is held or the old one has
     * been garbage-collected.
     */
    public static void setBottomAct(ActivityInterface act) {
        if (sBottomAct == null || sBottomAct.get() == null) {
            sBottomAct = new WeakReference<>(act);
        }
    }

    /**
     * Identity check, like removeTopAct, so only the registered activity can unregister itself.
     */
    public static void removeBottomAct(ActivityInterface act) {
        if (sBottomAct != null && sBottomAct.get() == act) {
            sBottomAct = null;
        }
    }

    public static void removeBottomAct() {
        sBottomAct = null;
    }

    public static ActivityInterface getBottomAct() {
        return sBottomAct == null ? null : sBottomAct.get();
    }

    /**
     * Cancels any pending purge from onAppInvisible before starting resume work, so a quick return
     * to the app keeps its caches.
     */
    public static void onAppResumed() {
        RunnableHelper.removeFromUIThread(sClearTask);
        RunnableHelper.runInBackground(sResumeTask);
        recordVisited();
    }

    /**
     * Removing before posting leaves exactly one pending purge and restarts the 15-second
     * countdown on each call.
     */
    public static void onAppInvisible() {
        TaskUtils.saveData();
        RunnableHelper.removeFromUIThread(sClearTask);
        RunnableHelper.runInUIThread(sClearTask, GC_DELAY);
    }

    public static void clearCache() {
        PicassoWrapper.clearCache();
        PhotoLoader.clearCache();
    }

    /**
     * Records the current time under the account name, but only when an account exists and its
     * name is all digits.
     */
    private static void recordVisited() {
        Account account = AccountHelper.getAccount();
        if (account != null && TextUtils.isDigitsOnly(account.name)) {
            getModelPref().setLong(account.name, System.currentTimeMillis());
        }
    }

    /**
     * True only for an all-digit account name whose stored timestamp is greater than zero, i.e.
     * one that recordVisited has written for that name.
     */
    public static boolean isUserVisited() {
        Account account = AccountHelper.getAccount();
        return account != null && TextUtils.isDigitsOnly(account.name)
                && getModelPref().getLong(account.name) > 0;
    }

    /**
     * Same pattern as the other load methods: the cache read happens off the UI thread, and the
     * loader is then called on the UI thread, possibly with null; the loader is not null-checked
     * here.
     */
    public static void loadUserInfo(final ModelDataLoader<UserInfo> loader) {
        RunnableHelper.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                final UserInfo userInfo = getUserInfo();
                RunnableHelper.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        loader.onLoaded(userInfo);
                    }
                });
            }
        });
    }

    public static UserInfo getUserInfo() {
        return (UserInfo) CacheManager.getCacheData(RequestType.USER_INFO);
    }

    /**
     * Never null: getCachedList substitutes an empty list when the cache holds no List.
     */
    public static List<Buff> getUserBuff() {
        return getCachedList(RequestType.USER_BUFF);
    }

    public static void loadUserBuff(final ModelDataLoader<List<Buff>> loader) {
        RunnableHelper.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                final List<Buff> buff = getUserBuff();
                RunnableHelper.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        loader.onLoaded(buff);
                    }
                });
            }
        });
    }

    /**
     * Sums buffValue over enabled buffs only; for enabled 5, disabled 3, enabled 2 the result is
     * 7, and an empty cache gives 0.
     */
    public static int getTotalBuff() {
        List<Buff> buffList = getUserBuff();
        int totalBuff = 0;
        if (buffList != null) {
            for (Buff buff : buffList) {
                if (buff.enabled) {
                    totalBuff+= buff.buffValue;
                }
            }
        }
        return totalBuff;
    }

    /**
     * Reads the TASKS_OF_GROUP cache for groupId, the same data getGroupTasks returns.
     */
    public static void loadUserTasks(final long groupId,
            final ModelDataLoader<GroupTaskListInfo> loader) {
        RunnableHelper.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                final GroupTaskListInfo tasks = getGroupTasks(groupId);
                RunnableHelper.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        loader.onLoaded(tasks);
                    }
                });
            }
        });
    }

    /**
     * Delivers the cached JSON text for type as a String instead of a parsed object.
     */
    public static void loadRawJson(final RequestType type,
            final ModelDataLoader<String> loader) {
        RunnableHelper.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                final String json = CacheManager.getRawJson(type);
                RunnableHelper.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        loader.onLoaded(json);
                    }
                });
            }
        });
    }

    public static TaskInfo[] getAllTasks() {
        return (TaskInfo[]) CacheManager.getCacheData(RequestType.ALL_TASKS);
    }

    /**
     * Linear scan in cache order that returns the first task the selector accepts, or null when
     * the cache is empty or nothing matches.
     */
    public static TaskInfo findTask(ITaskSelector selector) {
        TaskInfo[] tasks = getAllTasks();

        if (ContainerUtil.hasData(tasks)) {
            for (int i = 0; i < tasks.length; ++i) {
                if (selector.select(tasks[i])) {
                    return tasks[i];
                }
            }
        }

        return null;
    }

    // Looks in the current group's tasks first, then falls back to the classified tasks.
    public static UserTasks getUserTasks(long taskId) {
        UserTasks tasks = getCurrentGroupTasks();
        // If neither the current group nor the classified tasks hold taskId as a normal task, the
        // result is null.
        if (!containTask(tasks, taskId)) {
            tasks = getUserTasks();
            tasks = containTask(tasks, taskId) ? tasks : null;
        }
        return tasks;
    }

    /**
     * Null-safe: a missing task set counts as not containing the task.
     */
    private static boolean containTask(UserTasks tasks, long taskId) {
        return tasks != null && tasks.getNormalTask(taskId) != null;
    }

    public static UserTasks getUserTasks() {
        return (UserTasks) CacheManager.getCacheData(RequestType.CLASSIFIED_TASK);
    }

    /**
     * A category id of 0 is only logged; the lookup still goes ahead with 0.
     */
    public static GroupTaskListInfo getCurrentGroupTasks() {
        final long currentCategoryId = TaskModel.getCurrentCategoryId();
        if (currentCategoryId == 0) {
            MvLog.warn(TAG, "Illegal inner state");
        }
        return getGroupTasks(currentCategoryId);
    }

    /**
     * Merges the normal tasks of every cached group into one result, with one entry per task id.
     * The result is never null, and with no groups its taskList is an empty array.
     */
    public static GroupTaskListInfo getUserTasksOfAllGroups() {
        GroupTaskListInfo ret = new GroupTaskListInfo();
        TargetGroupListInfo groups = getTaskGroups();
        ArrayList<TaskInfo> tasks = new ArrayList<>();
        // Maps task id to the copy currently kept in tasks, so duplicates across groups can be
        // resolved.
        LongSparseArray<TaskInfo> stored = new LongSparseArray<>();
        if (groups != null && ContainerUtil.hasData(groups.groups)) {
            for (TargetGroupListInfo.TargetGroupInfo e : groups.groups) {
                GroupTaskListInfo oneGroupTasks = getGroupTasks(e.groupId);
                if (oneGroupTasks != null) {
                    collectTasks(tasks, oneGroupTasks, stored);
                }
            }

        }

        // Sized to the list so toArray fills this array instead of allocating another.
        TaskInfo[] array = new TaskInfo[ContainerUtil.getSize(tasks)];
        ret.taskList = tasks.toArray(array);
        return ret;
    }

    /**
     * When a task id appears in several groups, the copy with the higher stat wins. Example: group
     * A gives task 7 with stat 1 and group B gives task 7 with stat 2; A's copy is removed and B's
     * is appended. A later copy with stat 1 or lower would be skipped, so ties keep the first copy
     * seen.
     */
    private static void collectTasks(ArrayList<TaskInfo> tasks,
            GroupTaskListInfo oneGroupTasks, LongSparseArray<TaskInfo> stored) {
        List<TaskInfo> normalTaskList = oneGroupTasks.getNormalTaskList();
        if (ContainerUtil.hasData(normalTaskList)) {
            for (TaskInfo e : normalTaskList) {
                TaskInfo task = stored.get(e.id);
                if (task != null && task.stat < e.stat) {
                    tasks.remove(task);
                }

                // Equivalent to continuing unless the id is new or the new copy's stat is strictly
                // higher.
                if (!(task == null || task.stat < e.stat)) {
                    continue;
                }
                tasks.add(e);
                stored.put(e.id, e);
            }
        }
    }

    /**
     * Per-task detail, cached under the task id as key.
     */
    public static TaskInfo getTaskInfo(long taskId) {
        return (TaskInfo) CacheManager.getCacheData(RequestType.TASK_DETAIL, taskId);
    }

    /**
     * Null when no user info is cached.
     */
    public static LevelInfo getUserLevel() {
        UserInfo user = getUserInfo();
        return user == null ? null : getLevelInfo(user.level);
    }

    /**
     * Takes the first entry from the exact-level query, or from the level-to-level+1 fallback.
     */
    public static LevelInfo getLevelInfo(int level) {
        final List<LevelInfo> list = getLevelListFrom(level);
        return ContainerUtil.hasData(list) ? list.get(0) : null;
    }

    public static void loadLevelList(final ModelDataLoader<List<LevelInfo>> loader) {
        RunnableHelper.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                final List<LevelInfo> list = getLevelList();
                RunnableHelper.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        loader.onLoaded(list);
                    }
                });
            }
        });
    }

    /**
     * The level comes from VipUtils rather than from the cached UserInfo that getUserLevel uses.
     */
    public static List<LevelInfo> getLevelList() {
        int userLevel = VipUtils.getUserLevel();
        return getLevelListFrom(userLevel);
    }

    /**
     * For level 3 this first asks the cache for range (3, 3) and, if that is empty, for (3, 4).
     */
    private static List<LevelInfo> getLevelListFrom(int fromLevel) {
        // Try to find from level to level
        List<LevelInfo> list = getLevelListOfRange(fromLevel, fromLevel);
        if (ContainerUtil.isEmpty(list)) {
            // Try to find from level to level + 1;
            list = getLevelListOfRange(fromLevel, fromLevel + 1);
        }

        return list;
    }

    private static List<LevelInfo> getLevelListOfRange(int from, int to) {
        // Unchecked cast; the cache entry for this range is assumed to be a LevelInfo list.
        return (List<LevelInfo>) CacheManager.getCacheData(RequestType.LEVEL_LIST, from, to);
    }

    public static void loadAwards(final ModelDataLoader<List<AwardInfo>> loader) {
        RunnableHelper.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                final List<AwardInfo> list = getAwards();
                RunnableHelper.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        loader.onLoaded(list);
                    }
                });
            }
        });
    }

    /**
     * Drops awards whose source task is hidden. If task 12 has stat -1, every award from task 12
     * is left out. Always returns a new list, empty when nothing is cached.
     */
    public static List<AwardInfo> getAwards() {
        List<AwardInfo> allAwards = getCachedList(RequestType.USER_AWARD);
        LongSparseArray<Boolean> hidden = getHiddenTasks();
        List<AwardInfo> ret = new ArrayList<>();

        if (ContainerUtil.hasData(allAwards)) {
            for (AwardInfo e : allAwards) {
                // Identity comparison works because the stored true is autoboxed to Boolean.TRUE
                // and the default is Boolean.FALSE.
                if (hidden.get(e.getSourceTaskId(), Boolean.FALSE) == Boolean.FALSE) {
                    ret.add(e);
                }
            }
        }

        return ret;
    }

    /**
     * Built from the ALL_TASKS cache; ids of tasks not cached are absent and read as not hidden.
     */
    public static LongSparseArray<Boolean> getHiddenTasks() {
        TaskInfo[] tasks = getAllTasks();
        LongSparseArray<Boolean> ret = new LongSparseArray<>();
        if (ContainerUtil.hasData(tasks)) {
            for (TaskInfo e : tasks) {
                // stat -1 marks a hidden task
                if (e.stat == -1) {
                    // LongSparseArray.append is fastest for ascending ids but still inserts
                    // correctly in any order.
                    ret.append(e.id, true);
                }
            }
        }

        return ret;
    }

    public static void loadUnGotAwards(final ModelDataLoader<UnGotAwardInfo> loader) {
        RunnableHelper.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                final UnGotAwardInfo unGotAwardInfo = getUnGotAwards();
                RunnableHelper.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        loader.onLoaded(unGotAwardInfo);
                    }
                });
            }
        });
    }

    /**
     * The raw cached entry is passed through AwardUtils.filterAwards before it is returned.
     */
    public static UnGotAwardInfo getUnGotAwards() {
        UnGotAwardInfo cacheData = (UnGotAwardInfo) CacheManager.getCacheData(RequestType.USER_UNGOT_AWARD);
        return AwardUtils.filterAwards(cacheData);
    }

    public static TrafficPiecesSuite getTrafficPisces() {
        return (TrafficPiecesSuite) CacheManager.getCacheData(RequestType.TRAFFIC_MALL_DETAILS);
    }

    /**
     * The phone number list itself is the cache key for this lookup.
     */
    public static List<PhoneLevel> getLevelByPhoneNumber(List<String> phoneNumList) {
        return (List<PhoneLevel>) CacheManager.getCacheData(RequestType.PHONE_LIST,
                phoneNumList);
    }

    public static BadgeIconConfig getBadgeIconConfig() {
        return (BadgeIconConfig) CacheManager.getCacheData(RequestType.BADGE_ICON_CONFIG);
    }

    public static SysConfig getSysConfig() {
        return (SysConfig) CacheManager.getCacheData(RequestType.SYS_CONFIG);
    }

    public static NoticeResult getSysNotice() {
        return (NoticeResult) CacheManager.getCacheData(RequestType.SYS_NOTICE);
    }

    public static MenuInfo getMenuInfo() {
        return (MenuInfo) CacheManager.getCacheData(RequestType.INDEX_PAGE_MENU);
    }

    public static TargetInfoList getTargetList() {
        return (TargetInfoList) CacheManager.getCacheData(RequestType.TARGET_LIST);
    }

    public static TargetGroupListInfo getTaskGroups() {
        return (TargetGroupListInfo) CacheManager.getCacheData(RequestType.TASK_GROUPS);
    }

    /**
     * The group id is the cache key, so each group's tasks are cached separately.
     */
    public static GroupTaskListInfo getGroupTasks(long targetId) {
        return (GroupTaskListInfo) CacheManager.getCacheData(RequestType.TASKS_OF_GROUP, targetId);
    }

    public static List<IndexPageMessageInfo> getIndexPageMessageInfoList() {
        return (List<IndexPageMessageInfo>) CacheManager.getCacheData(RequestType.INDEX_PAGE_MESSAGE_LIST);
    }

    public static RankAwardsDirectionInfo getRankAwardsDirectionInfo() {
        return (RankAwardsDirectionInfo) CacheManager.getCacheData(RequestType.RANK_AWARD_DIRECTION);
    }

    public static void loadRankAwardsDirectionInfo(final ModelDataLoader<RankAwardsDirectionInfo> loader) {
        RunnableHelper.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                final RankAwardsDirectionInfo info = getRankAwardsDirectionInfo();
                RunnableHelper.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        loader.onLoaded(info);
                    }
                });
            }
        });
    }

    public static IndexPageUserInfo getIndexPageUserInfo() {
        return (IndexPageUserInfo) CacheManager.getCacheData(RequestType.INDEX_PAGE_USER_INFO);
    }

    public static void loadMenuInfo(final ModelDataLoader<MenuInfo> loader) {
        RunnableHelper.runInWorkerThread(new Runnable() {
            @Override public void run() {
                final MenuInfo menuInfo = getMenuInfo();
                RunnableHelper.runInUIThread(new Runnable() {
                    @Override public void run() {
                        loader.onLoaded(menuInfo);
                    }
                });
            }
        });
    }

    public static void loadIndexPageMessageInfoList(
            final ModelDataLoader<List<IndexPageMessageInfo>> loader) {
        RunnableHelper.runInWorkerThread(new Runnable() {
            @Override public void run() {
                final List<IndexPageMessageInfo> list = getIndexPageMessageInfoList();
                RunnableHelper.runInUIThread(new Runnable() {
                    @Override public void run() {
                        loader.onLoaded(list);
                    }
                });
            }
        });
    }

    public static void loadIndexPageUserInfo(final ModelDataLoader<IndexPageUserInfo> loader) {
        RunnableHelper.runInWorkerThread(new Runnable() {
            @Override public void run() {
                final IndexPageUserInfo indexPageUserInfo = getIndexPageUserInfo();
                RunnableHelper.runInUIThread(new Runnable() {
                    @Override public void run() {
                        loader.onLoaded(indexPageUserInfo);
                    }
                });
            }
        });
    }

    public static void loadAchievementList(final ModelDataLoader<AchievementList> loader) {
        RunnableHelper.runInWorkerThread(new Runnable() {
            @Override
            public void run() {
                final AchievementList list = getAchievementList();
                RunnableHelper.runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        loader.onLoaded(list);
                    }
                });
            }
        });
    }

    public static AchievementList getAchievementList() {
        return (AchievementList) CacheManager.getCacheData(RequestType.BADGE_LIST);
    }

    public static List<Banner> getUserBanners() {
        return (List<Banner>) CacheManager.getCacheData(RequestType.USER_BANNER);
    }

    public static void loadUserIcon(final ModelDataLoader<UserIconInfo> loader) {
        RunnableHelper.runInWorkerThread(new Runnable() {
            @Override public void run() {
                final UserIconInfo userIconInfo = getUserIcon();
                RunnableHelper.runInUIThread(new Runnable() {
                    @Override public void run() {
                        loader.onLoaded(userIconInfo);
                    }
                });
            }
        });
    }

    public static UserIconInfo getUserIcon() {
        return (UserIconInfo) CacheManager.getCacheData(RequestType.USER_ICON);
    }

    public static WeeklyRankHistory getWeeklyRankHistory() {
        return (WeeklyRankHistory) CacheManager.getCacheData(RequestType.WEEKLY_RANK_HISTORY);
    }

    /**
     * When checkWeek is false the cached history is always delivered. When it is true, the cache
     * is delivered only if its update time is positive and falls in the same TimeUtils week as
     * now; otherwise the loader gets null.
     */
    public static void loadWeeklyRankHistory(
            final ModelDataLoader<WeeklyRankHistory> loader,
            final boolean checkWeek) {
        RunnableHelper.runInWorkerThread(new Runnable() {
            @Override public void run() {

                boolean shouldUpdate = true;
                if (checkWeek) {
                    long cacheTime = CacheManager.getUpdateTime(RequestType.WEEKLY_RANK_HISTORY);
                    // A non-positive update time means no usable cache, whatever the week
                    // comparison gives.
                    shouldUpdate = cacheTime <= 0;
                    int week1 = TimeUtils.getWeek(cacheTime);
                    int week2 = TimeUtils.getWeek(System.currentTimeMillis());
                    shouldUpdate = shouldUpdate || week1 != week2;
                }

                // A cache from another week is not handed out when checkWeek is set
                final WeeklyRankHistory weeklyRankHistory = checkWeek && shouldUpdate
                        ? null
                        : getWeeklyRankHistory();
                RunnableHelper.runInUIThread(new Runnable() {
                    @Override public void run() {
                        // Unlike the other load methods, a null loader is tolerated here.
                        if (loader != null) {
                            loader.onLoaded(weeklyRankHistory);
                        }
                    }
                });
            }
        });
    }

    public static long getUpdateTime(RequestType type, Object... key) {
        return CacheManager.getUpdateTime(type, key);
    }

    /**
     * Raw types: any List in the cache is returned unchecked, and anything else, including null,
     * becomes a new empty list.
     */
    private static List getCachedList(RequestType type) {
        Object obj = CacheManager.getCacheData(type);
        return obj != null && obj instanceof List ? (List) obj : new ArrayList();
    }


    /**
     * Builds a request for the type and defers to the request-based overload.
     */
    public static void updateData(RequestType type, long updateInterval, boolean checkVisitFlag) {
        updateData(VipRequest.buildRequest(type), updateInterval, checkVisitFlag);
    }

    /**
     * Sends a request when nothing is cached, or when the cache has timed out and either
     * checkVisit is false or the user has a recorded visit. For example, a timed-out cache with
     * checkVisit true and no recorded visit sends nothing, while an empty cache always sends. The
     * cache is read by type alone, with no key.
     */
    public static void updateData(final VipRequest req, final long updateInterval,
            final boolean checkVisit) {
        final Object data = CacheManager.getCacheData(req.getType());
        final boolean isTimeOut = VipUtils.isNeedUpdateIn(req.getType(), updateInterval);
        if (data == null || (!checkVisit || isUserVisited()) && isTimeOut) {
            MvLog.debug(PREF_NAME, "updateData %s", req.getType());
            CommandCenter.sendSimpleRequest(req);
        }
    }

    /**
     * Looks only at the classified task cache, not at group tasks.
     */
    public static boolean isReferenceTask(long taskId) {
        UserTasks tasks = getUserTasks();
        return tasks != null && tasks.getReferenceTask(taskId) != null;
    }

    /**
     * True only for ids 1 to 5 inclusive.
     */
    public static boolean isRecorderEvent(long taskId) {
        return taskId > 0 && taskId < 6;
    }

    /**
     * Flags are kept in memory only and are held until clearOutDatedFlag removes them.
     */
    public static void setOutDatedFlag(RequestType type) {
        sIsDataOutDated.add(type);
    }

    public static void clearOutDatedFlag(RequestType type) {
        sIsDataOutDated.remove(type);
    }

    public static boolean hasOutDatedFlag(RequestType type) {
        return sIsDataOutDated.contains(type);
    }

    /**
     * Null when nothing is cached for the recorder list.
     */
    public static RecordListResult getRecordEvents() {
        return ((RecordListResult) CacheManager.getCacheData(RequestType.RECORDER_LIST));
    }

    public static RecordListResult getRecordHistory() {
        return ((RecordListResult) CacheManager.getCacheData(RequestType.RECORDER_HISTORY));
    }

    /**
     * Callback for the load methods, invoked on the UI thread with the cached value, which may be
     * null.
     */
    public interface ModelDataLoader<T> {
        void onLoaded(T data);
    }
}
