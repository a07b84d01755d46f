/*
 * Holds a user's tasks grouped by class, plus banners and reference tasks. Lookups search the
 * classified groups first and the reference array second, and return the first task a selector
 * accepts. The display list is built from each group's getDisplayTasks, while selector lookups
 * scan each group's taskList instead. State updates reach normal tasks only, and a changed task is
 * pushed to CacheManager.
 */
package com.xiaomi.vip.protocol;

import com.xiaomi.vip.data.CacheManager;
import com.xiaomi.vip.model.ITaskSelector;
import com.xiaomi.vip.utils.ContainerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserTasks implements IProtocol {
    public ClassifiedTasks[] classifiedTaskList;

    public BannerLinker[] banners;

    /** 已兑或者已过期的任务列表 */
    public TaskInfo[] referenceTask;

    public List<TaskInfo> getNormalTaskList() {
        // Tasks are concatenated in group order. With no groups the result is an empty list, not
        // null.
        List<TaskInfo> displayedTaskList = new ArrayList<>();
        if (ContainerUtil.hasData(classifiedTaskList)) {
            for (ClassifiedTasks classifiedTasks : classifiedTaskList) {
                displayedTaskList.addAll(classifiedTasks.getDisplayTasks());
            }
        }

        return displayedTaskList;
    }

    /**
     * Get referenced task list which need display. Referenced tasks at position 0 (hidden) are left out.
     *
     * @return the visible referenced tasks
     */
    public List<TaskInfo> getReferenceTaskList() {
        List<TaskInfo> visibleReferenceTask = new ArrayList<>();
        if (referenceTask != null) {
            for (TaskInfo aReferenceTask : referenceTask) {
                // Position 0 hides a reference task. A task without cExt sits at position 1 and
                // stays visible.
                if (!aReferenceTask.isAtPosition(0L)) {
                    visibleReferenceTask.add(aReferenceTask);
                }
            }
        }

        return visibleReferenceTask;
    }

    public boolean hasNormalTask() {
        // This builds the whole display list just to test whether it is empty.
        return !ContainerUtil.isEmpty(getNormalTaskList());
    }

    public TaskInfo findInNormalTask(ITaskSelector selector) {
        if (!ContainerUtil.isEmpty(classifiedTaskList)) {
            TaskInfo resultTask = null;
            for (ClassifiedTasks classifiedTasks : classifiedTaskList) {
                // resultTask is overwritten for every group, so the break is what keeps a match.
                // Without it, a later group's null would replace the found task.
                resultTask = findInArray(classifiedTasks.taskList, selector);
                if (resultTask != null) break;
            }

            return resultTask;
        } else {
            // A null or empty classifiedTaskList gives null.
            return null;

        }
    }

    public TaskInfo findInAllTask(ITaskSelector selector) {
        // Normal tasks win. Reference tasks are searched only when no normal task matches, so an
        // id present in both returns the normal one.
        TaskInfo task = findInNormalTask(selector);
        if (task == null) {
            task = findInArray(referenceTask, selector);
        }
        return task;
    }

    public TaskInfo getReferenceTask(final long taskId) {
        if (ContainerUtil.hasData(referenceTask)) {
            for (TaskInfo info : referenceTask) {
                if (info.id == taskId) {
                    return info;
                }
            }
        }
        return null;
    }

    protected TaskInfo findInArray(TaskInfo[] array, ITaskSelector selector) {
        if (array != null) {
            for (TaskInfo info : array) {
                // Each element is passed to the selector in array order, and the first accepted
                // one is returned. A null array gives null.
                if (selector.select(info)) {
                    return info;
                }
            }
        }
        return null;
    }

    public TaskInfo getNormalTask(final long taskId) {
        ITaskSelector selector = new ITaskSelector() {
            public boolean select(TaskInfo task) {
                return task.id == taskId;
            }
        };
        return findInNormalTask(selector);
    }

    public TaskInfo getTask(final long taskId) {
        return getTask(taskId, false);
    }

    public TaskInfo getTask(final long taskId, boolean onlyInNormalTasks) {
        ITaskSelector selector = new ITaskSelector() {
            public boolean select(TaskInfo task) {
                return task.id == taskId;
            }
        };
        // getTask(id) passes false, so it also falls back to the reference tasks.
        return onlyInNormalTasks ? findInNormalTask(selector) : findInAllTask(selector);
    }

    /**
     * Update the specified task's state.
     *
     * @param taskId
     *            the task's id which needs to update
     * @param newState
     *            the state's value
     * @return  true if the task has found it's task instance, otherwise false
     */
    public boolean updateTaskState(final long taskId, int newState) {
        boolean isUpdated = false;
        // Only normal tasks are looked up, so an id found only among reference tasks returns
        // false. true comes back even when stat already equals newState.
        TaskInfo task = getNormalTask(taskId);
        if (task != null) {
            updateTaskState(task, newState);
            isUpdated = true;
        }

        return isUpdated;
    }

    private void updateTaskState(TaskInfo task, int newState) {
        // It writes and caches only on a real change. Example: stat 1 to 1 does nothing, while 1
        // to 2 stores 2 and caches the task under TASK_DETAIL.
        if (task.stat != newState) {
            task.stat = newState;
            CacheManager.cacheData(RequestType.TASK_DETAIL, task, null);
        }
    }

    @Override
    public String toString() {
        return "UserTasks{" +
                "taskList=" + Arrays.toString(classifiedTaskList) +
                ", banners=" + Arrays.toString(banners) +
                ", referenceTask=" + Arrays.toString(referenceTask) +
                '}';
    }
}
