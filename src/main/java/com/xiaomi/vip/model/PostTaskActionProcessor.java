/*
 * Reacts to successful task-type responses by finding the task by id and deciding whether the task
 * list must be fetched again. The refetch itself is delegated to a listener registered by the
 * owner. A finished task with a parent, a give-up not reported as available, and any award
 * response each trigger one refetch request.
 */
package com.xiaomi.vip.model;

import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.protocol.GiveupResult;
import com.xiaomi.vip.protocol.RequestParamUtil;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.TaskInfo;
import com.xiaomi.vip.utils.MvLog;

public class PostTaskActionProcessor {

    private final RequestParamUtil mParamUtil = new RequestParamUtil();

    /**
     * May stay null, in which case refetch requests are silently dropped.
     */
    private OnSendTasksRequestListener mOnSendTasksRequestListener;

    public void setOnSendTasksRequestListener(OnSendTasksRequestListener listener) {
        mOnSendTasksRequestListener = listener;
    }

    /**
     * Null arguments, failed responses and non-task types stop here. The params are decoded into a
     * task id according to the request type, and a missing task only logs an error.
     */
    public void processResponse(RequestType type, VipResponse res, Object... params) {
        if (type == null || res == null || !res.isSuccess() || !RequestType.isTaskType(type)) {
            return;
        }

        mParamUtil.setData(type, params);
        long taskId = mParamUtil.getTaskId();
        long t = MvLog.beginTiming("find task ", taskId);

        TaskInfo task = VipModel.getTaskInfo(taskId);
        MvLog.endTiming(t, "finding task %s end", taskId);

        if (task == null) {
            MvLog.error(this, "Task not found %s", taskId);
            return;
        }

        if (type == RequestType.TASK_END) {
            onTaskEnd(task);
        } else if (type == RequestType.TASK_GIVE_UP) {
            onTaskGiveUp(res, task);
        }

        sendRequestIfNeed(type, task);
    }

    /**
     * 任务结束，如果有父任务，则重新请求数据。
     *
     * @param task 结束的任务
     */
    private void onTaskEnd(TaskInfo task) {
        if (task.getParent() != null) {
            sendTasksRequest();
        }
    }

    private void onTaskGiveUp(VipResponse res, TaskInfo task) {
        MvLog.debug(this, "onTaskGiveUp, result = %s", res.value);
        if (needRefreshOnGiveUp(res)) {
            sendTasksRequest();
        } else if (task != null) {
            // When the give-up result is available, no refetch happens and the task's stat is
            // reset locally to 0 instead.
            task.stat = 0;
        }
    }

    /**
     * Returns true unless the value is a GiveupResult with available set. For example, a
     * non-GiveupResult value or available=false both lead to a refresh.
     */
    private boolean needRefreshOnGiveUp(VipResponse res) {
        return !(res.value instanceof GiveupResult) ||
                !((GiveupResult) res.value).available;
    }

    private void sendTasksRequest() {
        if (mOnSendTasksRequestListener != null) {
            mOnSendTasksRequestListener.send();
        }
    }

    private void sendRequestIfNeed(RequestType type, TaskInfo task) {
        if (task != null && type == RequestType.TASK_AWARD) {
            MvLog.debug(this, "doFollowAction, type = %s, task.name = %s, update task", type, task.name);
            sendTasksRequest();
        }
    }

    public interface OnSendTasksRequestListener {
        public void send();
    }

}
