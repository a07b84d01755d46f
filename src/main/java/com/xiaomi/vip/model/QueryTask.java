/*
 * Runs one request after its dependency requests on a background thread, with at most two tasks
 * running at once. start() either launches the task or queues it, and each finished run frees its
 * slot and launches the oldest waiting task. Dependencies run first in order, and the first
 * failure ends the run and is reported for the main request. Every executed request is reported to
 * the listener. Requests are retried on state 1001, and a result is replaced with 1006 when the
 * signed-in user changes mid-request.
 */
package com.xiaomi.vip.model;

import android.os.SystemClock;

import com.xiaomi.vip.common.VipConstants;
import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.protocol.RequestBuilder;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.ResultParser;
import com.xiaomi.vip.utils.AccountHelper;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.RunnableHelper;
import com.xiaomi.vip.utils.StringUtils;
import com.xiaomi.vip.utils.VipUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class QueryTask implements Runnable {
    private static final long RETRY_WAIT = TimeUnit.SECONDS.toMillis(5);
    /**
     * FIFO of tasks waiting for a slot, guarded by the class lock just like sTaskCount.
     */
    private static final List<QueryTask> sWaitQueue = new ArrayList<QueryTask>();

    /**
     * Number of tasks that currently hold a slot.
     */
    private static int sTaskCount = 0;
    private static final int MAX_TASK_COUNT = 2;

    private final OnQueryResult mListener;
    private final VipRequest mRequest;
    /**
     * Set in start() on the caller's thread and read in run() on a background thread, hence
     * volatile.
     */
    private volatile long mDelay = 0;

    public interface OnQueryResult {
        public void onQueryCompleted(VipRequest req, VipResponse res, String json);
    }

    public QueryTask(VipRequest request, OnQueryResult resultListener) {
        mRequest = request;
        mListener = resultListener;
    }

    public void start(long delay) {
        mDelay = delay;
        doStart(this);
    }

    @Override
    public void run() {
        if (mRequest == null) {
            return;
        }

        // The delay is slept inside the slot, so a delayed task still counts as one of the two
        // running tasks.
        if (mDelay > 0) {
            SystemClock.sleep(mDelay);
        }

        VipResponse failRes = null;
        try {
            for (VipRequest req : mRequest.getDependRequests()) {
                // Dependencies that report they will not be sent are skipped rather than treated
                // as failures.
                if (!req.willBeSent()) {
                    continue;
                }
                VipResponse res = executeRequest(req);
                if (!res.isSuccess()) {
                    failRes = res;
                    break;
                }
            }

            if (failRes == null) {
                executeRequest(mRequest);
            } else if (mListener != null) {
                mListener.onQueryCompleted(mRequest, failRes, null);
            }
        } finally {
            // Runs on every path to release the slot, even when an exception is thrown above.
            onQueryComplete();
        }
    }

    /**
     * Even with a free slot, a waiting task goes before the new one, which joins the tail of the
     * queue, so tasks run in start order.
     */
    private static synchronized void doStart(QueryTask task) {
        if (sTaskCount >= MAX_TASK_COUNT) {
            sWaitQueue.add(task);
        } else {
            sTaskCount++;
            if (sWaitQueue.isEmpty()) {
                runQueryTask(task);
            } else {
                QueryTask peekedTask = sWaitQueue.remove(0);
                runQueryTask(peekedTask);
                sWaitQueue.add(task);
            }
        }
    }

    /**
     * Runs when a task finishes, freeing its slot and starting the oldest queued task in it.
     */
    private static synchronized void onQueryComplete() {
        if (sTaskCount > 0) {
            sTaskCount--;
        }

        if (sTaskCount < MAX_TASK_COUNT && !sWaitQueue.isEmpty()) {
            sTaskCount++;
            QueryTask task = sWaitQueue.remove(0);
            runQueryTask(task);
        }
    }

    private static void runQueryTask(QueryTask task) {
        RunnableHelper.runInBackground(task);
    }

    /**
     * Refuses the main thread because this method sleeps between retries and waits on req.execute.
     */
    private VipResponse executeRequest(VipRequest param) {
        if (VipUtils.isInMainThread()) {
            throw new IllegalStateException("QueryTask.executeRequest can not run in main thread");
        }

        Request req = RequestBuilder.build(param);
        int retry = 0;
        VipResponse vipRes = null;
        boolean interrupted = false;
        String json = null;
        String id = AccountHelper.getCurUserId();
        // With no built request or no signed-in user, nothing is sent and the result becomes 1006
        // below.
        if (req != null && StringUtils.hasData(id)) {
            do {
                // The back-off grows linearly, so the second attempt waits 5 s and the third waits
                // 10 s. Retries continue only while the state is 1001 and param.canRetry allows
                // the count.
                if (retry > 0) {
                    SystemClock.sleep(retry * RETRY_WAIT);
                }

                json = req.execute();
                MvLog.debug(this, "QueryTask, type = %s, json = %s", req.type, json);

                vipRes = ResultParser.parseResult(req.type, json);
                MvLog.info(this, "QueryTask, type = %s, res state = %d, %s", req.type, (vipRes != null) ? Integer.valueOf(vipRes.state) : "-1",
                        vipRes != null && vipRes.isSuccess() ? "successful" : ("failed" + (vipRes == null ? "" : ", " + vipRes.errMsg)));

                if (vipRes != null) {
                    tryCorrectUserError(vipRes, param);
                }
                retry++;
            } while (vipRes != null && vipRes.state == 1001 && param.canRetry(retry));

            // Compares against the user id read before sending, so a logout or account switch in
            // between marks the result as interrupted.
            String curId = AccountHelper.getCurUserId();
            interrupted = StringUtils.isEmpty(curId) || !StringUtils.equals(curId, id);
        }

        if (vipRes == null || interrupted) {
            vipRes = new VipResponse(1006);
        }

        if (mListener != null) {
            mListener.onQueryCompleted(param, vipRes, json);
        }
        return vipRes;
    }

    /**
     * Resets the state to 0 for a begin request answered with 13334 or an end request answered
     * with 13337, but only when that state counts as a task-state user error.
     */
    private void tryCorrectUserError(VipResponse res, VipRequest req) {
        if (!res.isSuccess() && VipConstants.isUserErrorOfTaskState(res.state)) {
            RequestType type = req.getType();
            boolean alreadyStarted = res.state == 13334 && type == RequestType.TASK_BEGIN;
            boolean alreadyEnded = res.state == 13337 && type == RequestType.TASK_END;
            if (alreadyStarted || alreadyEnded) {
                MvLog.debug(this, "correct user error, type = %s, code = %d", type, res.state);
                res.state = 0;
            }
        }
    }
}
