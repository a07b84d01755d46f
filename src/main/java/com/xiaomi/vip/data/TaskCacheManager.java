/*
 * Keeps every known task in an in-memory map keyed by id and serves task requests from it, while
 * whole list responses for classified and group requests live in a separate general cache keyed
 * per request. init moves two older storage layouts into the map and then loads each task from its
 * own "task_<id>" entry, guided by a saved id list. Every change marks the task id as modified and
 * schedules CacheToFileTask. That task throttles writes, snapshots the map on one thread, then
 * writes the modified tasks, the id list and the removals on a background thread. Reads of list
 * responses swap their task entries for the map's instances, so lists and details share one object
 * per id.
 */
package com.xiaomi.vip.data;

import android.util.LongSparseArray;

import com.xiaomi.vip.protocol.ClassifiedTasks;
import com.xiaomi.vip.protocol.GroupTaskListInfo;
import com.xiaomi.vip.protocol.JsonParser;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.SubTask;
import com.xiaomi.vip.protocol.TaskInfo;
import com.xiaomi.vip.protocol.UserTasks;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.RunnableHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static com.xiaomi.vip.protocol.JsonParser.isEmptyJson;
import static com.xiaomi.vip.protocol.JsonParser.parseJsonArray;
import static com.xiaomi.vip.protocol.JsonParser.parseJsonArrayAsList;
import static com.xiaomi.vip.protocol.JsonParser.parseJsonObject;
import static com.xiaomi.vip.protocol.JsonParser.toJsonObject;
import static com.xiaomi.vip.protocol.RequestType.ALL_TASKS;
import static com.xiaomi.vip.protocol.RequestType.CLASSIFIED_TASK;
import static com.xiaomi.vip.protocol.RequestType.TASKS_OF_GROUP;
import static com.xiaomi.vip.protocol.RequestType.TASK_DETAIL;
import static com.xiaomi.vip.utils.ContainerUtil.getSize;
import static com.xiaomi.vip.utils.VipUtils.getValue;

/**
 * Manage task cache.
 * <li>All task details
 * <li>Task list associated with classification requests
 */
public class TaskCacheManager extends BaseCacheManager {
    /**
     * NAME backs mPref, which can hold the legacy single array under TASKS_KEY, the legacy indexed
     * entries task_<index> counted by TASKS_LENGTH_KEY, and the current task_<id> entries listed
     * under KEY_TASK_IDS.
     */
    static final String NAME = "vip_all_tasks";
    static final String TASKS_KEY = "allTasks";
    static final String TASK_PREF = "vip_server_task_data";
    static final String KEY_TASK_IDS = "task_ids";
    static final String TASK_KEY_PREFIX = "task_";
    static final String TASKS_LENGTH_KEY = "tasks_length";
    /**
     * A change that arrives sooner than this after the last write is written a full interval
     * later, not at once.
     */
    static final long INTERVAL_TO_FILE = TimeUnit.SECONDS.toMillis(10);
    static final Set<RequestType> SUPPORT_TYPES = EnumSet.of(CLASSIFIED_TASK,
            TASKS_OF_GROUP, TASK_DETAIL, ALL_TASKS);
    final VipDataStore mPref = new VipDataStore(NAME, false, true, 2097152);
    final GeneralCache mCacheImp = new GeneralCache(new VipDataStore(TASK_PREF,
            false, true, 2097152), new DefaultValueInterpreter());
    /**
     * Ids changed since the last flush; only these tasks are rewritten, so the set is cleared
     * after each flush snapshot and after a normal load from disk.
     */
    Set<Long> mModified = new HashSet<>();
    /**
     * Single in-memory copy of each task by id; list responses are redirected to these instances.
     */
    final LongSparseArray<TaskInfo> mTaskCache = new LongSparseArray<>();
    CacheToFileTask mFileTask = new CacheToFileTask();

    @Override
    void init() {
        // Legacy array data is moved into mTaskCache before the stored entries are read.
        transferOldData();
        readTasksCache();
    }

    @Override
    void onBackground() {
        // Runs a pending write right away instead of waiting for its delay.
        if (mFileTask.isScheduled()) {
            mFileTask.run();
        }
    }

    @Override
    void reset() {
        // Flushes first so pending changes reach disk before the in-memory state is dropped;
        // persisted data is kept, unlike clear().
        onBackground();
        mTaskCache.clear();
        mModified.clear();
    }

    @Override
    void clear() {
        MvLog.info(this, "clean cache in TaskCacheManager");
        mTaskCache.clear();
        mModified.clear();
        // Also wipes both stores, so nothing is reloaded on the next init.
        mPref.clear();
        mCacheImp.clear();
    }

    /**
     * 把所有任务保存按照每个任务保存对应的Pref中，而不是保存在总Pref中。
     */
    @SuppressWarnings("unchecked")
    void transferOldData() {
        // Legacy layout: all tasks in one JSON array under TASKS_KEY. The key is removed only when
        // parsing yields tasks, so an unparseable array stays in place and is logged on each init.
        String jsonArray = mPref.getString(TASKS_KEY);
        if (!isEmptyJson(jsonArray)) {
            TaskInfo[] tasks = (TaskInfo[]) parseJsonArray(jsonArray, TaskInfo.class);
            if (tasks == null) {
                MvLog.debug(this, "transferOldData, jsonArray is not empty but tasks is null, %s", jsonArray);
            } else {
                for (TaskInfo task : tasks) {
                    cacheTask(task);
                }
                mPref.remove(TASKS_KEY);
                // Schedules the flush that writes each migrated task under its own task_<id> key.
                cacheTasks();
            }
        }
    }

    /**
     * 将使用数组保存的Task转换为每个Task一个Pref
     *
     * @param arrayLength 数组长度
     */
    void transferArrayData(int arrayLength) {
        // Old index keys are removed before the id keys are written, because an index key can
        // equal an id key. With arrayLength 3 and a task of id 2, "task_2" is removed and then
        // rewritten with that task. The id list is stored via Arrays.toString, e.g. "[5, 12]",
        // which getCachedIds parses back as a JSON array.
        int i;
        for (i = 0; i < arrayLength; i++) {
            mPref.remove(TASK_KEY_PREFIX + i);
        }
        mPref.remove(TASKS_LENGTH_KEY);

        long[] ids = new long[mTaskCache.size()];
        int n = mTaskCache.size();
        for (i = 0; i < n; i++) {
            ids[i] = mTaskCache.keyAt(i);
            mPref.setString(TASK_KEY_PREFIX + ids[i], JsonParser.toJson(mTaskCache.valueAt(i)));
        }
        MvLog.debug(this, "transferArrayData, arrayLength = %d, ids.length = %d", arrayLength, ids.length);
        mPref.setString(KEY_TASK_IDS, Arrays.toString(ids));
    }

    @SuppressWarnings("unchecked")
    @Override
    <T> T getCacheData(RequestType type, Object... args) {
        // Details come only from mTaskCache, and a miss falls back to one level of sub-tasks. A
        // missing or non-positive id returns null.
        if (type == TASK_DETAIL) { //获取某一个任务信息
            Long taskId = getValue(args, 0, Long.class);
            if (taskId != null && taskId > 0) {
                TaskInfo taskInfo = mTaskCache.get(taskId);
                if (taskInfo == null) { //可能请求的是子任务信息
                    taskInfo = findTaskInSubTasks(taskId);
                }
                return (T) taskInfo;
            }
        } else if (type == CLASSIFIED_TASK) {
            // The stored response's task arrays are rewritten in place with mTaskCache instances,
            // so a detail cached after the list is what the caller sees. Tasks absent from the map
            // stay as stored and are logged. referenceTask is refreshed only when
            // classifiedTaskList has data.
            String key = getKey(type, args);
            UserTasks cacheData = (UserTasks) mCacheImp.getCacheData(key);
            if (cacheData != null && ContainerUtil.hasData(cacheData.classifiedTaskList)) {
                for (ClassifiedTasks classifiedTasks : cacheData.classifiedTaskList) {
                    updateTaskArray(classifiedTasks.taskList);
                }
                updateTaskArray(cacheData.referenceTask);
            }
            return (T) cacheData;
        } else if (type == TASKS_OF_GROUP) {
            String key = getKey(type, args);
            GroupTaskListInfo cacheData = (GroupTaskListInfo) mCacheImp.getCacheData(key);
            if (cacheData != null) {
                updateTaskArray(cacheData.taskList);
                updateTaskArray(cacheData.referenceTask);
            }
            return (T) cacheData;
        } else if (type == ALL_TASKS) {
            // A fresh array on each call, in the map's ascending id order.
            return (T) cachedTasksToArray();
        }
        return null;
    }

    @Override
    String getRawJson(RequestType type, Object... args) {
        // Serializes the object after the substitution getCacheData applies, not the exact text
        // last received.
        Object cachedData = getCacheData(type, args);
        return JsonParser.toJson(cachedData);
    }

    @Override
    void setUpdateTime(RequestType type, long time, Object... args) {
        mCacheImp.setUpdateTime(getKey(type, args), time);
    }

    @Override
    long getUpdateTime(RequestType type, Object... args) {
        return mCacheImp.getUpdateTime(getKey(type, args));
    }

    @SuppressWarnings("unchecked")
    @Override
    void cacheData(RequestType type, CacheItem item, Object... args) {
        // Detail responses go only into mTaskCache. List responses also seed it with each
        // contained task and are then stored whole under their request key.
        if (type == TASK_DETAIL) {
            TaskInfo task = (TaskInfo) item.value;
            cacheTask(task);
        } else if (type == CLASSIFIED_TASK) {
            UserTasks allTasks = (UserTasks) item.value;
            if (allTasks != null && ContainerUtil.hasData(allTasks.classifiedTaskList)) {
                for (ClassifiedTasks classifiedTasks : allTasks.classifiedTaskList) {
                    cacheTaskArray(classifiedTasks.taskList);
                }
                cacheTaskArray(allTasks.referenceTask);
            }
        } else if (type == TASKS_OF_GROUP) {
            GroupTaskListInfo info = (GroupTaskListInfo) item.value;
            if (info != null) {
                cacheTaskArray(info.taskList);
                cacheTaskArray(info.referenceTask);
            }
        }

        if (type != TASK_DETAIL) {
            mCacheImp.cacheData(getKey(type, args), item);
        }
        // Scheduled for every type, since each branch may have marked tasks modified.
        cacheTasks();
    }

    /**
     * The first cached task whose direct sub-tasks contain the id wins.
     */
    private TaskInfo findTaskInSubTasks(long taskId) {
        for (int i = 0, n = mTaskCache.size(); i < n; i++) {
            TaskInfo taskInfo = findTaskInSubTask(taskId, mTaskCache.valueAt(i));
            if (taskInfo != null) {
                return taskInfo;
            }
        }
        return null;
    }

    private TaskInfo findTaskInSubTask(long taskId, TaskInfo taskInfo) {
        if (taskInfo.hasSubTaskList()) {
            for (SubTask subTask : taskInfo.taskCondition.subTaskList) {
                if (subTask.taskInfo != null && subTask.taskInfo.id == taskId) {
                    // Links the sub-task to its container before returning. Asking for id 42 that
                    // sits in task 7's sub-task list returns that sub-task with parent 7.
                    subTask.taskInfo.setParent(taskInfo);
                    return subTask.taskInfo;
                }
            }
        }
        return null;
    }

    private void cacheTaskArray(TaskInfo[] array) {
        if (ContainerUtil.hasData(array)) {
            for (TaskInfo task : array) {
                cacheTask(task);
            }
        }
    }

    private void cacheTask(TaskInfo task) {
        if (task != null) {
            // A later task with the same id replaces the earlier one and is marked for rewriting.
            mTaskCache.put(task.id, task);
            mModified.add(task.id);
        }
    }

    /**
     * 从缓存中将数组中对应的Task更新
     *
     * @param array 待更新的数据
     */
    private void updateTaskArray(TaskInfo[] array) {
        if (ContainerUtil.hasData(array)) {
            for (int i = 0; i < array.length; i++) {
                // Elements are dereferenced without a null check, so the array must hold non-null
                // tasks.
                TaskInfo checkTask = mTaskCache.get(array[i].id);
                if (checkTask == null) {
                    MvLog.warn(this, "task %d:%s is not in task cache", array[i].id, array[i].name);
                } else {
                    array[i] = checkTask;
                }
            }
        }
    }

    private TaskInfo[] cachedTasksToArray() {
        TaskInfo[] taskArray = new TaskInfo[mTaskCache.size()];
        for (int i = 0, n = mTaskCache.size(); i < n; i++) {
            taskArray[i] = mTaskCache.valueAt(i);
        }
        return taskArray;
    }

    /**
     * 任务信息变化后调用,保存任务的Task缓存到本地文件缓存
     */
    private void cacheTasks() {
        mFileTask.schedule();
    }

    /**
     * 读取Task缓存
     */
    private void readTasksCache() {
        // A positive tasks_length means the indexed layout is still on disk, so it is read and
        // converted. Otherwise the per-id entries named in the saved id list are read.
        int length = mPref.getInt(TASKS_LENGTH_KEY);
        if (length > 0) {
            for (int i = 0; i < length; i++) {
                String key = TASK_KEY_PREFIX + i;
                readAndCacheTask(key);
            }
            transferArrayData(length);
        } else {
            List<Long> ids = getCachedIds();
            for (Long id : ids) {
                String key = TASK_KEY_PREFIX + id;
                readAndCacheTask(key);
            }
            // Entries just read from disk already match it, so they are not marked for rewriting.
            mModified.clear();
        }
    }

    private void readAndCacheTask(String key) {
        String jsonTask = mPref.getString(key);
        TaskInfo task = parseJsonObject(jsonTask, TaskInfo.class);
        // cacheTask skips a null result, so an entry that yields no task is simply not loaded.
        cacheTask(task);
    }

    @SuppressWarnings("unchecked")
    private List<Long> getCachedIds() {
        String strIds = mPref.getString(KEY_TASK_IDS);
        List<Long> list = parseJsonArrayAsList(strIds, Long.class);
        // Never returns null, so callers can iterate and remove without checks; an absent or
        // unparsable list gives an empty ArrayList.
        return list == null ? new ArrayList<Long>() : list;
    }

    @Override
    boolean canStore(RequestType type) {
        return SUPPORT_TYPES.contains(type);
    }

    /**
     * Detail and group requests are keyed by their id as a decimal string, e.g. TASK_DETAIL with
     * 123 gives "123". A missing id, a non-positive task id or any other type falls back to the
     * type's shared key. A category id only has to be non-null.
     */
    private static String getKey(RequestType type, Object... args) {
        String key = null;
        if (type == TASK_DETAIL) { //taskId
            Long taskId = getValue(args, 0, Long.class);
            if (taskId != null && taskId > 0) {
                key = getIdKey(taskId);
            }
        } else if (type == TASKS_OF_GROUP) { //categoryId
            Long categoryId = getValue(args, 0, Long.class);
            if (categoryId != null) {
                key = getIdKey(categoryId);
            }
        }
        return key == null ? getKeyOfType(type) : key;
    }

    private static String getIdKey(long taskId) {
        return Long.toString(taskId);
    }

    /**
     * mStart marks a pending write; schedule() either runs the write now or posts it with a delay,
     * and run() cancels any posted copy.
     */
    class CacheToFileTask implements Runnable {
        Runnable mExecutor = new Runnable() {

            @Override
            public void run() {
                // Reset first, so changes made after this snapshot schedule a new write.
                mStart = false;
                mPrevRunTime = System.currentTimeMillis();
                int n = mTaskCache.size();
                final long[] ids = new long[n];
                final List<TaskInfo> modifiedTasks = new ArrayList<>();
                // These are the ids saved last time. Removing each current id leaves only ids
                // dropped from the map, and their entries are deleted. Example: saved [1, 2, 3]
                // and a map holding 2, 3, 4 with 4 modified give: task_4 written, list "[2, 3,
                // 4]", task_1 removed.
                final List<Long> oldIds = TaskCacheManager.this.getCachedIds();
                for (int i = 0; i < n; i++) {
                    TaskInfo task = mTaskCache.valueAt(i);
                    ids[i] = task.id;
                    if (oldIds != null) {
                        oldIds.remove(task.id);
                    }
                    if (mModified.contains(task.id)) {
                        modifiedTasks.add(task);
                    }
                }
                // Cleared right after the snapshot, so ids marked later wait for the next write.
                mModified.clear();
                MvLog.debug(this, "cacheTasks, removeIds.size = %d, modified.size = %d, ids.length = %d", getSize(oldIds), modifiedTasks.size(), ids.length);
                // Only the disk writes go to the background; the map and modified set were read
                // above, before the hand-off.
                RunnableHelper.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        doCacheToFile(modifiedTasks, oldIds, ids);
                    }
                });
            }
        };
        long mPrevRunTime;
        boolean mStart;

        public void schedule() {
            if (!mStart) {
                mStart = true;
                long now = System.currentTimeMillis();
                // Example: if the last write was 3 s ago, the write is posted 10 s from now rather
                // than 7 s. If more than 10 s have passed, or nothing was ever written and
                // mPrevRunTime is still 0, it runs at once.
                if (now - mPrevRunTime > INTERVAL_TO_FILE) {
                    run();
                } else {
                    RunnableHelper.runInUIThread(this, INTERVAL_TO_FILE);
                }
            }
        }

        public boolean isScheduled() {
            return mStart;
        }

        @Override
        public void run() {
            // Cancels a delayed post, so an early direct call from onBackground is not followed by
            // a second write.
            RunnableHelper.removeFromUIThread(this);
            CacheManager.runTask(mExecutor);
        }

        void doCacheToFile(List<TaskInfo> modifiedTasks, List<Long> oldIds, long[] ids) {
            // Modified tasks are written before the new id list, and stale entries are removed
            // last.
            for (TaskInfo task : modifiedTasks) {
                mPref.setString(TASK_KEY_PREFIX + task.id, toJsonObject(task));
            }
            mPref.setString(KEY_TASK_IDS, Arrays.toString(ids));
            if (ContainerUtil.hasData(oldIds)) {
                for (Long id : oldIds) {
                    mPref.remove(TASK_KEY_PREFIX + id);
                }
            }
        }
    }
}
