/*
 * Exercises TaskUtils.updateTaskClass on small hand-built inputs: each case builds a UserTasks of
 * one or two classes, each holding one task, plus a CommonTaskResult with a single UpdatedTaskInfo
 * naming a task id, one target class id and a new state, runs the update, and then checks the
 * class list it changed in place. The four cases cover moving a task into a class that is already
 * listed, moving a class's last task into another, updating a task no class holds, and moving a
 * task to a class the list lacks. Failures are logged by AssertUtil rather than thrown.
 */
package com.xiaomi.vip.tests;

import com.xiaomi.vip.protocol.ClassifiedTasks;
import com.xiaomi.vip.protocol.CommonTaskResult;
import com.xiaomi.vip.protocol.TaskInfo;
import com.xiaomi.vip.protocol.UpdatedTaskInfo;
import com.xiaomi.vip.protocol.UserTasks;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.TaskUtils;

public class TestUpdateTaskClass {

    private static final Object TAG = "TestUpdateTaskClass";

    /**
     * Each case builds its own input from scratch, so the cases share no state and their order
     * does not matter.
     */
    public static void test() {
        testSmoke();
        testMoveLastAward();
        testInvalidTask();
        testInvalidClass();
    }

    public static void testSmoke() {
        // Local class ids; the values only need to differ, since the task moves from one to the
        // other.
        final int CLASS_NEW = 1;
        final int CLASS_ONGOING = 2;

        // 构造输入：T1 在 New, T2 在 Ongoing
        UserTasks tasks = new UserTasks();
        // Class 1 holds task 10 with state 0 and class 2 holds task 11 with state 1; each class
        // owns a one-element task array.
        tasks.classifiedTaskList = new ClassifiedTasks[2];
        tasks.classifiedTaskList[0] = new ClassifiedTasks();
        ClassifiedTasks class0 = tasks.classifiedTaskList[0];
        class0.classId = CLASS_NEW;
        class0.subTitle = "s1";
        class0.mainTitle = "m1";
        class0.taskList = new TaskInfo[1];
        class0.taskList[0] = new TaskInfo();
        class0.taskList[0].stat = 0;
        class0.taskList[0].id = 10L;
        class0.taskList[0].name = "task1";

        tasks.classifiedTaskList[1] = new ClassifiedTasks();
        class0 = tasks.classifiedTaskList[1];
        class0.classId = CLASS_ONGOING;
        class0.subTitle = "s2";
        class0.mainTitle = "m2";
        class0.taskList = new TaskInfo[1];
        class0.taskList[0] = new TaskInfo();
        class0.taskList[0].stat = 1;
        class0.taskList[0].id = 11L;
        class0.taskList[0].name = "task2";

        // 构造输入：T1 更新分类到 Ongoing
        UpdatedTaskInfo updatedTaskInfo = new UpdatedTaskInfo();
        // Task 10 moves to class 2 with state 1; classIds has one entry, so exactly one target
        // class is named.
        updatedTaskInfo.taskId = 10L;
        updatedTaskInfo.classIds = new long[1];
        updatedTaskInfo.classIds[0] = CLASS_ONGOING;
        updatedTaskInfo.stat = 1;
        CommonTaskResult commonTaskResult = new CommonTaskResult();
        commonTaskResult.updatedTaskInfos = new UpdatedTaskInfo[1];
        commonTaskResult.updatedTaskInfos[0] = updatedTaskInfo;

        // 跑
        TaskUtils.updateTaskClass(tasks, commonTaskResult);

        // 结果：T1 在 Ongoing，T2 在 Ongoing
        AssertUtil.assertEqual(tasks.classifiedTaskList.length, 1,
                "length not right : " + tasks.classifiedTaskList.length);
        // With the length check above: class 1 lost its only task and is dropped, leaving one
        // class under id 2 that holds both tasks.
        AssertUtil.assertEqual(tasks.classifiedTaskList[0].taskList.length, 2,
                "tasks num not right");
        AssertUtil.assertEqual(tasks.classifiedTaskList[0].classId, CLASS_ONGOING,
                "class ID %s is not expected %s", tasks.classifiedTaskList[0].classId, CLASS_ONGOING);

        MvLog.debug(TAG, "TEST update task class END");
    }

    /**
     * Same shape as testSmoke in the other direction: the task that moves is the last one in class
     * 2, and class 1 is the target.
     */
    public static void testMoveLastAward() {
        final int CLASS_NEW = 1;

        // 构造输入：T1 在 New, T2 在分类 2
        UserTasks tasks = new UserTasks();
        tasks.classifiedTaskList = new ClassifiedTasks[2];
        tasks.classifiedTaskList[0] = new ClassifiedTasks();
        ClassifiedTasks class0 = tasks.classifiedTaskList[0];
        class0.classId = CLASS_NEW;
        class0.subTitle = "s1";
        class0.mainTitle = "m1";
        class0.taskList = new TaskInfo[1];
        class0.taskList[0] = new TaskInfo();
        class0.taskList[0].stat = 0;
        class0.taskList[0].id = 10L;
        class0.taskList[0].name = "task1";

        tasks.classifiedTaskList[1] = new ClassifiedTasks();
        class0 = tasks.classifiedTaskList[1];
        // Task 11 starts at state 2, which the update sets to 1.
        class0.classId = 2L;
        class0.subTitle = "s2";
        class0.mainTitle = "m2";
        class0.taskList = new TaskInfo[1];
        class0.taskList[0] = new TaskInfo();
        class0.taskList[0].stat = 2;
        class0.taskList[0].id = 11L;
        class0.taskList[0].name = "task2";

        // 构造输入：T2 更新分类到 New
        UpdatedTaskInfo updatedTaskInfo = new UpdatedTaskInfo();
        // Task 11 moves into class 1, which already holds task 10.
        updatedTaskInfo.taskId = 11L;
        updatedTaskInfo.classIds = new long[1];
        updatedTaskInfo.classIds[0] = CLASS_NEW;
        updatedTaskInfo.stat = 1;
        CommonTaskResult commonTaskResult = new CommonTaskResult();
        commonTaskResult.updatedTaskInfos = new UpdatedTaskInfo[1];
        commonTaskResult.updatedTaskInfos[0] = updatedTaskInfo;

        // 跑
        TaskUtils.updateTaskClass(tasks, commonTaskResult);

        // 结果：T1 在 New，T2 在 New
        AssertUtil.assertEqual(tasks.classifiedTaskList.length, 1,
                "length not right : " + tasks.classifiedTaskList.length);
        AssertUtil.assertEqual(tasks.classifiedTaskList[0].taskList.length, 2,
                "tasks num not right");
        // taskList[0] must still be task 10 with its state 0, so the moved task is not placed
        // ahead of the one already in the target class.
        AssertUtil.assertEqual(tasks.classifiedTaskList[0].taskList[0].stat,
                0, "tasks state not right");
        AssertUtil.assertEqual(tasks.classifiedTaskList[0].classId, CLASS_NEW,
                "class ID %s is not expected %s", tasks.classifiedTaskList[0].classId, CLASS_NEW);

        MvLog.debug(TAG, "testMoveLastAward END");
    }

    /**
     * An update naming task 11, which no class holds, must leave the list exactly as built.
     */
    public static void testInvalidTask() {
        final int CLASS_NEW = 1;

        // 构造输入：T1 在 New
        UserTasks tasks = new UserTasks();
        tasks.classifiedTaskList = new ClassifiedTasks[1];
        tasks.classifiedTaskList[0] = new ClassifiedTasks();
        ClassifiedTasks class0 = tasks.classifiedTaskList[0];
        class0.classId = CLASS_NEW;
        class0.subTitle = "s1";
        class0.mainTitle = "m1";
        class0.taskList = new TaskInfo[1];
        class0.taskList[0] = new TaskInfo();
        class0.taskList[0].stat = 0;
        class0.taskList[0].id = 10L;
        class0.taskList[0].name = "task1";

        // 构造输入：操作一个无效的 task
        UpdatedTaskInfo updatedTaskInfo = new UpdatedTaskInfo();
        updatedTaskInfo.taskId = 11L;
        updatedTaskInfo.classIds = new long[1];
        updatedTaskInfo.classIds[0] = CLASS_NEW;
        updatedTaskInfo.stat = 1;
        CommonTaskResult commonTaskResult = new CommonTaskResult();
        commonTaskResult.updatedTaskInfos = new UpdatedTaskInfo[1];
        commonTaskResult.updatedTaskInfos[0] = updatedTaskInfo;

        // 跑
        TaskUtils.updateTaskClass(tasks, commonTaskResult);

        // 结果：T1 仍在 New，状态不变
        AssertUtil.assertEqual(tasks.classifiedTaskList.length, 1,
                "length not right : " + tasks.classifiedTaskList.length);
        AssertUtil.assertEqual(tasks.classifiedTaskList[0].taskList.length, 1,
                "tasks num not right");
        // State 0 shows the update's state 1 was not applied to the task that is present.
        AssertUtil.assertEqual(tasks.classifiedTaskList[0].taskList[0].stat,
                0, "tasks state not right");
        AssertUtil.assertEqual(tasks.classifiedTaskList[0].classId, CLASS_NEW,
                "class ID %s is not expected %s", tasks.classifiedTaskList[0].classId, CLASS_NEW);

        MvLog.debug(TAG, "testInvalidTask END");
    }

    /**
     * The target class 2 does not appear in the input, which lists class 1 only.
     */
    public static void testInvalidClass() {
        final int CLASS_NEW = 1;
        final int CLASS_SERVER_ASSIGNED = 2;

        // 构造输入：T1 在 New
        UserTasks tasks = new UserTasks();
        tasks.classifiedTaskList = new ClassifiedTasks[1];
        tasks.classifiedTaskList[0] = new ClassifiedTasks();
        ClassifiedTasks class0 = tasks.classifiedTaskList[0];
        class0.classId = CLASS_NEW;
        class0.subTitle = "s1";
        class0.mainTitle = "m1";
        class0.taskList = new TaskInfo[1];
        class0.taskList[0] = new TaskInfo();
        class0.taskList[0].stat = 0;
        class0.taskList[0].id = 10L;
        class0.taskList[0].name = "task1";

        // 构造输入：操作一个有效 task 到一个无效的 class
        UpdatedTaskInfo updatedTaskInfo = new UpdatedTaskInfo();
        updatedTaskInfo.taskId = 10L;
        updatedTaskInfo.classIds = new long[1];
        updatedTaskInfo.classIds[0] = CLASS_SERVER_ASSIGNED;
        updatedTaskInfo.stat = 1;
        CommonTaskResult commonTaskResult = new CommonTaskResult();
        commonTaskResult.updatedTaskInfos = new UpdatedTaskInfo[1];
        commonTaskResult.updatedTaskInfos[0] = updatedTaskInfo;

        // 跑
        TaskUtils.updateTaskClass(tasks, commonTaskResult);

        // 结果：T1 移到新分类，此时任务的状态以 commonTaskResult 为准
        AssertUtil.assertEqual(tasks.classifiedTaskList.length, 1,
                "length not right : " + tasks.classifiedTaskList.length);
        // The list keeps a single entry, now with id 2, still holding task 10, rather than growing
        // to two classes.
        AssertUtil.assertEqual(tasks.classifiedTaskList[0].taskList.length, 1,
                "tasks num not right");
        // Expected 1, the value set on updatedTaskInfo.stat, not the 0 the task was built with.
        AssertUtil.assertEqual(tasks.classifiedTaskList[0].taskList[0].stat,
                1, "tasks state not right");
        AssertUtil.assertEqual(tasks.classifiedTaskList[0].classId, CLASS_SERVER_ASSIGNED,
                "class ID %s is not expected %s", tasks.classifiedTaskList[0].classId,
                CLASS_SERVER_ASSIGNED);

        MvLog.debug(TAG, "testInvalidClass END");
    }

}
