/*
 * Shows one task's detail page in a WebView and lets the page drive native behaviour through a
 * JavaScript bridge. onCreate reads the task id, reuses or creates a shared WebView, and attaches
 * the WebClient and bridge. After a 200 ms delay, refreshPage loads either the bundled
 * task_detail.html or the task's custom URL. Methods marked @JsApi are what the page calls to send
 * requests, show dialogs, toggle the shake sensor or run HTTP calls; results return through
 * onResult or bridge callbacks. mJsDialog and mDialogInputView hold the latest showDialog's state
 * until its button click hands the result to the bridge.
 */
package com.xiaomi.vip.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.xiaomi.accountsdk.utils.EasyMap;
import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.R;
import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.model.ServerManager;
import com.xiaomi.vip.model.TaskModel;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.JsonParser;
import com.xiaomi.vip.protocol.RequestBuilder;
import com.xiaomi.vip.protocol.RequestParamUtil;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.SubTask;
import com.xiaomi.vip.protocol.TaskInfo;
import com.xiaomi.vip.protocol.TaskType;
import com.xiaomi.vip.utils.AuthHttpRequest;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.RunnableHelper;
import com.xiaomi.vip.utils.SensorUtil;
import com.xiaomi.vip.utils.TaskUtils;
import com.xiaomi.vip.utils.ToastUtil;
import com.xiaomi.vip.utils.VipUtils;

import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import miui.app.AlertDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskDetailActivity extends BaseActivity {
    /**
     * Shared across instances so a later TaskDetailActivity reuses the same WebView; the soft
     * reference lets the system reclaim it under memory pressure, after which onCreate builds a
     * new one.
     */
    private static SoftReference<WebView> sWebViewCache = null;
    private final VipJsBridge mJsBridge = new VipJsBridge(this);
    private final WebClient mClient = new WebClient(mJsBridge);
    private JsDialogBuilder mJsDialog;
    private WebView mWebView;
    private FrameLayout mWebViewContainer;
    /**
     * Last task status read by refreshPage, -1 until a task is loaded; statuses 0 and 2 pick
     * TASK_BEGIN and TASK_AWARD as the watched type.
     */
    private int mTaskState = -1;
    private int mTaskId;
    /**
     * Written by refreshPage and by page-initiated sendRequest calls.
     */
    private RequestType mWatchType;
    private EditText mDialogInputView;
    private SensorUtil mSensor;
    private TaskSelectDialog mTaskDialog;
    private View mProgress;
    private boolean mIsCustomTask;
    private DialogInterface.OnClickListener mDialogClick = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // Both dialog buttons share this listener and which tells them apart; an empty input
            // confirmed with the positive button only shows a toast and reports nothing, so the
            // dialog result is passed on only for a cancel or non-empty text.
            boolean ok = which == DialogInterface.BUTTON_POSITIVE;
            boolean resultValid = true;
            String result = "";
            // mDialogInputView is null when the last dialog had no input, so result stays an empty
            // string.
            if (mJsDialog.useInput && mDialogInputView != null) {
                result = mDialogInputView.getText().toString();
                if (ok && TextUtils.isEmpty(result)) {
                    resultValid = false;
                    ToastUtil.show(R.string.vip_dialog_input_empty);
                }
            }
            if (resultValid) {
                mJsBridge.onDialogResult(ok, result);
            }
        }
    };

    @Override
    public void onResult(RequestType type, VipResponse res, Object... requestParams) {
        // Each response is first recorded in the shared RequestParamUtil so getTaskId below tells
        // which task it concerned, then forwarded to the web worker.
        RequestParamUtil paramUtil = requestParamUtil();
        paramUtil.setData(type, requestParams);
        mJsBridge.passResultToWebWorker(type, res);

        if (res.isSuccess()) {
            // Task-related successes push the freshly cached TaskInfo to the page; non-custom
            // tasks that don't match the empty type string also get a full page refresh.
            if (RequestType.TaskTypes.contains(type) || type == RequestType.USER_TASK) {
                TaskInfo task = VipModel.getTaskInfo(mTaskId);
                if (task != null) {
                    mJsBridge.onTaskUpdated(task);
                    if (!task.isCustomTask() && !TaskType.isTaskTypeMatch(task, "")) {
                        mJsBridge.refreshPage();
                    }
                }
            }
            // Giving up the displayed task closes the screen; a give-up for another task id leaves
            // it open.
            if (type == RequestType.TASK_GIVE_UP && res.isSuccess()) {
                if (paramUtil.getTaskId() == mTaskId) {
                    finish();
                }
            }
        } else {
            ToastUtil.show(res.errMsg);
        }

        // USER_TASK responses are not passed to onVipResult; when the activity is not shown, a
        // successful award for this task finishes it.
        if (type != RequestType.USER_TASK) {
            mJsBridge.onVipResult(type, res);
            if (res.isSuccess() && !isShown()) {
                if (type == RequestType.TASK_AWARD && paramUtil.getTaskId() == mTaskId) {
                    finish();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id arrives as an int extra or, when that is absent or 0, as a digit string, e.g.
        // "42" becomes 42; anything else finishes the activity before a layout is set.
        mTaskId = getIntent().getIntExtra("VIP_TASK_ID", 0);
        if (mTaskId == 0) {
            String strId = getIntent().getStringExtra("VIP_TASK_ID");
            if (TextUtils.isEmpty(strId) || !TextUtils.isDigitsOnly(strId)) {
                MvLog.warn(this, "No task id for TaskDetailAvtivity");
                finish();
                return;
            }
            mTaskId = Integer.valueOf(strId);
        }
        setContentView(R.layout.task_detail);

        if (sWebViewCache != null) {
            mWebView = sWebViewCache.get();
        }
        // A cached WebView still attached to an earlier container is detached first, since a view
        // can have only one parent.
        if (mWebView == null) {
            // Built on the application context so the cached view holds no reference to this
            // activity after it is destroyed; text zoom is pinned to 100% so system font scaling
            // does not resize the page.
            mWebView = new WebView(MiVipAppDelegate.getApp());
            WebSettings settings = mWebView.getSettings();
            settings.setTextZoom(100);
            settings.setAllowUniversalAccessFromFileURLs(false);
            sWebViewCache = new SoftReference<WebView>(mWebView);
        } else if (mWebView.getParent() != null) {
            ((ViewGroup) (mWebView.getParent())).removeView(mWebView);
        }

        mWebViewContainer = (FrameLayout) findViewById(R.id.webview_container);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        mWebViewContainer.addView(mWebView, params);
        mWebView.setWebViewClient(mClient);
        mJsBridge.attachToWebView(mWebView);

        mProgress = findViewById(R.id.progress_container);

        // Page loading is posted 200 ms later on the UI thread, after the container and bridge are
        // set up.
        RunnableHelper.runInUIThread(new Runnable() {
            public void run() {
                refreshPage();
            }
        }, 200);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the shake sensor and bridge, detaches the shared WebView from this container, then
        // resets it for the next instance.
        if (mSensor != null) {
            mSensor.stop();
        }
        mJsBridge.stop();
        if (mWebViewContainer != null) {
            mWebViewContainer.removeAllViews();
        }
        if (mWebView != null) {
            clearWebView();
        }
    }

    @Override
    public void onBackPressed() {
        // The page gets first chance at Back; the activity closes only when the bridge reports it
        // unhandled.
        if (mJsBridge.handleBackPressed()) {
            return;
        } else {
            super.onBackPressed();
        }
    }

    private void clearWebView() {
        // Leaves the cached WebView on about:blank with history and cache cleared and no client;
        // onCreate attaches a new client before reuse.
        mWebView.setWebViewClient(null);
        mWebView.clearHistory();
        mWebView.clearCache(true);
        mWebView.loadUrl("about:blank");
    }

    private void refreshPage() {
        TaskInfo task = VipModel.getTaskInfo(mTaskId, false);
        // A task missing from VipModel finishes the activity instead of loading a page.
        if (task == null) {
            MvLog.warn(this, "Can't find task by id %d, finish current activity", mTaskId);
            finish();
            return;
        }

        // Bridge state is reset before this task's info is injected.
        mJsBridge.reset();
        if (task.hasSubTaskList()) {
            mTaskDialog = new TaskSelectDialog(this, task);
        }
        mTaskState = task.stat;
        // Any status other than 0 or 2 leaves mWatchType as it was.
        if (mTaskState == 0) {
            mWatchType = RequestType.TASK_BEGIN;
        } else if (mTaskState == 2) {
            mWatchType = RequestType.TASK_AWARD;
        }
        mJsBridge.injectTaskInfo(task);

        String url = "file:///android_asset/task_detail.html";
        // A task with a cUrl loads that page and shows the progress overlay until the page calls
        // initFinished or showProgress(false).
        if (!TextUtils.isEmpty(task.cUrl)) {
            url = task.cUrl;
            mIsCustomTask = true;
            mProgress.setVisibility(View.VISIBLE);
        }
        MvLog.debug("open task detail, url = %s", url);
        mWebView.loadUrl(url);
    }

    @JsApi
    public void enableWebWorker(boolean enable) {
        mJsBridge.enableWebWorker(enable);
    }

    @JsApi
    public void enableJsExecution(boolean enabled) {
        mJsBridge.enableJsExecution(enabled);
    }

    @JsApi
    public void initFinished() {
        // Hides the overlay shown while a custom page loads.
        mProgress.setVisibility(View.GONE);
        mJsBridge.initTaskFinished();
    }

    @JsApi
    public void showProgress(boolean show) {
        mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @JsApi
    public void continueTask(int taskId) {
        // Uses the task id the page passes, not mTaskId.
        TaskModel.handleOngoingTask(VipModel.getTaskInfo(taskId));
    }

    @JsApi
    public void finishActivity() {
        finish();
    }

    @JsApi
    public void activityOnBackPressed() {
        // Calls the superclass directly, so the bridge's back handling in onBackPressed is not
        // consulted.
        super.onBackPressed();
    }

    @JsApi
    public void showToast(String info, Object... args) {
        // The page's arguments are formatted into info by VipUtils.formatEnglish before display.
        ToastUtil.show(VipUtils.formatEnglish(info, args));
    }

    @JsApi
    public void loadVipData(String typeName, Object... params) {
        // typeName must equal a RequestType enum name exactly; an unknown name does nothing.
        for (RequestType type : RequestType.values()) {
            if (TextUtils.equals(type.name(), typeName)) {
                mJsBridge.loadVipData(type, params);
                break;
            }
        }
    }

    @JsApi
    public void sendRequest(String typeName, Object... params) {
        MvLog.debug(this, "sendRequest, typeName = %s, params = %s", typeName, Arrays.toString(params));
        VipRequest req = null;
        // A matching name also becomes mWatchType and the request is tagged with this activity via
        // setRef; an unknown name sends nothing.
        for (RequestType type : RequestType.values()) {
            if (type.name().equals(typeName)) {
                mWatchType = type;
                req = VipRequest.buildRequest(type).setParams(params).setRef(this);
                break;
            }
        }
        if (req != null) {
            sendRequest(req);
        }
    }

    @JsApi
    public void enableSensor(boolean enable) {
        // Created lazily on first call and kept; each shake count change is sent to the page's
        // "sensor" callback, and calling with false first still creates it and then stops it.
        if (mSensor == null) {
            mSensor = new SensorUtil(this, new SensorUtil.VipSensorListener() {
                @Override
                public void onShakeCountChange(int count) {
                    mJsBridge.invokeJsCallback("sensor", count);
                }
            });
        }
        if (enable) {
            mSensor.start();
        } else {
            mSensor.stop();
        }
    }

    @JsApi
    public void showDialog(String json) {
        if (isActivityDestroyed()) {
            return;
        }

        // The parsed builder stays in mJsDialog for mDialogClick to read when a button is pressed.
        mJsDialog = JsonParser.parseJsonObject(json, JsDialogBuilder.class);
        if (mJsDialog == null) {
            MvLog.warn(this, "showDialog, wrong json: %s", json);
            return;
        }
        MvLog.debug(this, "showDialog, %s", mJsDialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(mJsDialog.title);
        // Missing button texts fall back to the platform OK and Cancel strings.
        String posButtonText = TextUtils.isEmpty(mJsDialog.posText) ? getString(android.R.string.ok) : mJsDialog.posText;
        String negButtonText = TextUtils.isEmpty(mJsDialog.negText) ? getString(android.R.string.cancel) : mJsDialog.negText;
        builder.setPositiveButton(posButtonText, mDialogClick).setNegativeButton(negButtonText, mDialogClick);

        View dialogView = View.inflate(this, R.layout.js_builder_dialog, null);
        // show lead Message
        TextView leadView = (TextView) dialogView.findViewById(R.id.js_lead_message);
        TextView inputCaptionView = (TextView) dialogView.findViewById(R.id.input_caption);
        EditText inputView = (EditText) dialogView.findViewById(R.id.dialog_input);
        TextView additionView = (TextView) dialogView.findViewById(R.id.additional_info);
        TextView messageView = (TextView) dialogView.findViewById(R.id.hint_info);

        if (TextUtils.isEmpty(mJsDialog.leadMessage)) {
            leadView.setVisibility(View.GONE);
        } else {
            leadView.setText(mJsDialog.leadMessage);
        }
        // show input
        if (!mJsDialog.useInput) {
            inputCaptionView.setVisibility(View.GONE);
            inputView.setVisibility(View.GONE);
            // Clearing the input reference makes the click listener report an empty result.
            mDialogInputView = null;
        } else {
            inputCaptionView.setText(mJsDialog.inputCaption);
            inputView.setHint(mJsDialog.hint);
            if (!TextUtils.isEmpty(mJsDialog.inputContent)) {
                inputView.setText(mJsDialog.inputContent);
                // Prefilled content puts the cursor at its end, e.g. "abc" gives selection 3.
                inputView.setSelection(mJsDialog.inputContent.length());
            }
            if (mJsDialog.inputDigit) {
                // Without inputDigit the layout's own input type stays.
                inputView.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            mDialogInputView = inputView;
            additionView.setText(mJsDialog.additionInfo);
        }

        // show message
        if (TextUtils.isEmpty(mJsDialog.message)) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setText(mJsDialog.message);
        }
        builder.setView(dialogView);
        builder.show();
    }

    @JsApi
    public void onSubTaskClick(int id) {
        TaskInfo task = getTask();
        if (task == null) {
            return;
        }
        // Records whether the click should also begin the parent task; the final check acts on it
        // only when the parent's status is 0.
        boolean startTask = false;
        if (task.hasSubTaskList()) {
            for (SubTask subTask : task.taskCondition.subTaskList) {
                // The id may match a sub-task's taskId or its embedded task's id; only the first
                // match is handled.
                if (subTask.taskId == id || (subTask.taskInfo != null && subTask.taskInfo.id == id)) {
                    TaskInfo matchTask;
                    if (subTask.taskInfo != null) {
                        matchTask = subTask.taskInfo;
                    } else {
                        // The embedded TaskInfo is preferred, with the cached task by id as
                        // fallback.
                        matchTask = VipModel.getTaskInfo(subTask.taskId);
                    }
                    if (matchTask == null) {
                        // With no task found, cExt may name an app to launch; an open-app cExt
                        // also marks the parent for beginning.
                        MvLog.debug(this, "no matched task, check subTask.cExt");
                        if (subTask.cExt != null) {
                            startTask = TaskUtils.isTaskOpenApp(subTask.cExt);
                            MvLog.debug(this, "start activity for %s", subTask);
                            TaskUtils.tryLaunchApp(this, subTask.cExt);
                        }
                    } else {
                        boolean matchTaskValid = true;
                        // A sub-task counts as done when its finish count reached a nonzero
                        // target, e.g. 3 of 3, or its task status is 2 or higher; done sub-tasks
                        // are ignored.
                        if (subTask.targetCount != 0 && subTask.finishCount >= subTask.targetCount) {
                            matchTaskValid = false;
                        } else if (matchTask.stat >= 2) {
                            matchTaskValid = false;
                        }
                        if (matchTaskValid) {
                            // A not-started sub-task is begun by request; an ongoing one is
                            // continued and also marks the parent for beginning.
                            if (matchTask.stat == 0) {
                                sendRequest(VipRequest.buildRequest(RequestType.TASK_BEGIN)
                                        .setParams(matchTask.id));
                            } else {
                                startTask = true;
                                TaskModel.handleOngoingTask(matchTask);
                            }
                        }
                    }
                    break;
                }
            }
        } else {
            // Without sub-tasks only the task's own id counts: status 1 is continued, any other
            // status marks a begin, which is sent only for status 0.
            if (task.id == id) {
                if (task.stat == 1) {
                    MvLog.debug(this, "start activity for %s", task);
                    TaskModel.handleOngoingTask(task);
                } else {
                    startTask = true;
                }
            }
        }
        if (task.stat == 0 && startTask) {
            sendRequest(VipRequest.buildRequest(RequestType.TASK_BEGIN).setParams(task.id));
        }
    }

    private TaskInfo getTask() {
        return VipModel.getTaskInfo(mTaskId);
    }

    @JsApi
    public void onSendHttp(final String url, final String method, String argsJson) {
        MvLog.info(this, "(called by JS)send http %s %s %s", url, method, argsJson);
        // Top-level keys of argsJson become string arguments, empty keys skipped; malformed JSON
        // is logged and the call proceeds with whatever was collected.
        final Map<String, String> args = new HashMap<String, String>();
        if (!TextUtils.isEmpty(argsJson)) {
            try {
                JSONObject jsonObject = new JSONObject(argsJson);
                for (Iterator<String> i = jsonObject.keys(); i.hasNext(); ) {
                    String key = i.next();
                    if (!TextUtils.isEmpty(key)) {
                        args.put(key, jsonObject.optString(key));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The network call runs on a worker thread, and the bridge delivers the response to the
        // page.
        RunnableHelper.runInWorkerThread(new Runnable() {
            public void run() {
                sendAndReturn(args, method, url);
            }
        });
    }

    private void sendAndReturn(Map<String, String> args, String method, String url) {
        EasyMap<String, String> params = new EasyMap<String, String>();
        params.putAll(args);
        // Common request parameters are added by RequestBuilder, and whether url is a known server
        // URL is passed to AuthHttpRequest.
        params = RequestBuilder.addAdditionalParams(params);
        AuthHttpRequest req = new AuthHttpRequest(method, ServerManager.isServerUrl(url), params);
        String result = null;
        try {
            result = req.queryAsString(url);
        } catch (Exception e) {
            // A failed request leaves result null, which is still returned to the page.
            MvLog.warn(this, "http failed %s for %s", url, e);
        }
        MvLog.debug(this, "http response of %s is %s", url, result);
        returnHttpResponse(url, result);
    }


    @JsApi
    public void writeLogMsg(String msg) {
        MvLog.debug(this, msg);
    }

    private void returnHttpResponse(String url, String responseBody) {
        // The page receives the url with the body so it can tell which call answered; the body is
        // null on failure.
        mJsBridge.callJsFunction("HTTP_RESPONSE_FUNCTION", url, responseBody);
    }

}
