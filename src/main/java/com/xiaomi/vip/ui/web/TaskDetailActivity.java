/*
 * Shows one task's detail in a WebView page, keeping the TaskInfo for one task id and feeding it
 * to the page's script. The id and optional task JSON come from the intent or URL args, and getUrl
 * and getPageStartJs go through getTask, which either returns a complete cached TaskInfo or
 * requests TASK_DETAIL and shows progress. Replies come back through onResponse: data replies go
 * to onTaskDetail, and request results go to onResult, which updates the page through onTaskUpdate
 * or shows award prompts and errors. Script calls such as onSubTaskClick run off the main thread
 * and may block in syncFindTask until onTaskDetail fills the waiting slot in mFindTaskMap. Only
 * one detail activity lives at a time, because a new one finishes the previous one.
 */
package com.xiaomi.vip.ui.web;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.xiaomi.vip.R;
import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.model.TaskModel;
import com.xiaomi.vip.protocol.AwardTaskInfo;
import com.xiaomi.vip.protocol.CommonTaskResult;
import com.xiaomi.vip.protocol.JsonParser;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.ResultParser;
import com.xiaomi.vip.protocol.SubTask;
import com.xiaomi.vip.protocol.TaskExtInfo;
import com.xiaomi.vip.protocol.TaskInfo;
import com.xiaomi.vip.protocol.TaskScore;
import com.xiaomi.vip.protocol.UpdatedTaskInfo;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.IntentParser;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.NumberUtils;
import com.xiaomi.vip.utils.RunnableHelper;
import com.xiaomi.vip.utils.ScanUtils;
import com.xiaomi.vip.utils.StringUtils;
import com.xiaomi.vip.utils.TaskUtils;
import com.xiaomi.vip.utils.VipUtils;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class TaskDetailActivity extends WebViewActivity {
    static final String TAG = "TaskDetailActivity";

    /**
     * Injected when the page finishes loading. If the start script declared only window.TaskId and
     * no TaskInfo, it loads the task through loadVipData and then calls initTaskPage, so the page
     * starts either way.
     */
    static final String JS_INIT = "(function(){" +
                "console.log('task detail init begin');"
                + "window.isDataReady = function() {return window.TaskInfo;};"
                + "if (!window.TaskInfo && window.TaskId) {"
                    + "var onload = function(task) {"
                        + "window.TaskInfo = task;"
                        + "window.initTaskPage();"
                    + "};"
                    + "console.log('js_init, loadVipData, taskId = ' + window.TaskId);"
                    + "loadVipData(RequestType.task_detail, window.TaskId, onload);"
                + "}"
                + "console.log('task detail init end');"
            + "})();";

    /**
     * Template filled by getTaskStrings with two localized strings. The two %s placeholders must
     * match the two arguments passed there.
     */
    static final String JS_ALL_STRING = "var VipStrings = {" +
            "taskNotCompleted: '%s'," +
            "taskCompleted: '%s'" +
            "};";

    private long mTaskId;   //mTaskId 后台数据库中的任务id
    private long mCategoryId;
    private TaskInfo mTaskInfo;
    private boolean mQueryTask;
    /**
     * Set once any request result succeeds. After that hasFullInfo stops demanding a description,
     * so getTask no longer re-requests details for tasks whose description is empty.
     */
    private boolean mLoadingTried = false;
    /**
     * Set only when getUrl falls back to the shared default page. While it is empty, a type 0
     * response for a non-custom task reloads the page.
     */
    private String mDefaultUrl;
    /**
     * Maps a task id to the pending result slot of syncFindTask. onTaskDetail removes the entry
     * and notifies the waiting thread, so each slot is answered once, and a second wait for the
     * same id replaces the first entry.
     */
    private Map<Long, AtomicReference<TaskInfo>> mFindTaskMap = ContainerUtil.createMap(0);
    /**
     * While true, dispatchTouchEvent consumes every touch. It is set when an award prompt is shown
     * and cleared on an error result or from script.
     */
    private boolean mDisableTouch;
    /**
     * Weak, so the static field does not keep a finished activity alive.
     */
    static WeakReference<TaskDetailActivity> sCurDetail;

    /**
     * Synchronized so that concurrent creations swap the reference one at a time. The previous
     * instance is finished unless it is already destroyed or is the same object, which keeps at
     * most one detail page open.
     */
    private static synchronized void replaceCurDetailInst(TaskDetailActivity newInst) {
        if (sCurDetail != null) {
            TaskDetailActivity act = sCurDetail.get();
            if (act != null && !act.isDestroyed() && act != newInst) {
                act.finish();
            }
        }
        sCurDetail = new WeakReference<>(newInst);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                replaceCurDetailInst(this);
    }

    @Override
    public void onResponse(int msgType, ResponseData res) {
        super.onResponse(msgType, res);

        // Type 3 is the message type VipMessengerClient.requestData sends with and type 2 the one
        // sendRequest uses, so data queries reach onData and request results reach onResult.
        switch (msgType) {
            case 3:
                onData(res);
                break;
            case 0:
                // Reloads only when the default page is not in use, a task is known and that task
                // is not custom.
                if (StringUtils.isEmpty(mDefaultUrl)
                        && mTaskInfo != null
                        && !mTaskInfo.isCustomTask()) {
                    loadPage();
                }
                break;
            case 2:
                onResult(res);
                break;
        }
    }

    private void onData(ResponseData res) {
        MvLog.debug(TAG, "TaskDetailActivity.onResponse, res = %s", res);
        RequestType type = JsUtils.getTypeByName(res.req.type);
        if (type == RequestType.TASK_DETAIL) {
            onTaskDetail(res);
        }
    }

    /**
     * If parsing fails, the id comes from the first request argument, so a waiting syncFindTask is
     * still woken, with null. A waiting slot takes precedence over this page's own task. Otherwise
     * complete info goes to onTaskInfo, and missing or incomplete info triggers a full TASK_DETAIL
     * request with the id and category.
     */
    private void onTaskDetail(ResponseData res) {
        TaskInfo task = JsonParser.parseJsonObject(res.getJson(), TaskInfo.class);
        long taskId;
        if (task != null) {
            taskId = task.id;
        } else {
            taskId= VipUtils.getValue(res.req.args, 0,Long.class);
        }
        AtomicReference<TaskInfo> ret = mFindTaskMap.remove(taskId);
        if (ret != null) {
            ret.set(task);
            JsUtils.notifyObject(ret);
            return;
        }

        // With needDescription true, a non-custom task counts as complete only if it has
        // description content or mLoadingTried is set.
        if (task != null && hasFullInfo(true, task)) {
            mQueryTask = false;
            onTaskInfo(task);
        } else {
            MvLog.debug(TAG, "onTaskDetail, task is null or incomplete, query %d", mTaskId);
            mMsgClient.sendRequest(RequestType.TASK_DETAIL.name(), TAG,
                    new IRequestSender.RequestParam(mTaskId, mCategoryId));
        }
    }

    /**
     * Parses the result by request type, and a successful TASK_DETAIL replaces mTaskInfo. On
     * success, give-up closes the page; task results for non-custom tasks and QR scan-end results
     * update the score, stat and page and may show the award prompt; a detail result for a custom
     * task goes to onTaskInfo. On error, only detail, task and scan requests react.
     */
    public void onResult(ResponseData res) {
        final RequestType type = JsUtils.getTypeByName(res.req.type);

        VipResponse result = ResultParser.parseResult(type, res.getJson());
        boolean isTaskDetail = (type == RequestType.TASK_DETAIL);
        // Clearing the flag lets canHideProgress return true once the detail reply arrives, even
        // when it failed.
        if (mQueryTask && isTaskDetail) {
            mQueryTask = false;
        }

        boolean isScanTask = (type == RequestType.QR_CODE_END_TASK);
        TaskInfo task = mTaskInfo;
        if (isTaskDetail && TextUtils.isEmpty(res.errMsg)) {
            task = (TaskInfo) result.value;
            mTaskInfo = task;
        }

        // Custom tasks are excluded, so their results do not push updates into the page here.
        boolean isNormalTask = RequestType.isTaskType(type) && task != null && !task.isCustomTask();
        MvLog.debug(TAG, "onResult, type = %s, isNormalTask = %s", type, isNormalTask);

        if (TextUtils.isEmpty(res.errMsg)) {
            mLoadingTried = true;
            if (type == RequestType.TASK_GIVE_UP) {
                finishActivity();
            } else if (isNormalTask || isScanTask) {
                if (result.value instanceof TaskScore && mTaskInfo != null) {
                    mTaskInfo.score = ((TaskScore) result.value).userScore;
                }
                if (result.value instanceof CommonTaskResult) {
                    updateTaskByResult((CommonTaskResult) result.value);
                }

                updateTask(task);
                handleAwardResult(type, result, isScanTask);

                showProgress(false);
            } else if (isTaskDetail) {
                onTaskInfo(task);
            }
        } else if (isTaskDetail || isNormalTask || isScanTask) {
            // Re-enables touch in case an earlier award prompt disabled it.
            disableTouch(false);

            if (isScanTask) {
                DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishActivity();
                    }
                };
                // Dismissing the dialog by back or an outside touch also closes the page, the same
                // as pressing OK.
                DialogInterface.OnDismissListener dismiss = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finishActivity();
                    }
                };
                new AlertDialog.Builder(TaskDetailActivity.this)
                        .setMessage(res.errMsg)
                        .setPositiveButton(android.R.string.ok, click)
                        .setOnDismissListener(dismiss)
                        .show();
            } else {
                showToast(res.errMsg);
            }
        }
    }

    /**
     * Only award requests and scan-end results show the prompt. For a scan result the page script
     * does not handle itself, an unfinished scanned task is opened by requesting TASK_DETAIL for
     * its id. Touch is blocked while the prompt is up, and fromAward is true only for non-scan
     * results.
     */
    private void handleAwardResult(final RequestType type, VipResponse result, boolean isScanTask)
    {
        boolean showAwardPopup = type == RequestType.TASK_AWARD || isScanTask;
        if (showAwardPopup) {
            if (isScanTask && !mIsJsHandleScanRes && result.value instanceof AwardTaskInfo) {
                AwardTaskInfo info = (AwardTaskInfo) result.value;
                if (info.taskStatus < 2) { // go to new detail page       -- < finished
                    mMsgClient.sendRequest(RequestType.TASK_DETAIL.name(), TAG,
                            new IRequestSender.RequestParam(info.taskId));
                }
            }

            disableTouch(true);

            boolean fromScan = isScanTask;
            boolean fromAward = !fromScan;
            showAwardPrompt(mTaskId, result, true, fromAward);
        }
    }

    /**
     * Update the task stat when process end requests.
     */
    private void updateTaskByResult(CommonTaskResult result) {
        if (result == null || result.updatedTaskInfos == null) {
            return;
        }

        // Only the first entry whose id matches the shown task is applied.
        for (UpdatedTaskInfo update: result.updatedTaskInfos) {
            if (update.taskId == mTaskInfo.id) {
                mTaskInfo.stat = update.stat;
                break;
            }
        }
    }

    /**
     * A null task is ignored. The page is loaded when the WebView is still blank; otherwise the
     * task is pushed into the existing page.
     */
    private void onTaskInfo(TaskInfo task) {
        if (task != null) {
            mTaskInfo = task;
            if (JsUtils.isBlank(mWebView)) {
                MvLog.debug(TAG, "onTaskInfo, loadPage");
                loadPage();
            } else {
                MvLog.debug(TAG, "onTaskInfo, updateTask");
                updateTask(mTaskInfo);
            }
        }
    }

    /**
     * Converts the task to a script object and passes it to the page's onTaskUpdate function.
     */
    private void updateTask(TaskInfo task) {
        mClient.invokeJsFunction(mWebView, null, "onTaskUpdate",
                TaskConverter.getTaskObject(task));
    }

    @Override
    void onPromptDialogCreated() {
        TaskInfo task = getTask(false);
        if (task != null && TaskUtils.isScanTask(task.cExt)) {
            ScanUtils.showProgress(this, false);
        } else {
            super.onPromptDialogCreated();
        }
    }

    @Override
    void onPromptDialogDismissed(int reason) {
        TaskInfo task = getTask(false);
        if (task != null && TaskUtils.isLotteryTask(mTaskInfo)) {
            // lottery tasks skip the default handling
        } else {
            super.onPromptDialogDismissed(reason);
        }
    }

    @Override
    boolean initWithIntentData(Intent intent) {
        super.initWithIntentData(intent);
        getIds(intent);
        if (mTaskInfo == null) {
            getStrTaskInfo(intent);
        }

        if (mTaskId == 0 && mTaskInfo != null) {
            mTaskId = mTaskInfo.id;
        }

        MvLog.debug(TAG, "TaskDetailActivity.initWithIntentData, mTaskId = %d, mTaskInfo = %s",
                mTaskId, mTaskInfo);

        return mTaskId > 0;
    }

    @Override
    void customInitWithUrl(Map<String, String> args) {
        // Missing or non-numeric values parse to 0, which leaves initWithIntentData to fall back
        // to the task JSON.
        mTaskId = NumberUtils.parseLong(args.get("task"), 0);
        mCategoryId = NumberUtils.parseLong(args.get("group"), 0);
        String taskData = args.get("taskdata");
        mTaskInfo = JsonParser.parseJsonObject(taskData, TaskInfo.class);
    }

    @Override
    String getPageStartJs() {
        return TaskConverter.getRequestTypeJs() + getInjectTask(getTask(true)) + getTaskStrings();
    }

    @Override
    String getPageFinishJs() {
        return JS_INIT;
    }

    @Override
    boolean canHideProgress() {
        return !mQueryTask;
    }

    /**
     * Gives the full declaration when the task is complete, only the id when it is known but
     * details are pending (so JS_INIT loads the task), and an empty string when neither is known.
     */
    private String getInjectTask(TaskInfo task) {
        if (task != null) {
            return TaskConverter.getTaskDeclaration(task);
        } else if (mTaskId > 0){
            return "var TaskId = " + mTaskId + ";";
        } else {
            return "";
        }
    }

    private String getTaskStrings(){
        String taskNotCompleted = getString(R.string.task_not_completed);
        String taskCompleted = getString(R.string.task_completed);
        return VipUtils.formatEnglish(JS_ALL_STRING, taskNotCompleted, taskCompleted);
    }

    private void getIds(Intent intent) {
        mTaskId = IntentParser.getLongParam(intent, "task");
        mCategoryId = IntentParser.getLongParam(intent, "group");
    }

    private void getStrTaskInfo(Intent intent) {
        String taskJson = intent.getStringExtra("VIP_TASK_INFO");
        mTaskInfo = JsonParser.parseJsonObject(taskJson, TaskInfo.class);
    }

    public long getTaskIdentifier() {
        TaskInfo taskInfo = getTask(false);
        return taskInfo == null ? 0 : taskInfo.id;
    }

    /**
     * Returns the base class value, not the task's id; getTaskIdentifier gives the id of the
     * current TaskInfo.
     */
    @Override
    public int getTaskId() {
        MvLog.warn(TAG, "You may want to call getTaskIdentifier, make sure you are calling the correct one.");
        return super.getTaskId();
    }

    /**
     * When the info is incomplete, this shows progress, sends a data request for mTaskId and
     * returns null, and the reply later arrives in onTaskDetail. Each such call sends another
     * request.
     */
    private TaskInfo getTask(boolean needDescription) {
        TaskInfo task = null;
        if (mTaskInfo != null && hasFullInfo(needDescription, mTaskInfo)) {
            task = mTaskInfo;
        } else {
            showProgress(true);
            mMsgClient.requestData(RequestType.TASK_DETAIL.name(), mTaskId);
            MvLog.debug(TAG, "getTask, mTaskInfo is null or incomplete, request data");
        }

        return task;
    }

    /**
     * Custom tasks, and any task once mLoadingTried is set, count as complete. Otherwise, with
     * needDescription, the first description entry must have content; for example, a normal task
     * with null cExt before any successful result gives false.
     */
    private boolean hasFullInfo(boolean needDescription, TaskInfo task) {
        boolean hasInfo = true;
        if (task == null) {
            hasInfo = false;
        } else if (needDescription && !mLoadingTried) {
            if (!task.isCustomTask()) {
                TaskExtInfo ext = task.cExt;
                if (ext == null
                        || !ContainerUtil.hasData(ext.description)
                        || ext.description[0] == null
                        || !ContainerUtil.hasData(ext.description[0].content)) {
                    hasInfo = false;
                }
            }
        }
        return hasInfo;
    }

    @Override
    String getUrl() {
        TaskInfo task = getTask(true);
        String url = null;

        if (task == null) {
            MvLog.debug(TAG, "Can't find task by id %d, group %d, need request", mTaskId, mCategoryId);

            mQueryTask = true;
        } else {
            MvLog.debug(TAG, "TaskDetailActivity.getUrl, task = %s", task);
            if (!TextUtils.isEmpty(task.cUrl)) {
                url = task.cUrl;
            }

            if (TextUtils.isEmpty(url)) {
                url = sDefaultTaskPage.get();
                if (url != null) {
                    mDefaultUrl = url;
                }
            }
            MvLog.debug(TAG, "open task detail, url = %s", url);
        }

        return url;
    }

    @JsApi
    public void continueTask() {
        TaskModel.handleOngoingTask(getTask(false), new TaskModel.IEndRequest() {
            @Override
            public void endTask(TaskInfo task) {
                if (task.cExt == null || !task.cExt.endByServer) {
                    mMsgClient.sendRequest(RequestType.TASK_END.name(), TAG,
                            new IRequestSender.RequestParam(task.id));
                }
            }
        });
    }

    /**
     * Runs off the main thread because handleSubTask may block in syncFindTask. With a subtask
     * list, the first subtask matching by its own task id or its embedded task's id is handled.
     * Without a list, the id must be the task's own: stat 1 continues the task and stat 0 begins
     * it.
     */
    @JsApi(isInMainThread = false)
    public void onSubTaskClick(long id) {
        TaskInfo task = mTaskInfo;
        if (task == null) {
            return;
        }
        boolean startTask = false;

        if (task.hasSubTaskList()) {
            for (SubTask subTask : task.taskCondition.subTaskList) {
                if (subTask.taskId == id || (subTask.taskInfo != null && subTask.taskInfo.id == id)) {
                    handleSubTask(subTask);
                    break;
                }
            }
        } else if (task.id == id) {
            if (task.stat == 1) {
                MvLog.debug(TAG, "start activity for %s", task);
                handleOngoingTask(task);
            } else {
                startTask = true;
            }
        }

        // Reached only from the single-task branch, since startTask stays false in the subtask
        // branch.
        if (task.stat == 0 && startTask) {
            mMsgClient.sendRequest(RequestType.TASK_BEGIN.name(), TAG,
                    new IRequestSender.RequestParam(task.id));
        }
    }

    /**
     * Uses the embedded task info or fetches it synchronously. Without a task, it falls back to
     * the subtask extension, which may launch an app. A match is acted on only while the target
     * count is 0 or not yet reached; for example, finishCount 3 with targetCount 3 is skipped.
     */
    private boolean handleSubTask(SubTask subTask) {
        boolean startTask = false;
        TaskInfo matchTask = subTask.taskInfo;
        if (matchTask == null) {
            matchTask = syncFindTask(subTask.taskId);
        }
        if (matchTask == null) {
            MvLog.debug(TAG, "no matched task, check subTask.cExt");
            startTask = checkSubTaskExtension(subTask);
        } else {
            boolean matchTaskValid = (subTask.targetCount == 0 || subTask.finishCount < subTask.targetCount)
                    && matchTask.isValid() && matchTask.stat < 2;
            if (matchTaskValid) {
                startTask = onMatchTaskValid(matchTask);
            }
        }
        return startTask;
    }

    /**
     * Throws on the main thread because it blocks until onTaskDetail fills the slot. The slot is
     * registered before the request is sent, so a fast reply cannot miss it.
     */
    private TaskInfo syncFindTask(long taskId) {
        if (VipUtils.isInMainThread()) {
            throw new IllegalStateException("syncFindTask can not be invoked in main thread");
        }
        AtomicReference<TaskInfo> ret = new AtomicReference<>();
        mFindTaskMap.put(taskId, ret);
        mMsgClient.requestData(RequestType.TASK_DETAIL.name(), taskId);
        JsUtils.waitOnObject(ret);
        return ret.get();
    }

    private boolean checkSubTaskExtension(SubTask subTask) {
        boolean startTask = false;
        if (subTask.cExt != null) {
            startTask = TaskUtils.isTaskOpenApp(subTask.cExt);
            MvLog.debug(TAG, "start activity for %s", subTask);
            TaskUtils.tryLaunchApp(this, subTask.cExt);
        }
        return startTask;
    }

    /**
     * Stat 0 sends a begin request; any other stat continues the task as ongoing.
     */
    private boolean onMatchTaskValid(TaskInfo matchTask) {
        if (matchTask.stat == 0) {
            mMsgClient.sendRequest(RequestType.TASK_BEGIN.name(), TAG,
                    new IRequestSender.RequestParam(matchTask.id));
            return false;
        } else {
            handleOngoingTask(matchTask);
            return true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sends a statistic request with the task id on every resume once the id is known.
        if (mTaskId != 0) {
            IRequestSender.RequestParam param = new IRequestSender.RequestParam(TAG)
                    .setExtraArgs("taskid", String.valueOf(mTaskId));
            mMsgClient.sendRequest(RequestType.STATISTIC.name(), TAG, param);
        }
    }

    /**
     * Posted to the UI thread because callers such as onSubTaskClick run on a background thread.
     */
    private void handleOngoingTask(final TaskInfo task) {
        RunnableHelper.runInUIThread(new Runnable() {
            @Override
            public void run() {
                TaskModel.handleOngoingTask(task);
            }
        });
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When disabled, the event is consumed and never dispatched to the views.
        return mDisableTouch || super.dispatchTouchEvent(ev);
    }

    @JsApi
    public void disableTouch(boolean disable) {
        mDisableTouch = disable;
    }
}
