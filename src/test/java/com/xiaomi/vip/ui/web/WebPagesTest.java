/*
 * Runs the app's web screens under Robolectric against the backend from TestHost.prepare(), with a
 * signed-in account and the sub-service bound in setUp. No script runs, so load() asks the
 * activity's web client for a URL's response on a background thread and reads its body. call()
 * builds a /xiaomi_vip/call/ bridge URL under the page's own origin. Native replies to the page
 * show up as the WebView's last loaded URL. Tests check what reaches the backend, VipModel's task
 * state, started intents, dialogs and toasts. tearDown clears the current user, because that state
 * outlives each test.
 */
package com.xiaomi.vip.ui.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.vip.R;

import com.xiaomi.vip.TestHost;
import com.xiaomi.vip.backend.BackendServer;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.model.webcache.WebCacheManager;
import com.xiaomi.vip.protocol.TaskInfo;
import com.xiaomi.vip.service.AccountChangeReceiver;
import com.xiaomi.vip.service.XiaomiVipSubService;
import com.xiaomi.vip.ui.indexpage.IndexPageActivity;
import com.xiaomi.vip.ui.indexpage.TaskMessageInfo;
import com.xiaomi.vip.utils.AccountHelper;
import com.xiaomi.vip.utils.FileUtils;
import com.xiaomi.vip.utils.TaskUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Collections;

import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The web pages as the app runs them. Robolectric runs no JS, so each test plays the page: it asks
 * the page's web client for the bridge URLs the injected script would load.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    private BackendServer mBackend;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mBackend = TestHost.prepare();
        mApp = RuntimeEnvironment.getApplication();
        // The system tells the app about the account the host signed in.
        mApp.sendBroadcast(new Intent(AccountChangeReceiver.LOGIN_ACCOUNTS_POST_CHANGED_ACTION)
                .putExtra(AccountChangeReceiver.EXTRA_UPDATE_TYPE, AccountChangeReceiver.TYPE_ADD));
        // The login broadcast is handled after sendBroadcast returns, so the test waits for an
        // account before any page opens.
        assertTrue(TestHost.waitFor(AccountHelper::hasAccount, 5000));
        // The host binds the main-process service that the web pages talk to.
        XiaomiVipSubService service = Robolectric.setupService(XiaomiVipSubService.class);
        // Robolectric binds no services on its own. This maps the service's component to the
        // binder it returned, so a bindService call for that component reaches this service
        // object.
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, XiaomiVipSubService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        // The JVM outlives this app: the next app starts, as on a fresh device, with no user yet.
        AccountHelper.setCurUserId(null);
    }

    private TaskDetailActivity openTask(long taskId) {
        // The helper starts the activity from the application context, so the intent is taken from
        // the application's queue, not from an activity's.
        TaskUtils.startTaskDetailActivity(mApp, taskId);
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        final TaskDetailActivity act = Robolectric.buildActivity(TaskDetailActivity.class, intent).setup().get();
        // Setup returns before the page is ready: mClient.mUrl and mPrevTopAct are both set later,
        // and the task tests use both.
        assertTrue(TestHost.waitFor(() -> act.mClient.mUrl != null && act.mPrevTopAct != null, 20000));
        return act;
    }

    /** Reads what the web client answers for url on a background thread, as the WebView would. */
    private static String load(final WebViewActivity act, final String url) {
        final AtomicReference<String> body = new AtomicReference<>();
        // Runs the interception on its own thread, as a WebView does, which leaves the main thread
        // free for waitFor to poll.
        Thread t = new Thread(() -> {
            WebResourceResponse res = act.mClient.shouldInterceptRequest(act.mWebView, url);
            // A null response means the client let the request through, and the caller then gets
            // null instead of a body.
            body.set(res == null ? null : FileUtils.streamToString(res.getData()));
        });
        t.start();
        // Only the thread's end is awaited; a body that never comes fails the test at the bound
        // instead of hanging it.
        assertTrue(TestHost.waitFor(() -> !t.isAlive(), 30000));
        return body.get();
    }

    private static String call(WebViewActivity act, String api, String argsJson) throws Exception {
        // The arguments go as a JSON array, URL-encoded into the args query. For example,
        // sendRequest with ["task_begin",105] becomes
        // .../xiaomi_vip/call/sendRequest?args=%5B%22task_begin%22%2C105%5D.
        return load(act, pageBase(act) + "/xiaomi_vip/call/" + api + "?args=" + URLEncoder.encode(argsJson, "UTF-8"));
    }

    private static String pageBase(WebViewActivity act) {
        String url = act.mClient.mUrl;
        return url.substring(0, url.indexOf('/', url.indexOf("://") + 3));
    }

    @Test
    public void homePageTaskOpensItsTaskDetail() {
        // The app's own launcher intent, so the home screen starts as it would from the launcher.
        Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        IndexPageActivity home = Robolectric.buildActivity(IndexPageActivity.class, launch).setup().get();
        final ListView list = (ListView) home.findViewById(R.id.message_list);
        assertTrue(TestHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000));
        // Clicking the first item must start TaskDetailActivity with that item's task id in the
        // long extra "task".
        list.performItemClick(null, 0, 0);
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(TaskDetailActivity.class.getName(), detail.getComponent().getClassName());
        TaskMessageInfo item = (TaskMessageInfo) list.getAdapter().getItem(0);
        assertEquals(item.getTask().id, detail.getLongExtra("task", 0));
    }

    @Test
    public void taskPageGetsBridgeAndTaskAndLoadsTaskData() throws Exception {
        TaskDetailActivity act = openTask(103);
        // The HTML the client serves must carry the injected bridge object, the TaskInfo for this
        // id and the helper scripts, as well as the page's own content.
        String html = load(act, act.mClient.mUrl);
        assertTrue(html, html.contains("var XiaomiVipApp = {};") && html.contains("var TaskInfo = {\"id\": 103,"));
        assertTrue(html.contains("function loadVipData()") && html.contains("var DialogBuilder"));
        assertTrue(act.mClient.mUrl, html.contains("function initTaskPage()")); // the app's own assets/task.html

        // A loadData bridge call with args [103], URL-encoded; the JSON it returns must hold that
        // task.
        String data = load(act, pageBase(act) + "/xiaomi_vip/loadData/TASK_DETAIL?args=%5B103%5D");
        assertTrue(data, data.contains("\"id\":103"));
    }

    @Test
    public void taskTextWithQuotesKeepsTheInjectedTaskValid() throws Exception {
        TaskInfo task = new TaskInfo();
        task.id = 1;
        task.name = "Say \"hi\" \\ now";
        // Quotes and a backslash in the name must come out of getTaskObject escaped, so the object
        // still parses as JSON and gives the name back unchanged.
        assertEquals(task.name, new JSONObject(TaskConverter.getTaskObject(task)).getString("name"));
    }

    @Test
    public void sendRequestBeginsTaskAndNativeStateFollows() throws Exception {
        TaskDetailActivity act = openTask(105);
        // A bridge sendRequest of task_begin must reach /user/starttask. VipModel's stat for the
        // task then turns 1, and the page is told through a loaded URL that names onTaskUpdate.
        String res = call(act, "sendRequest", "[\"task_begin\",105]");
        assertNotNull(res);
        assertTrue(mBackend.requests().contains("/user/starttask"));
        assertTrue(TestHost.waitFor(() -> VipModel.getTaskInfo(105).stat == 1, 5000));
        assertTrue(TestHost.waitFor(() -> shadowOf(act.mWebView).getLastLoadedUrl().contains("onTaskUpdate"), 5000));
    }

    @Test
    public void subTaskClickBeginsTheTaskAndContinueTaskAnswers() throws Exception {
        TaskDetailActivity act = openTask(101);
        // The bridge answers these calls with an empty body; the task start follows later, so it
        // is awaited separately.
        assertEquals("", call(act, "onSubTaskClick", "[101]"));
        assertTrue(TestHost.waitFor(() -> mBackend.requests().contains("/user/starttask")
                && VipModel.getTaskInfo(101).stat >= 1, 10000));
        assertEquals("", call(act, "continueTask", "[]"));
    }

    @Test
    public void taskDetailPushKeepsTheUser() {
        String user = AccountHelper.getCurUserId();
        // the notification of a task-detail push carries no curUserId
        Intent push = new Intent("com.xiaomi.vip.action.VIP_TASK_DETAIL").setPackage(mApp.getPackageName()).putExtra("task", 102L);
        // Runs only create() first, so the user can be checked right after onCreate, before the
        // rest of the lifecycle runs.
        ActivityController<TaskDetailActivity> page = Robolectric.buildActivity(TaskDetailActivity.class, push).create();
        // onCreate must leave the current user as it was before the push arrived.
        assertEquals(user, AccountHelper.getCurUserId());
        TaskDetailActivity act = page.start().postCreate(null).resume().visible().get();
        assertTrue(TestHost.waitFor(() -> act.mClient.mUrl != null, 20000));
    }

    private WebViewActivity openPage() {
        // Opens a page outside the task flow; here curUserId is passed explicitly, unlike in the
        // push case.
        Intent intent = new Intent(mApp, WebViewActivity.class).putExtra("url", "http://vip_assets/task.html")
                .putExtra("curUserId", AccountHelper.getCurUserId());
        final WebViewActivity act = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // mPrevTopAct is set after setup returns; callers wait for it before making bridge calls.
        assertTrue(TestHost.waitFor(() -> act.mPrevTopAct != null, 10000));
        return act;
    }

    @Test
    public void pageShowsToastProgressAndDialogWhoseResultReachesThePage() throws Exception {
        WebViewActivity act = openPage();
        // Universal access from file URLs stays off for this page.
        assertFalse(act.mWebView.getSettings().getAllowUniversalAccessFromFileURLs());
        String html = load(act, "http://vip_assets/task.html");
        // The served HTML must include the init check and the injected showDialog entry.
        assertTrue(html, html.contains("function isInitCompleted()") && html.contains("XiaomiVipApp['showDialog']"));

        call(act, "showToast", "[\"hi\"]");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        call(act, "showProgress", "[true]");
        assertEquals(View.VISIBLE, act.mProgress.getVisibility());
        call(act, "showProgress", "[false]");
        assertEquals(View.GONE, act.mProgress.getVisibility());

        // The argument is a JSON string that holds a JSON object, hence the double escaping; the
        // page passes {"title":"Name?","useInput":true}.
        call(act, "showDialog", "[\"{\\\"title\\\":\\\"Name?\\\",\\\"useInput\\\":true}\"]");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText("Ann O'Neil");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestHost.waitFor(() -> shadowOf(act.mWebView).getLastLoadedUrl().contains("onDialogResult"), 5000));
        String js = shadowOf(act.mWebView).getLastLoadedUrl();
        // The result goes back to the page as JavaScript in a URL load. It names the callback and
        // passes (true,"Ann O'Neil"), where double quotes keep the apostrophe literal.
        assertTrue(js, js.contains("var name = 'onDialogResult'") && js.contains("(true,\"Ann O'Neil\")"));
    }

    @Test
    public void pageStartsUriGoesBackAndFinishes() throws Exception {
        WebViewActivity act = openPage();
        // startUri turns each '|' in the URI into '&' before starting the intent: x=1|y=2 becomes
        // x=1&y=2.
        call(act, "startUri", "[\"http://example.com/a?x=1|y=2\"]");
        Intent view = shadowOf(mApp).getNextStartedActivity();
        assertEquals("http://example.com/a?x=1&y=2", view.getDataString());

        // Back asks the page first; the page answers that it did not take the back press.
        call(act, "activityBack", "[]");
        // Plays the page's reply through jsFuncRet: ret=false for onBackPressed, after which the
        // activity finishes.
        load(act, pageBase(act) + "/xiaomi_vip/jsFuncRet?func=onBackPressed&funcDef=true&ret=false");
        assertTrue(TestHost.waitFor(act::isFinishing, 5000));

        WebViewActivity other = openPage();
        call(other, "finishActivity", "[]");
        // finishActivity is checked without waiting, unlike the back path above.
        assertTrue(other.isFinishing());

        // the service stands in for an open page at the bottom of the app until the page unregisters
        VipModel.removeBottomAct();
        // Reuses the finished page's intent to open a fresh page, which the bottom slot must then
        // record.
        ActivityController<WebViewActivity> page = Robolectric.buildActivity(WebViewActivity.class, other.getIntent()).setup();
        assertTrue(TestHost.waitFor(() -> page.get().mPrevTopAct != null && VipModel.getBottomAct() != null, 10000));
        // Tearing the page down through destroy must empty the bottom slot.
        page.pause().stop().destroy();
        assertTrue(TestHost.waitFor(() -> VipModel.getBottomAct() == null, 5000));
    }

    @Test
    public void awardPromptAndScanResultReachTheAwardFlowAndBackend() throws Exception {
        TaskDetailActivity act = openTask(106);
        // The icon is served by the test backend, so loading it needs no outside network.
        JSONObject prompt = new JSONObject().put("title", "Reader").put("message", "Well done")
                .put("iconUrl", mBackend.baseUrl() + "/img/reader.png");
        // The award JSON nests the prompt as pExt; showAwardPrompt gets the task id, this JSON as
        // a string, and false.
        String award = new JSONObject().put("taskId", 107).put("taskStatus", 4).put("pExt", prompt).toString();
        call(act, "showAwardPrompt", new JSONArray().put(107).put(award).put(false).toString());
        // The loading dialog is captured first, so the wait below can see it close.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof ProgressDialog).findFirst().get();
        // the page may first offer its shortcut; then the prompt replaces the loading dialog
        assertTrue(TestHost.waitFor(() -> {
            // Each poll clicks the negative button of any AlertDialog showing on top. It then
            // checks that the loading dialog is gone and that the top dialog shows the title
            // "Reader".
            Dialog top = ShadowDialog.getLatestDialog();
            if (top instanceof AlertDialog && top.isShowing()) {
                ((AlertDialog) top).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            }
            return !loading.isShowing() && top.isShowing() && top.findViewById(R.id.title) instanceof TextView
                    && "Reader".equals(((TextView) top.findViewById(R.id.title)).getText().toString());
        }, 10000));

        // A scan result for the task must reach /qrcode/endtask and move the task's stat to 2 or
        // more.
        call(act, "sendScanResult", "[\"STORE-QR-1\",true]");
        assertTrue(TestHost.waitFor(() -> mBackend.requests().contains("/qrcode/endtask")
                && VipModel.getTaskInfo(106).stat >= 2, 10000));
    }

    @Test
    public void vipHttpRequestReachesBackendAndFilesComeFromWebCache() throws Exception {
        WebViewActivity act = openPage();
        // sendHttp to the vip_server host must reach the backend's /user, whose body holds the
        // test user.
        String user = load(act, "http://vip_assets/xiaomi_vip/sendHttp?url=http://vip_server/user&method=GET&args=%7B%7D");
        assertTrue(user, user.contains("\"userId\":12345678"));
        // A second local server on a free port records the Cookie header of the request it
        // receives.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicReference<String> cookie = new AtomicReference<>();
        other.createContext("/", ex -> {
            // String.valueOf turns a missing header into "null", so the contains check below still
            // has a string to test.
            cookie.set(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("{}".getBytes());
            ex.close();
        });
        other.start();
        try {
            String otherUrl = "http://127.0.0.1:" + other.getAddress().getPort() + "/feed";
            assertEquals("{}", load(act, "http://vip_assets/xiaomi_vip/sendHttp?url=" + otherUrl + "&method=GET&args=%7B%7D"));
            // A request to a host other than the app's server must not carry serviceToken.
            assertFalse(cookie.get(), cookie.get().contains("serviceToken"));
        } finally {
            other.stop(0);
        }

        String img = mBackend.baseUrl() + "/img/web_cache_probe.png";
        // The first load fetches the image from the backend and writes the cache file at the path
        // that WebCacheManager maps the URL to.
        assertTrue(load(act, img).length() > 0);
        File cached = new File(WebCacheManager.getPathFromUrl(mApp, img));
        assertTrue(cached.length() > 0);
        // The second load is served from the cache, so the backend saw the image only once.
        assertTrue(load(act, img).length() > 0);
        assertEquals(1, Collections.frequency(mBackend.requests(), "/img/web_cache_probe.png"));

        // deleteResource removes the cached file from disk.
        WebCacheManager.deleteResource(img);
        assertFalse(cached.exists());
    }
}
