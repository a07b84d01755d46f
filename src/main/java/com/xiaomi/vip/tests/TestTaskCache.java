/*
 * Checks that a task state written to the cache is seen by every VipModel read path. testStates
 * walks each task in VipModel.getUserTasks() and calls testState, which bumps that task's stat in
 * place, writes the task through CacheManager under RequestType.TASK_DETAIL on a worker thread,
 * then posts checkAll to the UI thread. checkAll compares the expected state against getAllTasks,
 * getTaskInfo, getUserTasks and each group list from getGroupTasks. Mismatches are logged through
 * AssertUtil rather than thrown, and an exception during the checks is caught and logged at debug
 * level.
 */
package com.xiaomi.vip.tests;

import com.xiaomi.vip.data.CacheManager;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.protocol.ClassifiedTasks;
import com.xiaomi.vip.protocol.GroupTaskListInfo;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.TargetGroupListInfo;
import com.xiaomi.vip.protocol.TaskInfo;
import com.xiaomi.vip.protocol.UserTasks;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.RunnableHelper;

public class TestTaskCache {

    private static final Object TAG = "TestTaskCache";

    public static void testStates() {
        final UserTasks info = VipModel.getUserTasks();
        if (info == null) {
            return;
        }

        final ClassifiedTasks[] list = info.classifiedTaskList;
        if (ContainerUtil.isEmpty(list)) {
            return;
        }

        for (ClassifiedTasks classifiedTasks : list) {
            if (ContainerUtil.isEmpty(classifiedTasks.taskList)) {
                continue;
            }

            for (TaskInfo task : classifiedTasks.taskList) {
                // Every task listed by getUserTasks is expected to be found by getTaskInfo, so a
                // miss is logged as an error.
                testState(task.id, true);
            }
        }
        // Logged once every check has been queued; the checks themselves run later on the UI
        // thread and log their own errors.
        MvLog.info(TAG, "Test PASS : states");
    }

    public static void testState(final long taskId, boolean mustExisted) {
        final TaskInfo info = VipModel.getTaskInfo(taskId);
        if (info == null) {
            if (mustExisted) {
                MvLog.error(TAG, "TEST Error : task %s not found", taskId);
            }
            return;
        }

        // 修改状态后写入缓存，再检查各个读取入口是否都拿到新状态
        final int newState = ++info.stat;
        RunnableHelper.runInWorkerThread(new Runnable() {

            @Override
            public void run() {
                // The UI-thread checks are posted only after cacheData returns, so they read after
                // the write.
                CacheManager.cacheData(RequestType.TASK_DETAIL, info, null);
                RunnableHelper.runInUIThread(new Runnable() {

                    @Override
                    public void run() {
                        checkAll(taskId, newState);
                    }
                });
            }
        });
    }

    private static void checkAll(long taskId, int newState) {
        try {
            // An exception in one check, e.g. a null task reaching ti.stat after assertNotNull has
            // only logged, skips every later check in this list.
            checkAllTasks(taskId, newState);
            checkSingleTask(taskId, newState);
            checkUserTasks(taskId, newState);
            checkGroupTasks(taskId, newState);
        } catch (Exception e) {
            MvLog.debug(TAG, "check task %s failed %s", taskId, e);
        }
    }

    private static void checkAllTasks(long taskId, int newState) {
        final TaskInfo[] allTasks = VipModel.getAllTasks();
        if (!ContainerUtil.hasData(allTasks)) {
            return;
        }

        // Stops at the first task with a matching id; any later entry with the same id is not
        // compared.
        for (TaskInfo taskInfo : allTasks) {
            if (taskInfo.id == taskId) {
                AssertUtil.assertEqual(taskInfo.stat, newState,
                        "getAllTasks Test Error : task %s state %s, expected state %s", taskId,
                        taskInfo.stat, newState);
                break;
            }
        }
    }

    private static void checkSingleTask(long taskId, int newState) {
        final TaskInfo ti = VipModel.getTaskInfo(taskId);
        AssertUtil.assertNotNull(ti, "getTaskInfo Test Error : task %s not found", taskId);
        AssertUtil.assertEqual(ti.stat, newState,
                "getTaskInfo Test Error : task %s state %s, expected state %s", taskId, ti.stat,
                newState);
    }

    private static void checkUserTasks(long taskId, int newState) {
        final UserTasks info = VipModel.getUserTasks();
        final TaskInfo ti = info.getTask(taskId, true);
        AssertUtil.assertNotNull(ti, "getUserTasks Test Error : task %s not found", taskId);
        AssertUtil.assertEqual(ti.stat, newState,
                "getUserTasks Test Error : task %s state %s, expected state %s", taskId, ti.stat,
                newState);
        MvLog.info(TAG, "test task %s end", taskId);
    }

    private static void checkGroupTasks(long taskId, int newState) {
        final TargetGroupListInfo groups = VipModel.getTaskGroups();
        if (groups == null || ContainerUtil.isEmpty(groups.groups)) {
            return;
        }

        // Each group's task list is fetched on its own; groups with no list or without this task
        // are skipped, so only groups holding the task are compared.
        for (TargetGroupListInfo.TargetGroupInfo groupInfo : groups.groups) {
            GroupTaskListInfo groupInfo_ = VipModel.getGroupTasks(groupInfo.groupId);
            if (groupInfo_ == null || ContainerUtil.isEmpty(groupInfo_.taskList)) {
                continue;
            }

            final TaskInfo ti_ = groupInfo_.getTask(taskId, false);
            if (ti_ == null) {
                continue;
            }

            AssertUtil.assertEqual(ti_.stat, newState,
                    "getGroupTasks Test Error : task %s state %s, expected state %s", taskId,
                    ti_.stat, newState);
        }
    }
}
