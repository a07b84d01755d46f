/*
 * Reacts to finished requests about tasks. onResult sends each successful response, by its
 * RequestType, to task-list filtering, award-cache and task-class updates, state changes on the
 * cached TaskInfo, and follow-up UI or model actions. Failures go to onResultFail instead. The
 * request parameters are parsed into the shared mParamUtil first, and the helpers that need a task
 * or group id read it from there. When an award request fails with a recognised user-error state,
 * a corrective request may be sent and a CorrectItem stored per task id; a later successful task
 * request for that id removes it, a later failure consumes it, and an account change clears them
 * all.
 */
package com.xiaomi.vip.model;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.common.VipConstants;
import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.data.CacheManager;
import com.xiaomi.vip.protocol.AwardTaskInfo;
import com.xiaomi.vip.protocol.CommonTaskResult;
import com.xiaomi.vip.protocol.GroupTaskListInfo;
import com.xiaomi.vip.protocol.RequestParamUtil;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.TaskInfo;
import com.xiaomi.vip.protocol.TaskScore;
import com.xiaomi.vip.protocol.UserTasks;
import com.xiaomi.vip.utils.AnalyticUtils;
import com.xiaomi.vip.utils.AwardUtils;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.RequestHelper;
import com.xiaomi.vip.utils.RunnableHelper;
import com.xiaomi.vip.utils.TaskFilter;
import com.xiaomi.vip.utils.TaskUtils;

import java.util.concurrent.ConcurrentHashMap;

public class TaskPreProcessor extends BaseCommandProcessor {

    /**
     * Holds the parameters of the request being handled; it is overwritten at the start of every
     * onResult, so its task and group ids are only meaningful during that call.
     */
    private final RequestParamUtil mParamUtil = new RequestParamUtil();
    private final OtherEventParamUtil mEventParamUtil = new OtherEventParamUtil();
    /**
     * At most one pending correction per task id; a second put for the same id replaces the first.
     */
    private final ConcurrentHashMap<Long, CorrectItem> mCorrectRecord = new ConcurrentHashMap<>();
    private final TaskFilter mTaskFilter = new TaskFilter(true);

    @Override
    public void onAccountChange(boolean logon) {
        // The logon flag is not checked, so recorded corrections are dropped on both login and
        // logout.
        mCorrectRecord.clear();
    }

    @Override
    public void onResult(RequestType type, String params, VipResponse response, Object... requestParams) {
        // Must run before anything else here, because the logging below, onResultFail and the
        // TASK_DETAIL and TASKS_OF_GROUP handlers all read ids from mParamUtil.
        mParamUtil.setData(type, requestParams);
        if (RequestType.isTaskType(type)) {
            MvLog.debug(this, "TaskPreProcessor.onResult, type = %s, taskId = %s", type, mParamUtil.getTaskId());
        }

        if (!response.isSuccess()) {
            onResultFail(type, response, requestParams);
        } else {
            // The outdated flag for this type is cleared only on success; a failed request leaves
            // it set.
            VipModel.clearOutDatedFlag(type);

            if (type == RequestType.SPECIAL_COUNT) {
                // A successful SPECIAL_COUNT immediately chains a level-list request, with this
                // processor set as its ref.
                VipRequest request = RequestHelper.buildLevelListRequest().setRef(this);
                CommandCenter.sendSimpleRequest(request);
            } else if (type == RequestType.CLASSIFIED_TASK) {
                if (response.value != null) {
                    UserTasks userTasks = (UserTasks) response.value;
                    mTaskFilter.filterInvalidTasks(userTasks);
                }
            } else if (RequestType.isTaskType(type) || type == RequestType.QR_CODE_END_TASK) {
                // Stays 0 when a QR_CODE_END_TASK response is not an AwardTaskInfo, and the lookup
                // below then runs with id 0.
                long taskId = 0;
                if (type == RequestType.QR_CODE_END_TASK) {
                    if (response.value instanceof AwardTaskInfo) {
                        taskId = ((AwardTaskInfo) response.value).taskId;
                        updateAwardCacheIfNeed(type, response);
                    }
                } else {
                    taskId = mParamUtil.getTaskId();
                    // A successful task request for this id means its state is consistent again,
                    // so any pending correction for it is discarded.
                    mCorrectRecord.remove(taskId);
                }

                TaskInfo taskInfo = VipModel.getTaskInfo(taskId);
                // A missing task is only logged: updateTaskClassIfNeed still runs, but
                // onPostTaskActions and doFollowActions both do nothing for a null task.
                if (taskInfo == null) {
                    MvLog.warn(this, "task %s not found when processing request %s", taskId, type);
                }

                updateTaskClassIfNeed(type, response);
                onPostTaskActions(type, response, taskInfo);
                doFollowActions(type, taskInfo, response);
            } else if (type == RequestType.TASKS_OF_GROUP) {
                onTasksOfGroupUpdated(response);
            } else if (type == RequestType.TASK_DETAIL) {
                onTaskInfoUpdated(response);
            }
        }
    }

    private void updateAwardCacheIfNeed(RequestType type, VipResponse response) {
        // The instanceof test alone already rules out a null value.
        if (response.isSuccess() && response.value != null && response.value instanceof AwardTaskInfo) {
            AwardTaskInfo awardInfo = (AwardTaskInfo) response.value;
            AwardUtils.updateAwardCache(awardInfo.awards);
            MvLog.info(this, "updated task class on %s %s", type, awardInfo);
        }
    }

    private void updateTaskClassIfNeed(RequestType type, VipResponse response) {
        MvLog.info(this, "updateTaskClassIfNeed type %s, suc %b, type %s, is commonTaskResult %b",
                type, response.isSuccess(),
                response.value == null?null : response.value.getClass(),
                response.value instanceof CommonTaskResult);
        // Only responses carrying a CommonTaskResult change the task class; the log above is
        // written for every call so mismatched value types can be seen.
        if (response.isSuccess() && response.value instanceof CommonTaskResult) {
            CommonTaskResult commonTaskResult = (CommonTaskResult) response.value;
            TaskUtils.updateTaskClass(VipModel.getUserTasks(), commonTaskResult);
            MvLog.info(this, "updated task class on %s %s", type, commonTaskResult);
        }
    }

    /**
     * The type-specific handling runs before updateTaskState, so onTaskEnd's score change is
     * applied to the same TaskInfo whose state is then updated.
     */
    private void onPostTaskActions(RequestType type, VipResponse response, TaskInfo taskInfo) {
        if (taskInfo != null) {
            if (type == RequestType.TASK_BEGIN) {
                TaskUtils.recordBeginTaskId(taskInfo.id);
            } else if (type == RequestType.TASK_END) {
                onTaskEnd(response, taskInfo);
            } else if (type == RequestType.TASK_GIVE_UP) {
                onTaskGiveup(response, taskInfo);
            }
            updateTaskState(type, taskInfo);
        }
    }

    private void onTaskInfoUpdated(VipResponse response) {
        final long taskId = mParamUtil.getTaskId();
        if (response.isSuccess()) {
            final TaskInfo taskInfo = (TaskInfo) response.value;

            // A mismatch between requested and returned ids is only logged; the response is not
            // rejected.
            if (taskId != taskInfo.id) {
                MvLog.info(this, "task id inconsistency : param task id %s != response task id %s", taskId, taskInfo.id);
            }
        } else {
            MvLog.info(this, "failed to update task info %s", taskId);
        }
    }

    private void onTasksOfGroupUpdated(VipResponse response) {
        final long groupId = mParamUtil.getGroupId();
        if (response.isSuccess()) {
            GroupTaskListInfo groupTaskListInfo = (GroupTaskListInfo) response.value;
            // Group task lists go through the same invalid-task filter as CLASSIFIED_TASK results.
            mTaskFilter.filterInvalidTasks(groupTaskListInfo);

            if (groupId != groupTaskListInfo.groupId) {
                MvLog.info(this, "group id inconsistency : param group id %s != response group id %s", groupId, groupTaskListInfo.groupId);
            }
        } else {
            MvLog.info(this, "failed to update tasks of group %s", groupId);
        }
    }

    private void onResultFail(RequestType type, VipResponse response, Object... requestParams) {
        if (RequestType.isTaskType(type)) {
            long taskId = mParamUtil.getTaskId();
            MvLog.debug(this, "TaskPreProcessor.onResult, request fail, taskId = %d, type = %s, res = %s",
                    taskId, type, response);

            // remove both reads and consumes the correction, so a recorded item affects at most
            // one later failure.
            CorrectItem correctItem = mCorrectRecord.remove(taskId);
            if (correctItem != null) {
                // Example: after an award failure records a TASK_AWARD item, a failing TASK_END
                // for the same id stops downstream processing and replays a Result event as
                // TASK_AWARD with the original params and this failure response.
                if (type != correctItem.type) {
                    breakFollowingProcess();
                    CommandCenter.sendEventToVipProcessor(CommandType.Result,
                            VipRequest.buildRequest(correctItem.type).setParams(requestParams),
                            response);
                }
                MvLog.warn(this, "task state is incorrect, but we don't know which one to correct");
            } else if (VipConstants.isUserErrorOfTaskState(response.state)) {
                correctTaskStateByUserError(type, response, mParamUtil.getTaskId(), requestParams);
            }
        }
    }

    private void onTaskEnd(VipResponse response, TaskInfo taskInfo) {
        if (taskInfo == null) {
            MvLog.error(this, "onTaskEnd : Task not given %s", response.value);
            return;
        }

        // Undoes the begin-id record made on TASK_BEGIN in onPostTaskActions.
        TaskUtils.removeBeginTaskId(taskInfo.id);

        cancelAppMonitor(taskInfo);

        if (response.value instanceof TaskScore) {
            TaskScore taskScore = (TaskScore) response.value;
            // Example: if the cached score is 10 and the response reports 15, the task is set to
            // 15 and then cached and pushed to the UI; equal scores cause no write.
            if (taskInfo.getScore() != taskScore.userScore) {
                MvLog.info(this, "update task score to %s", taskScore.userScore);
                // update task score, cache it and notify UI
                taskInfo.setScore(taskScore.userScore);
                saveTasksDataAndNotify(taskInfo);
            }
        }
    }

    private void onTaskGiveup(VipResponse response, TaskInfo taskInfo) {
        MvLog.debug(this, "TaskPreProcessor.onResult, TASK_GIVE_UP, result = %s", response.value);

        // taskInfo is not null-checked here; the only caller passes it after its own null check.
        if (taskInfo.hasExtraDownload()) {
            ApkDownloader.cancelDownload(taskInfo.cExt);
        }

        cancelAppMonitor(taskInfo);

        // The give-up action string is used as an Intent action to stop a service; a failure is
        // logged and does not abort the rest of the result handling.
        if (taskInfo.hasAction() && !TextUtils.isEmpty(taskInfo.cExt.action.giveupAction)) {
            Context context = MiVipAppDelegate.getApp();
            try {
                context.stopService(new Intent(taskInfo.cExt.action.giveupAction));
            } catch (Exception e) {
                MvLog.error(this, "exception happened on stopService for %s, %s",
                        taskInfo.cExt.action.giveupAction, e);
            }
        }
    }

    @Override
    public void onOtherEvent(Command cmd) {
        mEventParamUtil.setCommand(cmd);

        // Only app-monitor events are handled; other event types are ignored after their
        // parameters are read.
        if (cmd.type == CommandType.AppMonitorEvent) {
            TaskModel.onAppChangeEvent(
                    mEventParamUtil.getPackageName(),
                    mEventParamUtil.getPackageChangeType());
        }
    }

    private void cancelAppMonitor(TaskInfo taskInfo) {
        if (taskInfo != null && taskInfo.cExt != null) {
            TaskModel.stopAppLaunchChecker(taskInfo.cExt.app);
        }
    }

    /**
     * Only TASK_AWARD failures with the two states below are handled; for every other type or
     * state nothing is recorded and just a warning is logged. A true ignoreAutoRecover means a
     * correction item is stored.
     */
    private void correctTaskStateByUserError(RequestType type, VipResponse response, long taskId, Object... requestParams) {
        boolean ignoreAutoRecover = false;
        if (type == RequestType.TASK_AWARD) {
            switch (response.state) {
                // For this state, processing of the failure is stopped and a Result event for the
                // same type and task id is sent with a fresh VipResponse(0) in its place.
                case 13335:
                    breakFollowingProcess();
                    CommandCenter.sendEventToVipProcessor(
                            CommandType.Result,
                            VipRequest.buildRequest(type).setParams(taskId),
                            new VipResponse(0));
                    break;
                // For this state, a correction item is recorded only when tryEndTaskAndTakeAward
                // actually resent the request.
                case 13336:
                    //如果是end类型的任务则尝试补end
                    if(tryEndTaskAndTakeAward(taskId)) {
                        ignoreAutoRecover = true; // 返回true则记录纠正项
                    } else {
                        ignoreAutoRecover = false;
                    }
                    break;
                default:
            }
        }

        if (!ignoreAutoRecover) {
            MvLog.warn(this, "Ignore refresh task");
        } else {
            MvLog.debug(this, "correctTaskStateByUserError, record correct item, taskId = %d, type = %s", taskId, type);
            mCorrectRecord.put(taskId, new CorrectItem(type, requestParams));
        }
    }

    /**
     * 对 end 类型的任务补一个 end 前导请求后重新请求 award
     *
     * @return 是否进行了修复工作
     */
    private boolean tryEndTaskAndTakeAward(long taskId) {
        boolean result = false;
        TaskInfo taskInfo = VipModel.getTaskInfo(taskId);
        if (taskInfo != null && taskInfo.cExt != null && taskInfo.cExt.action != null
                && "end".equals(taskInfo.cExt.action.command)) {
            MvLog.debug(this, "tryEndTaskAndTakeAward");
            // The current failure is stopped before the replacement award request is sent,
            // carrying TASK_END for the same id as its depend request.
            breakFollowingProcess();
            // 直接抛一个带'前导任务'的 request 回去
            CommandCenter.sendSimpleRequest(
                    VipRequest.buildRequest(RequestType.TASK_AWARD)
                            .setParams(taskId)
                            .addDependRequest(RequestType.TASK_END, taskId));
            result = true;
        }
        return result;
    }

    /**
     * Keeps the request type and the raw parameters of the request that triggered a correction, so
     * onResultFail can rebuild a Result event for it.
     */
    private static class CorrectItem {
        public RequestType type;
        public Object[] requestParams;

        public CorrectItem(RequestType t, Object... params) {
            this.type = t;
            this.requestParams = params;
        }
    }

    private void updateTaskState(RequestType type, TaskInfo taskInfo) {
        int state = -1;
        // BEGIN maps to 1, END to 2, AWARD to 0 for lottery tasks or 4 otherwise; any other type
        // leaves -1, which doUpdateTaskState ignores.
        switch (type) {
            case TASK_BEGIN:
                state = 1;
                break;
            case TASK_END:
                state = 2;
                break;
            case TASK_AWARD:
                if(TaskUtils.isLotteryTask(taskInfo)) {
                    state = 0;
                } else {
                    state = 4;
                }
                break;
            default:
                break;
        }

        doUpdateTaskState(state, taskInfo);
    }

    private void doUpdateTaskState(int state, TaskInfo taskInfo) {
        // Skips when the state is unchanged, so repeated results cause no cache write or UI
        // notification.
        if (state != -1
                && taskInfo != null
                && taskInfo.stat != state) {
            TaskFilter.logUpdateState(taskInfo, state, "self");
            taskInfo.stat = state;
            TaskInfo rootTask = taskInfo.getParent();

            // 子任务状态小于 2 时，将状态为 0 的父任务置为 1
            if (state < 2
                    && rootTask != null
                    && rootTask.stat == 0
                    ) {
                TaskFilter.logUpdateState(rootTask, 1, "parent task");
                rootTask.stat = 1;
            }

            MvLog.debug(this, "doUpdateTaskState, taskId = %d, task.name = %s, state = %d",
                    taskInfo.id, taskInfo.name, state);

            // When a parent exists, the parent is saved and notified instead of the child itself.
            saveTasksDataAndNotify(rootTask == null ? taskInfo : rootTask);
        }
    }

    private void saveTasksDataAndNotify(TaskInfo taskInfo) {
        if (taskInfo != null) {
            // Caches the task as TASK_DETAIL, notifies that type, then notifies the containing
            // list under TASKS_OF_GROUP for group lists and CLASSIFIED_TASK otherwise.
            CacheManager.cacheData(RequestType.TASK_DETAIL, taskInfo, null);
            CommandCenter.notifyUIDataUpdated(RequestType.TASK_DETAIL, taskInfo);
            UserTasks userTasks = VipModel.getUserTasks(taskInfo.id);
            if (userTasks != null) {
                CommandCenter.notifyUIDataUpdated(userTasks instanceof GroupTaskListInfo? RequestType.TASKS_OF_GROUP:  RequestType.CLASSIFIED_TASK, userTasks);
            }
        }
    }

    private void doFollowActions(RequestType type, final TaskInfo taskInfo, VipResponse response) {
        if (taskInfo == null) {
            return;
        }
        AwardTaskInfo awardTaskInfo;
        switch (type) {
            case TASK_BEGIN:
                // If checkAndEndShortcutTask does not handle the task, the ongoing-task handling
                // is posted to the UI thread; taskInfo is final so the Runnable can capture it.
                if (!TaskModel.checkAndEndShortcutTask(taskInfo)) {
                    RunnableHelper.runInUIThread(new Runnable() {
                        @Override
                        public void run() {
                            TaskModel.handleOngoingTask(taskInfo);
                        }
                    });
                }

                // The click is reported on every successful begin, whichever branch was taken
                // above.
                AnalyticUtils.reportClick(taskInfo, true);
                break;
            case QR_CODE_END_TASK:
                if (response.value instanceof AwardTaskInfo) {
                    // The state comes straight from the server's taskStatus rather than the fixed
                    // mapping in updateTaskState, and this case has no break, so it continues into
                    // the TASK_AWARD user-info refresh.
                    doUpdateTaskState(((AwardTaskInfo) response.value).taskStatus, taskInfo);
                }
            case TASK_AWARD:
                if (response.value instanceof AwardTaskInfo) {
                    awardTaskInfo = (AwardTaskInfo) response.value;
                    // refresh user info
                    if (awardTaskInfo.userInfo != null) {
                        // When the award response carries user info, it is stored and a USER_INFO
                        // change is notified.
                        CommandCenter.updateAndNotifyDataChange(RequestType.USER_INFO, awardTaskInfo.userInfo);
                    }
                }
                break;
        }
    }
}
