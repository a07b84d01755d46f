/*
 * Connects a WebView page to native VIP data: it injects JavaScript stubs and task objects,
 * receives calls from the page, and pushes results back as generated script. Page calls arrive two
 * ways: as prompt() text caught by onJsPrompt, or as URL-encoded JSON handed to
 * handleVipCallRequest when the page runs a web worker. Native-to-page traffic is always built as
 * a self-invoking script and sent through runJs, which checks that JS execution is enabled and
 * moves the load onto the UI thread. Load progress drives the order: stubs and any queued task
 * script are injected once past 25%, and initTaskPage runs once at 100%. For worker calls that
 * send a request, a static table of pending requests lets the calling thread block until
 * passResultToWebWorker reports the outcome.
 */
package com.xiaomi.vip.ui;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.R;
import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.data.CacheManager;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.protocol.AwardInfo;
import com.xiaomi.vip.protocol.JsonParser;
import com.xiaomi.vip.protocol.LevelInfo;
import com.xiaomi.vip.protocol.Option;
import com.xiaomi.vip.protocol.Question;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.Specials;
import com.xiaomi.vip.protocol.SubTask;
import com.xiaomi.vip.protocol.TaskCustomContent;
import com.xiaomi.vip.protocol.TaskExtInfo;
import com.xiaomi.vip.protocol.TaskInfo;
import com.xiaomi.vip.protocol.TaskType;
import com.xiaomi.vip.protocol.UserInfo;
import com.xiaomi.vip.protocol.UserTasks;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.ProtoUtils;
import com.xiaomi.vip.utils.RunnableHelper;
import com.xiaomi.vip.utils.TaskUtils;
import com.xiaomi.vip.utils.VipUtils;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the WebView's chrome client, so it receives progress and prompt events for the page it
 * is attached to.
 */
public class VipJsBridge extends WebChromeClient {
    private static final long SECOND = TimeUnit.SECONDS.toMillis(1);
    private static final long MINUTE = TimeUnit.MINUTES.toMillis(1);
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    /**
     * Longest time a worker call waits for its request result: 30,000 ms.
     */
    private static final long WAIT_TIMEOUT = TimeUnit.SECONDS.toMillis(30);

    /**
     * Pending worker requests keyed by request type, so concurrent requests of one type share one
     * entry. It is static, and it is read and written only inside blocks synchronized on the
     * bridge instance.
     */
    private static final HashMap<RequestType, PendingReq> mWaitReq = new HashMap<>();

    /**
     * Per-page flags that gate script injection and execution; reset() returns them to their
     * defaults for a new page.
     */
    private class JsStatus {
        /**
         * Set once the API stubs have been injected; task scripts sent before that are queued in
         * mJsInjectTask.
         */
        boolean jsInjected;
        /**
         * Guards the page's initTaskPage() so it runs only once per load.
         */
        boolean jsInited;
        /**
         * Set by initTaskFinished(); until then handleBackPressed leaves back handling to the
         * caller.
         */
        boolean initTaskFinished;
        /**
         * When false, loadUrl drops every script instead of running it.
         */
        boolean enableJsExecution = true;
        /**
         * When false, passResultToWebWorker ignores results, so no waiting worker call is woken.
         */
        boolean enableWebWorker;

        void reset() {
            jsInjected = false;
            jsInited = false;
            initTaskFinished = false;
            enableJsExecution = true;
            enableWebWorker = false;
        }
    }

    /**
     * Shared wait state for one request type. signal is the request JSON of the first caller and
     * serves as the monitor. success is the last reported outcome, done marks that a result
     * arrived, and count is the number of callers still waiting.
     */
    private static class PendingReq {
        Object signal;
        boolean success;
        boolean done;
        int count = 1;
    }

    private final JsApiInvoker mInvoker;
    private WebView mWebView;
    private JsStatus mStatus = new JsStatus();
    private String mJsInjectTask;
    /**
     * Last task script sent by loadTask, so an identical script is not run twice in a row.
     */
    private AtomicReference<String> mPrevTaskJs = new AtomicReference<>();

    public VipJsBridge(Object jsListener) {
        mInvoker = new JsApiInvoker(jsListener);
    }

    public void reset() {
        mStatus.reset();
    }

    public void stop() {
        reset();

        mInvoker.stop();
    }

    /**
     * Turns on JavaScript and installs this bridge as chrome client. It also clears jsInjected so
     * the stubs are injected again for the new view. getJsTask uses this view's context, so the
     * bridge must be attached before any task script is built.
     */
    public void attachToWebView(WebView webView) {
        if (webView != null) {
            mWebView = webView;
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebChromeClient(this);
            mStatus.jsInjected = false;
        }
    }

    /**
     * Prepends the feature name to the arguments. The page's jscallback() uses that first value to
     * look up JsCallback[feature] and applies the remaining values to it.
     */
    public void invokeJsCallback(String feature, Object... args) {
        Object[] fullArgs = new Object[args.length + 1];
        fullArgs[0] = feature;
        for (int i = 0; i < args.length; i++) {
            fullArgs[i + 1] = args[i];
        }

        callJsFunction("jscallback", fullArgs);
    }

    /**
     * Building the call may serialize large objects, so that happens on a background thread. The
     * finished script is then run on the UI thread.
     */
    public void callJsFunction(final String funcName, final Object... args) {
        RunnableHelper.runInBackground(new Runnable() {

            @Override
            public void run() {
                final String jsCall = buildJsFuncCall(funcName, args);
                RunnableHelper.runInUIThread(new Runnable() {

                    @Override
                    public void run() {
                        MvLog.debug(this, "callToJs: js = %s", jsCall);
                        runJs(jsCall);
                    }
                });
            }
        });
    }

    /**
     * Turns each argument into a JS literal. Strings that already parse as JSON pass through
     * unchanged, and other strings are escaped and single-quoted. Other built-in types use
     * String.valueOf, while protocol objects and arrays are serialized to JSON. Null and
     * unsupported arguments are dropped, which shifts the later arguments left.
     */
    private String buildJsFuncCall(String funcName, Object... args) {
        StringBuilder jsBuilder = new StringBuilder(funcName).append("(");
        // Length just after "(", for example 2 for "f(", so a comma is written only before the
        // second and later arguments.
        int argLength = jsBuilder.length();
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg == null) {
                continue;
            }

            String objStr = null;
            Class<?> argClass = arg.getClass();
            if (VipUtils.isBuiltIn(argClass)) {
                if (argClass.equals(String.class)) {
                    String str = (String)arg;
                    if (JsonParser.isJsonValid(str)) {
                        objStr = str;
                    } else {
                        objStr = "'" + escapeJsString(str) + "'";
                    }
                } else {
                    objStr = String.valueOf(arg);
                }
            } else if (VipUtils.isProtocol(arg)
                    || argClass.isArray()) {
                objStr = JsonParser.toJson(arg);
            } else {
                objStr = null;
                MvLog.warn(this, "buildJsFuncCall, unsupport arguments, arg = %s", arg);
            }

            if (!TextUtils.isEmpty(objStr)) {
                if (jsBuilder.length() > argLength) {
                    jsBuilder.append(",");
                }

                jsBuilder.append(objStr);
            }
        }
        jsBuilder.append(")");

        // Wraps the call so the page shows a toast naming the function, rather than throwing, when
        // funcName is not defined as a function.
        StringBuilder runBuilder = new StringBuilder();
        runBuilder.append("(function(){");
        runBuilder.append(VipUtils.formatEnglish("var type = typeof %s;", funcName));
        runBuilder.append(VipUtils.formatEnglish("if (type == 'function') {%s;} else {",
                jsBuilder.toString()));
        runBuilder.append(VipUtils.formatEnglish("XiaomiVipApp.showToast('JS function %s does not exist, type = ' + type);}",
                funcName));
        runBuilder.append("})();");

        return runBuilder.toString();
    }

    public void enableJsExecution(boolean enable) {
        mStatus.enableJsExecution = enable;
    }

    public void enableWebWorker(boolean enable) {
        mStatus.enableWebWorker = enable;
    }

    public void initTaskFinished() {
        mStatus.initTaskFinished = true;
    }

    /**
     * Returns true only after initTaskFinished() has been called. The page then handles back
     * itself, or asks the native side to do the activity's default back action.
     */
    public boolean handleBackPressed() {
        boolean inUse = false;
        if (mStatus.initTaskFinished) {
            runJs("(function(){"
                    + "   if (typeof onBackPressed == 'function') {"
                    + "       onBackPressed();"
                    + "   } else {"
                    + "       XiaomiVipApp.activityOnBackPressed();"
                    + "   }"
                    + "})();");
            inUse = true;
        }

        return inUse;
    }

    /**
     * Builds the TaskInfo object, VipStrings, the RequestType map and the jscallback dispatcher as
     * one script. If the stubs are already injected it runs now; otherwise it is stored and run
     * right after injection by injectJs.
     */
    public void injectTaskInfo(TaskInfo taskInfo) {
        StringBuilder js = new StringBuilder();

        js.append(getJsTask(taskInfo,
                "var TaskInfo = {"
                + "id: %d,"
                + "name: '%s',"
                + "score: %d,"
                + "info: '%s',"
                + "state: %d,"
                + "available: %s,"
                + "awards: %s,"
                + "action: '%s',"
                + "brief: '%s',"
                + "content: \"%s\","
                + "img: '%s',"
                + " subTasks: [%s],"
                + " description: [%s],"
                + "questions:[%s],"
                + "tipSpecialId:%d,"
                + "tipsCount:%d,"
                + "latestTimeScore: '%s',"
                + "latestTimePosition: %d,"
                + "bestTimeScore: '%s',"
                + "bestTimePosition: %d,"
                + "shareEnabled: %s,"
                + "taskType: '%s',"
                + "ext: %s,"
                + "config:%s"
                + "};"));

        js.append(initJsStrings(taskInfo));
        js.append(getRequestType());

        js.append("var JsCallback = {};");
        js.append("function jscallback() {"
                + "   var args = Array.prototype.slice.call(arguments);"
                + "   var callback = JsCallback[args[0]];"
                + "   console.log('jscallback, args = ' + args);"
                + "   if (callback) {"
                + "       callback.apply(this, args.slice(1));"
                + "   }"
                + "}");

        // Clearing the queued script here stops injectJs from running an older task script again
        // after this one.
        if (mStatus.jsInjected) {
            mJsInjectTask = null;
            runJs(js.toString());
        } else {
            mJsInjectTask = js.toString();
        }
    }

    /**
     * A task is unavailable when it is greyed out, or when it has a daily limit and the user's
     * count for today equals the daily count.
     */
    private boolean getTaskAvailability(TaskInfo taskInfo) {
        boolean avail = true;
        UserInfo userInfo = VipModel.getUserInfo();
        if (taskInfo.grey == true
                || (taskInfo.isDailyLimited() && userInfo != null && userInfo.todayTaskN == userInfo.dTaskN)) {
            avail = false;
        }

        return avail;
    }

    /**
     * Fills a template with 24 placeholders in a fixed order, and the arguments below must stay in
     * that order. Text values are escaped because they land inside quoted JS literals. A null task
     * gives an empty string.
     */
    private String getJsTask(TaskInfo taskInfo, String format) {
        if (taskInfo == null) {
            return "";
        }

        int specialId = 0;
        int tipsCount = 0;
        Specials tipsSpecials = getTipSpecial();
        if (tipsSpecials != null) {
            specialId = tipsSpecials.id;
            tipsCount = tipsSpecials.remainCount;
        }

        return VipUtils.formatEnglish(format,
                taskInfo.id,
                escapeJsString(taskInfo.name),
                taskInfo.score,
                escapeJsString(TaskUtils.getTaskDisplayInfo(mWebView.getContext(), taskInfo)),
                taskInfo.stat,
                getTaskAvailability(taskInfo),
                getAwardJs(taskInfo.awards),
                escapeJsString(getActionString(taskInfo, mWebView.getContext())),
                escapeJsString(getBrief(taskInfo.cExt)),
                escapeJsString(getHtml(taskInfo.cExt)),
                escapeJsString(getCustomIcon(taskInfo.cExt, taskInfo.cImg, "resicon://icon_task")),
                getSubTaskJs(taskInfo),
                getDescriptions(taskInfo),
                getQuestions(taskInfo),
                specialId,
                tipsCount,
                escapeJsString(formatElapsedTime(taskInfo.latestTimeScore)),
                taskInfo.latestTimePosition,
                escapeJsString(formatElapsedTime(taskInfo.bestTimeScore)),
                taskInfo.bestTimePosition,
                false,
                escapeJsString(taskInfo.taskType),
                getSpecificExtension(taskInfo.cExt, false),
                getConfig(taskInfo));
    }

    /**
     * Sends a fresh task literal to the page's onTaskUpdate, but only after injection, because the
     * template relies on the injected page being present.
     */
    public void onTaskUpdated(TaskInfo taskInfo) {
        if (mStatus.jsInjected) {
            runJs(VipUtils.formatEnglish("(function(){"
                    + "   if (typeof onTaskUpdate == 'function') {"
                    + "       console.log('onTaskUpdate');"
                    + "       onTaskUpdate(%s);"
                    + "   } else {"
                    + "       console.log('onTaskUpdate is not a function');"
                    + "   }"
                    + "})();",
                    getJsTask(taskInfo, "{"
                    + "id: %d,"
                    + "name: '%s',"
                    + "score: %d,"
                    + "info: '%s',"
                    + "state: %d,"
                    + "available: %s,"
                    + "awards: %s,"
                    + "action: '%s',"
                    + "brief: '%s',"
                    + "content: \"%s\","
                    + "img: '%s',"
                    + " subTasks: [%s],"
                    + " description: [%s],"
                    + "questions:[%s],"
                    + "tipSpecialId:%d,"
                    + "tipsCount:%d,"
                    + "latestTimeScore: '%s',"
                    + "latestTimePosition: %d,"
                    + "bestTimeScore: '%s',"
                    + "bestTimePosition: %d,"
                    + "shareEnabled: %s,"
                    + "taskType: '%s',"
                    + "ext: %s,"
                    + "config:%s"
                    + "}")));
        }
    }

    /**
     * Reruns the page's initTaskPage; unlike initTaskPage() below, the jsInited flag does not stop
     * it.
     */
    public void refreshPage() {
        if (mStatus.jsInjected) {
            runJs("(function(){"
                    + "if (typeof initTaskPage == 'function') {"
                    + "initTaskPage();"
                    + "}"
                    + "})();");
        }
    }

    /**
     * On failure the page gets success=false with an empty object. On success it gets the cached
     * raw JSON for the type, or the response value serialized to JSON when the cache is empty.
     * onVipResult is preferred, with jscallback as the fallback receiver.
     */
    public void onVipResult(RequestType type, final VipResponse res) {
        if (!res.isSuccess()) {
            runJs(VipUtils.formatEnglish("(function(){"
                    + "   var type = '%s';"
                    + "   console.log('call JS function onVipResult, type = ' + type);"
                    + "   var success = %s;"
                    + "   var value = %s;"
                    + "   if (typeof onVipResult == 'function') {"
                    + "       onVipResult(type, success, value);"
                    + "   } else if (typeof jscallback == 'function') {"
                    + "       console.log('onVipResult is not a function, invoke jscallback');"
                    + "       jscallback(type, success, value);"
                    + "   } else {"
                    + "       console.log('onVipResult and jscallback are not defined');"
                    + "   }"
                    + "})();", type.name(), false, "{}"));
        } else {
            VipModel.loadRawJson(type, new VipModel.ModelDataLoader<String>() {

                @Override
                public void onLoaded(String json) {
                    String value = !TextUtils.isEmpty(json) ? json : JsonParser.toJson(res.value);
                    runJs(VipUtils.formatEnglish("(function(){"
                            + "   var type = '%s';"
                            + "   console.log('call JS function onVipResult, type = ' + type);"
                            + "   var success = %s;"
                            + "   var value = %s;"
                            + "   if (typeof onVipResult == 'function') {"
                            + "       onVipResult(type, success, value);"
                            + "   } else if (typeof jscallback == 'function') {"
                            + "       console.log('onVipResult is not a function, invoke jscallback');"
                            + "       jscallback(type, success, value);"
                            + "   } else {"
                            + "       console.log('onVipResult and jscallback are not defined');"
                            + "   }"
                            + "})();", type.name(), true, value));
                }
            });
        }
    }

    /**
     * USER_TASK loads one task on a background thread, taking its id from params[0] only when that
     * is an Integer (otherwise 0, which loadTask ignores). Other types forward cached raw JSON to
     * onVipData, and nothing is sent when the cache is empty.
     */
    public void loadVipData(final RequestType type, final Object... params) {
        MvLog.debug(this, "VipJsBridge.loadVipData, type = %s", type);
        if (type == RequestType.USER_TASK) {
            RunnableHelper.runInBackground(new Runnable() {

                @Override
                public void run() {
                    int taskId = 0;
                    if (ContainerUtil.hasData(params) && params[0] instanceof Integer) {
                        taskId = (int)params[0];
                    }

                    MvLog.debug(this, "VipJsBridge.loadVipData, USER_TASK, taskId = %d", taskId);
                    loadTask(taskId);
                }
            });
        } else {
            VipModel.loadRawJson(type, new VipModel.ModelDataLoader<String>() {

                @Override
                public void onLoaded(String json) {
                    if (!TextUtils.isEmpty(json)) {
                        String js = VipUtils.formatEnglish("(function(){"
                                + "   if (typeof onVipData == 'function') {"
                                + "       console.log('onVipData');"
                                + "       onVipData('%s', %s);"
                                + "   } else {"
                                + "       console.log('onVipData is not a function');"
                                + "   }"
                                + "})();", type.name(), json);
                        runJs(js);
                    }
                }
            });
        }
    }

    /**
     * Builds [isOK, params...] and passes it as the callback arguments, so the page's
     * JsCallback.dialog receives isOK first followed by the dialog's values.
     */
    public void onDialogResult(boolean isOK, Object... params) {
        Object[] args = new Object[params.length + 1];
        args[0] = isOK;
        if (params.length > 0) {
            System.arraycopy(params, 0, args, 1, params.length);
        }
        invokeJsCallback("dialog", args);
    }

    /**
     * Only ids above zero are looked up. The script is built on the calling thread and compared
     * and run on the UI thread, so mPrevTaskJs is only touched there.
     */
    private void loadTask(int taskId) {
        if (taskId > 0) {
            TaskInfo taskInfo = VipModel.getTaskInfo(taskId);
            if (taskInfo == null) {
                MvLog.debug(this, "loadTask, task %d is missed", taskId);
            } else {
                final String js = "console.log('updateTaskInfo');" + VipUtils.formatEnglish(
                        "(function(){"
                        + "   if (typeof onVipData == 'function') {"
                        + "       console.log('onVipData');"
                        + "       onVipData('%s', %s);"
                        + "   } else {"
                        + "       console.log('onVipData is not a function');"
                        + "   }"
                        + "})();",
                        RequestType.USER_TASK,
                        getJsTask(taskInfo, "{"
                        + "id: %d,"
                        + "name: '%s',"
                        + "score: %d,"
                        + "info: '%s',"
                        + "state: %d,"
                        + "available: %s,"
                        + "awards: %s,"
                        + "action: '%s',"
                        + "brief: '%s',"
                        + "content: \"%s\","
                        + "img: '%s',"
                        + " subTasks: [%s],"
                        + " description: [%s],"
                        + "questions:[%s],"
                        + "tipSpecialId:%d,"
                        + "tipsCount:%d,"
                        + "latestTimeScore: '%s',"
                        + "latestTimePosition: %d,"
                        + "bestTimeScore: '%s',"
                        + "bestTimePosition: %d,"
                        + "shareEnabled: %s,"
                        + "taskType: '%s',"
                        + "ext: %s,"
                        + "config:%s"
                        + "}"));

                RunnableHelper.runInUIThread(new Runnable() {

                    @Override
                    public void run() {
                        // Skips a script identical to the last one sent, so repeated loads of an
                        // unchanged task do not re-render the page.
                        if (!TextUtils.equals(mPrevTaskJs.get(), js)) {
                            mPrevTaskJs.set(js);
                            runJs(js);
                        }
                    }
                });
            }
        } else {
            MvLog.debug(this, "VipJsBridge.loadTask, taskId = %d", taskId);
        }
    }

    /**
     * Returns the task's ext text as a JS/JSON value, "{}" when absent. With isDouble, single
     * quotes become double quotes first, so JS-style text such as {'a':1} can pass the JSON check.
     * Text that still is not valid JSON is escaped and wrapped as a string.
     */
    private String getSpecificExtension(TaskExtInfo extInfo, boolean isDouble) {
        String ext = "{}";
        if (extInfo != null && !TextUtils.isEmpty(extInfo.ext)) {
            if (isDouble) {
                ext = extInfo.ext.replace("'", "\"");
            } else {
                ext = extInfo.ext;
            }

            if (!JsonParser.isJsonValid(ext)) {
                ext = "\"" + escapeJsString(ext) + "\"";
            }
        }

        return ext;
    }

    /**
     * Marks the lottery list only when "lottery" appears in the URL after its first character,
     * since indexOf must be above 0.
     */
    private String getConfig(TaskInfo info) {
        String config = "{}";
        if (!TextUtils.isEmpty(info.cUrl)
                && info.cUrl.indexOf("lottery") > 0) {
            config = "{'lotteryList':true}";
        }

        return config;
    }

    /**
     * Writes nonzero day, hour, minute and second parts, plus milliseconds only for values under
     * an hour. For 3,723,456 ms: 0 days, 1 hour (left 123,456), 2 minutes (left 3,456), 3 seconds
     * (left 456), and the 456 ms are dropped. For 65,250 ms: 1 minute, 5 seconds, 250 ms. Zero
     * gives an empty string, as does any negative value.
     */
    private String formatElapsedTime(long millis) {
        if (millis < 0) {
            return "";
        }

        Context appContext = MiVipAppDelegate.getApp();
        StringBuilder sb = new StringBuilder();
        long left = addTimeUnit(sb, appContext, R.string.specific_time_day, millis, DAY);
        left = addTimeUnit(sb, appContext, R.string.specific_time_hour, left, HOUR);
        left = addTimeUnit(sb, appContext, R.string.specific_time_min, left, MINUTE);
        left = addTimeUnit(sb, appContext, R.string.specific_time_sec, left, SECOND);
        if (millis < HOUR) {
            addTimeUnit(sb, appContext, R.string.specific_time_millis, left, 1);
        }

        return sb.toString();
    }

    /**
     * Appends the count of whole units when above zero and returns the remainder for the next,
     * smaller unit.
     */
    private long addTimeUnit(StringBuilder sb, Context context, int formatId, long millis, long unit) {
        long count = millis / unit;
        if (count > 0) {
            sb.append(context.getString(formatId, count));
        }

        return millis - count * unit;
    }

    /**
     * Localized labels for the page; the score label is formatted with this task's score.
     */
    private String initJsStrings(TaskInfo taskInfo) {
        Context context = MiVipAppDelegate.getApp();
        return VipUtils.formatEnglish("var VipStrings = {"
                + "taskNotCompleted: '%s',"
                + "taskCompleted: '%s', "
                + "taskScore: '%s'};",
                context.getString(R.string.res_task_not_completed),
                context.getString(R.string.res_task_completed),
                context.getString(R.string.res_task_score, taskInfo.score));
    }

    /**
     * Exposes every request type to JS under its lower-case name, for example
     * user_task:'USER_TASK'.
     */
    private String getRequestType() {
        StringBuilder sb = new StringBuilder();
        for (RequestType type : RequestType.values()) {
            addItem(sb, "%s:'%s'", type.name().toLowerCase(), type.name());
        }
        return VipUtils.formatEnglish("var RequestType = {%s};", sb.toString());
    }

    /**
     * Lists sub-tasks as JS objects, or one synthesized entry when the task has none.
     */
    private String getSubTaskJs(TaskInfo taskInfo) {
        StringBuilder builder = new StringBuilder();
        if (taskInfo.hasSubTaskList()) {
            UserTasks userTasks = VipModel.getUserTasks();
            for (SubTask subTask : taskInfo.taskCondition.subTaskList) {
                int taskId;
                String desp;
                TaskExtInfo cExt;
                String cImg;

                boolean add = true;
                // For combined tasks each sub-task carries its own task info, and sub-tasks that
                // isTaskVisible rejects are left out.
                if (TaskType.isTaskTypeMatch(taskInfo, "CombineTask")) {
                    // use the sub task's own task info
                    taskId = subTask.taskInfo.id;
                    desp = subTask.taskInfo.name;
                    cExt = subTask.taskInfo.cExt;
                    cImg = subTask.taskInfo.cImg;

                    add = isTaskVisible(subTask.taskInfo);
                } else {
                    // Other sub-tasks use their own id and description, with ext and image looked
                    // up from the user's task list.
                    taskId = subTask.taskId;
                    desp = subTask.description;
                    cExt = getExtension(subTask, userTasks);
                    cImg = getCustomImage(subTask, userTasks);
                }

                if (add) {
                    String icon = getCustomIcon(cExt, cImg, "resicon://icon_task");
                    addItem(builder, "{id: %d, img: '%s', desp: '%s', targetCount: %d, finishCount: %d}",
                            taskId, escapeJsString(icon), escapeJsString(desp), subTask.targetCount, subTask.finishCount);
                }
            }

        } else {
            getWithoutSubTasks(taskInfo, builder);
        }

        return builder.toString();
    }

    /**
     * Synthesizes one entry with its own counts. For an all_limit_award action the counts are the
     * user's daily count and today's count. Otherwise the task's counts are used when its target
     * is positive. Otherwise the default is 1/1, with finish dropped to 0 when stat is below 2:
     * stat 1 gives 1/0, stat 2 gives 1/1.
     */
    private void getWithoutSubTasks(TaskInfo taskInfo, StringBuilder builder) {
        int targetCount = 1;
        int finishCount = 1;

        if (taskInfo.hasAction()
                && "all_limit_award".equals(taskInfo.cExt.action.command)) {
            UserInfo userInfo = VipModel.getUserInfo();
            if (userInfo != null) {
                targetCount = userInfo.dTaskN;
                finishCount = userInfo.todayTaskN;
            }
        } else if (taskInfo.targetCount > 0) {
            targetCount = taskInfo.targetCount;
            finishCount = taskInfo.finishCount;
        } else if (taskInfo.stat < 2) {
            finishCount = 0;
        }

        String icon = getCustomIcon(taskInfo.cExt, taskInfo.cImg, "resicon://icon_task");
        // The brief text is preferred over the task name.
        String desc = (taskInfo.cExt != null && !TextUtils.isEmpty(taskInfo.cExt.brief)) ?
                taskInfo.cExt.brief : taskInfo.name;
        builder.append(VipUtils.formatEnglish("{id: %d, img: '%s', desp: '%s', targetCount: %d, finishCount: %d}",
                taskInfo.id, escapeJsString(icon), escapeJsString(desc), targetCount, finishCount));
    }

    /**
     * Visible when there is no ext, or when TaskUtils does not report the task unavailable given
     * whether its app is installed.
     */
    private boolean isTaskVisible(TaskInfo taskInfo) {
        boolean visible = true;
        if (taskInfo.cExt != null) {
            visible = !TaskUtils.isTaskUnavailable(taskInfo, VipUtils.isAppInstalled(taskInfo.cExt.app));
        }
        return visible;
    }

    /**
     * Skips entries whose id or content is empty. Content line breaks become <br> before escaping,
     * because the value sits in a double-quoted literal.
     */
    private String getDescriptions(TaskInfo taskInfo) {
        StringBuilder sb = new StringBuilder();
        if (taskInfo.cExt != null && ContainerUtil.hasData(taskInfo.cExt.description)) {
            for (TaskCustomContent content : taskInfo.cExt.description) {
                if (!TextUtils.isEmpty(content.id) && !TextUtils.isEmpty(content.content)) {
                    addItem(sb, "{id: '%s', content: \"%s\"}", escapeJsString(content.id),
                            escapeJsString(replaceLineBreak(content.content)));
                }
            }
        }
        return sb.toString();
    }

    /**
     * Serializes each question with its options. Answer texts have single quotes turned into
     * double quotes before escaping.
     */
    private String getQuestions(TaskInfo taskInfo) {
        StringBuilder sb = new StringBuilder();
        if (taskInfo.cExt != null && ContainerUtil.hasData(taskInfo.cExt.cExtQuestions)) {
            for (Question question : taskInfo.cExt.cExtQuestions) {
                addItem(sb,
                        "{id: '%s', content: '%s', correctContent: '%s', correctImgUrl: '%s', "
                                + "wrongContent: '%s', wrongImgUrl: '%s', correctUrl: '%s', wrongUrl: '%s', options:[%s]}",
                        escapeJsString(question.questionId), escapeJsString(question.content),
                        escapeJsString(convertString(question.correctAnswerContent)), escapeJsString(question.correctAnswerImgUrl),
                        escapeJsString(convertString(question.wrongAnswerContent)), escapeJsString(question.wrongAnswerImgUrl),
                        escapeJsString(question.correctAnswerHtmlUrl), escapeJsString(question.wrongAnswerHtmlUrl),
                        getOptions(question));
            }
        }
        return sb.toString();
    }

    private String convertString(String str) {
        // Null becomes an empty string.
        return str != null ? str.replace("'", "\"") : "";
    }

    /**
     * Returns the first special of type "Tips" that is not greyed out; its id and remaining count
     * feed tipSpecialId and tipsCount.
     */
    private Specials getTipSpecial() {
        LevelInfo levelInfo = VipModel.getUserLevel();
        if (levelInfo != null && ContainerUtil.hasData(levelInfo.specials)) {
            for (Specials specials : levelInfo.specials) {
                if ("Tips".equals(specials.type) && !ProtoUtils.intAsBool(specials.grey)) {
                    return specials;
                }
            }
        }
        return null;
    }

    /**
     * option.correct is written unquoted, so it reaches JS as a bare value.
     */
    private String getOptions(Question question) {
        StringBuilder sb = new StringBuilder();
        if (ContainerUtil.hasData(question.options)) {
            for (Option option : question.options) {
                addItem(sb, "{id: '%s', content: '%s', tips: '%s', correct: %s}",
                        escapeJsString(option.id), escapeJsString(option.content), escapeJsString(option.tips),
                        option.correct);
            }
        }
        return sb.toString();
    }

    private void addItem(StringBuilder sb, String format, Object... params) {
        addItem(sb, false, format, params);
    }

    /**
     * Adds a comma when the caller says an item came before, or when the builder already holds
     * more than one character. A builder that starts empty therefore gets commas only between
     * items.
     */
    private void addItem(StringBuilder sb, boolean hasPrevItem, String format, Object... params) {
        if (hasPrevItem || (sb.length() > 1)) {
            sb.append(",");
        }

        sb.append(VipUtils.formatEnglish(format, params));
    }

    /**
     * Falls back to the ext of the matching user task when the sub-task has none.
     */
    private TaskExtInfo getExtension(SubTask task, UserTasks userTasks) {
        TaskExtInfo cExt = task.cExt;
        if (cExt == null) {
            TaskInfo taskInfo = userTasks.getTask(task.taskId);
            if (taskInfo != null) {
                cExt = taskInfo.cExt;
            }
        }

        return cExt;
    }

    private String getCustomImage(SubTask task, UserTasks userTasks) {
        TaskInfo taskInfo = userTasks.getTask(task.taskId);
        return taskInfo != null ? taskInfo.cImg : "";
    }

    private String getBrief(TaskExtInfo cExt) {
        String brief = "";
        if (cExt != null && !TextUtils.isEmpty(cExt.brief)) {
            brief = cExt.brief;
        }
        return brief;
    }

    private String getHtml(TaskExtInfo cExt) {
        String html = "";
        if (cExt != null && !TextUtils.isEmpty(cExt.html)) {
            html = replaceLineBreak(cExt.html);
        }
        return html;
    }

    private String getCustomIcon(TaskExtInfo cExt, String cImg, String defaultIcon) {
        String icon = defaultIcon;
        if (!TextUtils.isEmpty(cImg)) {
            icon = cImg;
        } else if (cExt != null
                && !TextUtils.isEmpty(cExt.app)
                && VipUtils.isAppInstalled(cExt.app)) {
            icon = "appicon://" + cExt.app;
        }

        return icon;
    }


    /**
     * A configured caption wins. Otherwise stat 0, 1 and 2 each pick a fixed string resource, and
     * any other stat gives an empty caption.
     */
    private String getActionString(TaskInfo task, Context context) {
        String action = TaskUtils.getConfiguredButtonCaption(context, task);
        if (TextUtils.isEmpty(action)) {
            switch (task.stat) {
                case 0:
                    action = context.getString(2131099686);
                    break;

                case 1:
                    action = context.getString(2131099684);
                    break;

                case 2:
                    action = context.getString(2131099687);
                    break;

                default:
                    action = "";
                    break;
            }
        }

        return action;
    }

    /**
     * The builder starts with "[", so the length check alone cannot tell the first item from later
     * ones; i > 0 supplies the comma before every later item. Null gives "[]".
     */
    private String getAwardJs(AwardInfo[] awardInfos) {
        StringBuilder sb = new StringBuilder("[");

        if (awardInfos != null) {
            for (int i = 0; i < awardInfos.length; i++) {
                AwardInfo info = awardInfos[i];
                addItem(sb, i > 0, "{id : %d, name : '%s', wCont: '%s', cont: '%s', time: %d, icon: '%s', }",
                        info.id,
                        escapeJsString(info.name),
                        escapeJsString(replaceLineBreak(info.wCont)),
                        escapeJsString(replaceLineBreak(info.cont)),
                        info.getTime(),
                        escapeJsString(getCustomIcon(info.cExt, info.cImg, "resicon://icon_award_normal")));
            }
        }

        sb.append("]");
        return sb.toString();
    }

    /**
     * Defines one vipApp stub per invoker function. A stub serializes {api, args}; it posts that
     * to XiaomiVipApp.worker when one exists, otherwise it passes it through prompt(), which
     * onJsPrompt intercepts. The queued task script runs after the stubs so it can rely on them.
     */
    private void injectJs() {
        StringBuilder funcJs = new StringBuilder();
        for (String name : mInvoker.getFuncNameSet()) {
            String js = VipUtils.formatEnglish("vipApp.%s = function() { " +
                            "var args = Array.prototype.slice.call(arguments, 0);" +
                            "var callStr = JSON.stringify({api:\"%s\",args:args});" +
                            "if (XiaomiVipApp.worker) {" +
                            "   XiaomiVipApp.worker.postMessage({'type':'vipCall', 'value':[callStr]});" +
                            "} else {" +
                            "   var res = JSON.parse(prompt(callStr));" +
                            "   if (res.code != 200) {" +
                            "console.log(\"XiaomiVipApp call error, code:\" + res.code + \", \" + res.result);" +
                            "}" +
                            "}" +
                            "};"
                    , name, name);
            funcJs.append(js);
        }
        String jscode = VipUtils.formatEnglish(JsConstants.JS_CODE, funcJs);
        MvLog.debug("vip_debug", "injectJs, %s", jscode);
        runJs(VipUtils.formatEnglish(JsConstants.JS_CODE, funcJs));

        if (!TextUtils.isEmpty(mJsInjectTask)) {
            MvLog.debug("vip_debug", mJsInjectTask);
            runJs(mJsInjectTask);
        }
    }

    /**
     * Guarded by jsInited so repeated 100% progress events do not rerun page setup.
     */
    private void initTaskPage() {
        // call initTaskPage() only once per page load
        if (!mStatus.jsInited) {
            mStatus.jsInited = true;
            runJs("(function(){"
                    + "if (typeof initTaskPage == 'function') {"
                    + "initTaskPage();"
                    + "}"
                    + "})();");
        }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // jsInjected stops repeated injection on later progress events; attachToWebView and
        // reset() clear it for the next page.
        if (newProgress > 25 && !mStatus.jsInjected) {
            // after 25%, inject js API
            mStatus.jsInjected = true;
            injectJs();
            MvLog.debug("vip_debug", " inject js on progress %d", newProgress);
        }

        if (newProgress == 100) {
            initTaskPage();

        }
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, final String message, String defaultValue, JsPromptResult result) {
        MvLog.debug("vip_debug", "VipJsBridge, message = %s", message);
        mInvoker.handleJsCall(message);
        result.confirm("{\"code\":200, \"result\":\"success\"}");
        return true;
    }

    /**
     * Scripts run by loading a javascript: URL in the attached view.
     */
    private void runJs(final String js) {
        final String urlOrjs = "javascript: " + js;
        loadUrl(urlOrjs);
    }

    /**
     * Does nothing when no view is attached or execution is disabled. WebView calls are made on
     * the main thread, so other threads post the load there.
     */
    private void loadUrl(final String urlOrjs) {
        if ((mWebView != null) && mStatus.enableJsExecution) {
            if (VipUtils.isInMainThread()) {
                mWebView.loadUrl(urlOrjs);
            } else {
                RunnableHelper.runInUIThread(new Runnable() {

                    @Override
                    public void run() {
                        mWebView.loadUrl(urlOrjs);
                    }
                });
            }
        } else {
            MvLog.debug(this, "VipJsBridge.loadUrl, no execution, mWebView = %s, mStatus.enableJsExecution = %s",
                    mWebView, mStatus.enableJsExecution);
        }
    }

    /**
     * Wakes every worker call waiting on this request type with the outcome. Nothing happens when
     * no entry is pending or the worker is disabled.
     */
    public void passResultToWebWorker(final RequestType type, final VipResponse res) {
        if (mStatus.enableWebWorker) {
            RunnableHelper.runInBackground(new Runnable() {

                @Override
                public void run() {
                    synchronized (VipJsBridge.this) {
                        PendingReq req = mWaitReq.get(type);
                        if (req != null) {
                            synchronized (req.signal) {
                                req.success = res.isSuccess();
                                req.done = true;
                                req.signal.notifyAll();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * @param message url-encoded JSON call from the web worker
     * @return JSON result with type, success and value
     */
    public String handleVipCallRequest(String message) {
        // If decoding fails, jsonArgs stays null, the JSONObject constructor throws, and the
        // warning path below leaves valueStr empty.
        String jsonArgs = null;

        try {
            jsonArgs = URLDecoder.decode(message, "utf-8");
        } catch (Exception e) {
        }

        boolean success = true;
        String valueStr = "";
        RequestType requestType = null;
        String name = null;
        // loadVipData only reads cached data. Any other API is dispatched to the invoker, and
        // sendRequest additionally blocks until its result is reported or the timeout passes. A
        // request type comes from args[0] only for these two APIs.
        try {
            JSONObject jsonObject = new JSONObject(jsonArgs);
            name = getApiName(jsonObject);
            JSONArray jsonArray = getArgs(jsonObject);
            boolean sendRequest = TextUtils.equals(name, "sendRequest");
            boolean loadVipData = TextUtils.equals(name, "loadVipData");
            if (sendRequest || loadVipData) {
                requestType = getRequestType(jsonArray);
            }

            // loadVipData only returns cached data, other calls are dispatched
            if (!loadVipData) {
                if (sendRequest) {
                    // The entry is registered before dispatch so a result reported while the call
                    // is running finds it waiting.
                    addPendingReq(requestType, jsonArgs);
                }
                mInvoker.handleJsCall(jsonArgs);
                if (sendRequest) {
                    success = waitResult(requestType, jsonArgs);
                } else {
                    success = true;
                }
            }

            // USER_TASK returns the task named by args[1] as JSON; other types return the cached
            // raw JSON.
            if (requestType != null) {
                if (requestType == RequestType.USER_TASK) {
                    int taskId = getTaskId(jsonArray);
                    TaskInfo info = VipModel.getTaskInfo(taskId);
                    valueStr = getTaskJsonString(info);
                } else {
                    valueStr = CacheManager.getRawJson(requestType);
                }
            }
        } catch (Exception e) {
            MvLog.warn(this, "handleVipCallRequest fail, args = %s", jsonArgs);
        }

        // Non-JSON text is wrapped in quotes, and an empty value becomes "{}", so the reply is
        // always a JSON object. The type field falls back to the API name when no request type was
        // found.
        if (!TextUtils.isEmpty(valueStr)) {
            if (!JsonParser.isJsonValid(valueStr)) {
                valueStr = "\"" + valueStr + "\"";
            }
        } else {
            valueStr = "{}";
        }
        return VipUtils.formatEnglish("{\"type\":\"%s\",\"success\":%s,\"value\":%s}",
                (requestType != null) ? requestType.name() : name, success, valueStr);
    }

    /**
     * Strict JSON counterpart of the task literal, used for worker replies. Content and ext are
     * emitted through JSONObject.quote, so ext reaches the worker as a string holding the
     * double-quoted ext text.
     */
    public String getTaskJsonString(TaskInfo taskInfo) {
        int specialId = 0;
        int percent = 0;
        Specials tipsSpecial = getTipSpecial();
        if (tipsSpecial != null) {
            specialId = tipsSpecial.id;
            percent = tipsSpecial.remainCount;
        }

        return VipUtils.formatEnglish("{\"id\":%d,"
                + "\"score\":%d,"
                + "\"state\":%d,"
                + "\"available\":%s,"
                + "\"content\":%s,"
                + "\"tipSpecialId\":%d,"
                + "\"tipsCount\":%d,"
                + "\"latestTimeScore\":\"%s\","
                + "\"latestTimePosition\":%d,"
                + "\"bestTimeScore\":\"%s\","
                + "\"bestTimePosition\":%d,"
                + "\"ext\":%s}",
                taskInfo.id,
                taskInfo.score,
                taskInfo.stat,
                getTaskAvailability(taskInfo),
                JSONObject.quote(getHtml(taskInfo.cExt)),
                specialId,
                percent,
                formatElapsedTime(taskInfo.latestTimeScore),
                taskInfo.latestTimePosition,
                formatElapsedTime(taskInfo.bestTimeScore),
                taskInfo.bestTimePosition,
                JSONObject.quote(getSpecificExtension(taskInfo.cExt, true)));
    }

    private String getApiName(JSONObject jsonObject) throws JSONException {
        String name = null;
        if (jsonObject.has("api")) {
            name = jsonObject.getString("api");
        }

        return name;
    }

    private JSONArray getArgs(JSONObject jsonObject) throws JSONException {
        return jsonObject.getJSONArray("args");
    }

    /**
     * Matches args[0] exactly against enum names, and returns null when nothing matches.
     */
    private RequestType getRequestType(JSONArray array) throws JSONException {
        RequestType reqType = null;
        String type = array.getString(0);
        for (RequestType rt : RequestType.values()) {
            if (TextUtils.equals(rt.name(), type)) {
                reqType = rt;
                break;
            }
        }
        return reqType;
    }

    /**
     * Task id is args[1], or 0 when only the type is given.
     */
    private int getTaskId(JSONArray array) throws JSONException {
        int taskId = 0;
        if (array.length() > 1) {
            taskId = array.getInt(1);
        }
        return taskId;
    }

    /**
     * The first caller of a type creates the entry and its request becomes the shared monitor.
     * Each later caller of that type increments count and clears done, so it waits for a fresh
     * result rather than an earlier one.
     */
    private void addPendingReq(RequestType type, String request) {
        if (type != null) {
            PendingReq req = new PendingReq();
            req.signal = request;

            // concurrent requests of the same type share one signal
            synchronized (this) {
                PendingReq existReq = mWaitReq.get(type);
                if (existReq != null) {
                    existReq.count++;
                    synchronized (existReq.signal) {
                        existReq.done = false;
                    }
                } else {
                    mWaitReq.put(type, req);
                }
            }
        }
    }

    /**
     * Waits up to 30 seconds on the shared monitor unless a result already arrived. Every caller
     * then decrements count, the last one removes the entry, and each returns the recorded
     * success. Two concurrent USER_INFO calls give count 2; one notify wakes both, and after both
     * decrements the entry is gone.
     */
    private boolean waitResult(RequestType type, String request) {
        boolean success = false;
        Object signal = request;
        if (type != null) {
            PendingReq req;
            synchronized (this) {
                req = mWaitReq.get(type);
            }
            if (req != null) {
                signal = req.signal;
            }

            try {
                synchronized (signal) {
                    if (req == null || !req.done) {
                        signal.wait(WAIT_TIMEOUT);
                    }
                }
            } catch (InterruptedException e) {
                MvLog.warn(this, "waiting for %s is interrupted", type);
            }

            synchronized (this) {
                PendingReq existReq = mWaitReq.get(type);
                if (existReq != null) {
                    existReq.count--;
                    if (existReq.count <= 0) {
                        mWaitReq.remove(type);
                    }

                    // get req's success
                    success = existReq.success;
                }
            }
        }
        return success;
    }

    /**
     * Escapes text for either quote style inside JS literals. U+2028 and U+2029 are escaped
     * because they end a JS string literal. Null returns null rather than an empty string.
     */
    private String escapeJsString(Object value) {
        if (value == null) {
            return null;
        }
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\u2028':
                    sb.append("\\u2028");
                    break;
                case '\u2029':
                    sb.append("\\u2029");
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * \r\n is replaced first, so a Windows line break gives one <br>, not two: "a\r\nb" becomes
     * "a<br>b".
     */
    private String replaceLineBreak(String s) {
        if (!TextUtils.isEmpty(s)) {
            return s.replace("\r\n", "<br>").replace("\n", "<br>").replace("\r", "<br>");
        } else {
            return s;
        }
    }
}
