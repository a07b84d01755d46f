/*
 * Shared flow for task-related pushes: needNotification first refreshes task data, then lets the
 * subclass decide through isNeedNotification. The refresh patches the cached task, its TASK_DETAIL
 * cache entry and the in-memory group and user task lists, sending each patched list as a result
 * through CommandCenter. It asks the server for fresh data only when the top screen shows that
 * data and the local patch was not enough.
 */
package com.xiaomi.vip.push;

import android.content.Context;

import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.data.CacheManager;
import com.xiaomi.vip.model.CommandCenter;
import com.xiaomi.vip.model.TaskModel;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.GroupTaskListInfo;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.TaskInfo;
import com.xiaomi.vip.protocol.UserTasks;
import com.xiaomi.vip.ui.ActivityInterface;
import com.xiaomi.vip.ui.targetlist.TargetListActivity;
import com.xiaomi.vip.ui.tasklist.TaskListActivity;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.TaskUtils;

public abstract class GenericTaskPushExecutor extends AbsPushExecutor {
    private SwitchTabInfo mSwitchInfo = new SwitchTabInfo();

    protected GenericTaskPushExecutor(PushNotify notify) {
        super(notify);
    }

    /**
     * Final so that every subclass gets the data refresh before its own decision.
     */
    @Override
    public final boolean needNotification(Context context, PushNotify pushNotify, SwitchTabInfo switchInfo) {
        updateTaskData(pushNotify);
        return isNeedNotification(switchInfo, pushNotify);
    }

    private void updateTaskData(PushNotify notify) {
        RequestType requestType = null;
        ActivityInterface topAct = VipModel.getTopAct();
        MvLog.info(this, "top activity is %s when task push received.", topAct);
        // The top screen picks which list to re-request: the task list maps to group tasks, tab 0
        // of the target list to classified tasks and tab 1 to targets; any other screen gets only
        // the local update and no request.
        if (topAct instanceof TaskListActivity) {
            requestType = RequestType.TASKS_OF_GROUP;
        } else if (topAct instanceof TargetListActivity) {
            TargetListActivity tabAct = (TargetListActivity) topAct;
            if (tabAct.getCurrentTabId() == 0) {
                MvLog.info(this, "current tab is tab task");
                requestType = RequestType.CLASSIFIED_TASK;
            } else if (tabAct.getCurrentTabId() == 1) {
                MvLog.info(this, "current tab is tab targets");
                requestType = RequestType.TARGET_LIST;
            }
        } else {
            MvLog.info(this, "Update local cache and notify, succeeded %s.", updateLocalAndNotify(notify));
            return;
        }
        final VipRequest req = VipRequest.buildRequest(requestType);
        if (req.getType() == RequestType.TASKS_OF_GROUP) {
            TaskModel.logIfNoCurrentCategoryId();
            req.setParams(TaskModel.getCurrentCategoryId());
        }
        boolean updateSuc = updateLocalAndNotify(notify);
        // Request only when the local update failed, or when the target list is shown or no task id was pushed
        boolean needRequest = !((notify.taskId != 0 && requestType != RequestType.TARGET_LIST)
                && updateSuc);
        // With taskId 7, the task list on top and a successful local update, needRequest is
        // already false; with the target list on top it stays true. Group tasks are further
        // re-requested only when the notified task is in the current group list.
        if (needRequest && requestType == RequestType.TASKS_OF_GROUP) {
            GroupTaskListInfo tasks = VipModel.getCurrentGroupTasks();
            if (tasks == null || tasks.getTask(notify.taskId) == null ) {
                MvLog.info(this, "Not found in current group tasks");
                needRequest = false;
            }
        }
        // Group tasks can only be requested with a current category id
        if (needRequest && (requestType != RequestType.TASKS_OF_GROUP || TaskModel.hasCurrentCategoryId())) {
            MvLog.info(this, "to fetch data from server %s, current category %s", requestType, TaskModel.getCurrentCategoryId());
            CommandCenter.sendSimpleRequest(req.setRef(this));
        } else if (needRequest) {
            MvLog.error(this, "Arg required to request group tasks -- probably for no current category Id.");
        }
    }

    /**
     * Update local data with new state of notified task.
     * @return true if the local task lists were updated and notified, or the notified state is obsolete
     * and there is nothing else to notify; false otherwise.
     */
    private boolean updateLocalAndNotify(PushNotify notify) {
        boolean result = false;
        TaskInfo task = VipModel.getTaskInfo(notify.taskId);
        if (task == null) {
            MvLog.info(this, "Task not found %s", notify.taskId);
        } else {
            // Notified states of 2 or more also make the target list stale: it is re-requested now
            // if it is on top, otherwise flagged outdated.
            if (notify.taskState >= 2) {
                if (VipModel.getTopAct() instanceof TargetListActivity) {
                    CommandCenter.sendSimpleRequest(VipRequest.buildRequest(RequestType.TARGET_LIST).setRef(this));
                } else {
                    VipModel.setOutDatedFlag(RequestType.TARGET_LIST);
                }
            }
            // Updated task infos in the push change task classes in the user tasks, which counts
            // as something to notify even when the state itself is old.
            boolean shouldNotify = notify.endTaskResult != null && ContainerUtil.hasData(notify.endTaskResult.updatedTaskInfos);
            if (shouldNotify) {
                MvLog.info(this, "update task class for %s", notify.taskId);
                TaskUtils.updateTaskClass(VipModel.getUserTasks(), notify.endTaskResult);
            }
            // An obsolete state ends here with true only when there were no class updates; with
            // them, processing goes on.
            if (!TaskUtils.shouldUpdateState(task.stat, notify.taskState)) {
                MvLog.info(this, "Obsolete state existed state %s, notified state %s", task.stat, notify.taskState);
                if (!shouldNotify) {
                    return true;
                }
            }
            // The task detail is cached and sent as a TASK_DETAIL result, and both in-memory lists
            // are patched; the result is false when neither list contains the task.
            task.stat = notify.taskState;
            MvLog.info(this, "Update local cache for task %s and notify, task state %s", notify.taskId, notify.taskState);
            CacheManager.cacheData(RequestType.TASK_DETAIL, task, null);
            boolean groupUpdatedOK = notifyIfCanFoundIn(notify, VipModel.getCurrentGroupTasks());
            boolean allTasksUpdatedOK = notifyIfCanFoundIn(notify, VipModel.getUserTasks());
            final VipResponse res = new VipResponse(0, task);
            CommandCenter.sendResult(VipRequest.buildRequest(RequestType.TASK_DETAIL).setParams(task.id), res, null);
            result = groupUpdatedOK || allTasksUpdatedOK;
        }
        return result;
    }

    /**
     * Updates the notified task's state in the given task list and sends the list as a result.
     * @param notify notification from server
     * @param tasks group tasks/user tasks to search for
     * @return true if the task was found in the list and the result was sent
     */
    private boolean notifyIfCanFoundIn(PushNotify notify, UserTasks tasks) {
        // Returns false without sending anything when the list is missing or lacks the task;
        // otherwise the list is sent and true returned, even if the state was not newer.
        if (tasks == null) {
            return false;
        }
        TaskInfo task = tasks.getTask(notify.taskId);
        if (task == null) {
            return false;
        }
        if (TaskUtils.shouldUpdateState(task.stat, notify.taskState)) {
            tasks.updateTaskState(notify.taskId, notify.taskState);
            // Re-read so the checks below see the entry as stored after the update.
            task = tasks.getTask(notify.taskId);
        }
        if (task == null ) {
            MvLog.error(this, "program error : task not found %s", notify.taskId);
        }
        if (task != null && task.stat != notify.taskState) {
            MvLog.warn(this, "Task state not saved correctly %s %s", task.stat, notify.taskState);
        }

        // A group list is sent as a TASKS_OF_GROUP result keyed by its group id, any other list as
        // CLASSIFIED_TASK.
        boolean isGroupTasks = tasks instanceof GroupTaskListInfo;
        VipRequest req = VipRequest.buildRequest(isGroupTasks
                ? RequestType.TASKS_OF_GROUP : RequestType.CLASSIFIED_TASK);
        if (isGroupTasks) {
            req.setParams(((GroupTaskListInfo) tasks).groupId);
        }

        VipResponse res = new VipResponse(0, tasks);
        MvLog.info(this, "notify updated %s", req.getType());
        CommandCenter.sendResult(req, res, null);
        return true;
    }

    /**
     * Subclass hook called after the data refresh; its result is what needNotification returns.
     */
    protected abstract boolean isNeedNotification(SwitchTabInfo switchInfo, PushNotify pushNotify);

    @Override
    public void recordNotification(PushNotify notify, SwitchTabInfo switchInfo) {
        mSwitchInfo.copyFrom(switchInfo);
    }

    /**
     * Task pushes do nothing more when no notification is shown.
     */
    @Override
    public void onNoNotification(Context context, PushNotify pushNotify) {
    }

}
