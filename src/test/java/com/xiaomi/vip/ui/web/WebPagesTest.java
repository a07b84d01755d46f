package com.xiaomi.vip.ui.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.webkit.WebResourceResponse;

import com.xiaomi.vip.TestHost;
import com.xiaomi.vip.backend.BackendServer;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.service.XiaomiVipSubService;
import com.xiaomi.vip.utils.FileUtils;
import com.xiaomi.vip.utils.TaskUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        // The host binds the main-process service that the web pages talk to.
        XiaomiVipSubService service = Robolectric.setupService(XiaomiVipSubService.class);
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, XiaomiVipSubService.class), service.onBind(null));
    }

    private TaskDetailActivity openTask(long taskId) {
        TaskUtils.startTaskDetailActivity(mApp, taskId);
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        final TaskDetailActivity act = Robolectric.buildActivity(TaskDetailActivity.class, intent).setup().get();
        assertTrue(TestHost.waitFor(() -> act.mClient.mUrl != null && act.mPrevTopAct != null, 10000));
        return act;
    }

    /** Reads what the web client answers for url on a background thread, as the WebView would. */
    private static String load(final WebViewActivity act, final String url) {
        final AtomicReference<String> body = new AtomicReference<>();
        Thread t = new Thread(() -> {
            WebResourceResponse res = act.mClient.shouldInterceptRequest(act.mWebView, url);
            body.set(res == null ? null : FileUtils.streamToString(res.getData()));
        });
        t.start();
        assertTrue(TestHost.waitFor(() -> !t.isAlive(), 30000));
        return body.get();
    }

    private static String call(WebViewActivity act, String api, String argsJson) throws Exception {
        return load(act, pageBase(act) + "/xiaomi_vip/call/" + api + "?args=" + URLEncoder.encode(argsJson, "UTF-8"));
    }

    private static String pageBase(WebViewActivity act) {
        String url = act.mClient.mUrl;
        return url.substring(0, url.indexOf('/', url.indexOf("://") + 3));
    }

    @Test
    public void taskPageGetsBridgeAndTaskAndLoadsTaskData() throws Exception {
        TaskDetailActivity act = openTask(103);
        String html = load(act, act.mClient.mUrl);
        assertTrue(html, html.contains("var XiaomiVipApp = {};") && html.contains("var TaskInfo = {\"id\": 103,"));
        assertTrue(html.contains("function loadVipData()") && html.contains("var DialogBuilder"));

        String data = load(act, pageBase(act) + "/xiaomi_vip/loadData/TASK_DETAIL?args=%5B103%5D");
        assertTrue(data, data.contains("\"id\":103"));
    }

    @Test
    public void sendRequestBeginsTaskAndNativeStateFollows() throws Exception {
        TaskDetailActivity act = openTask(105);
        String res = call(act, "sendRequest", "[\"task_begin\",105]");
        assertNotNull(res);
        assertTrue(mBackend.requests().contains("/user/starttask"));
        assertTrue(TestHost.waitFor(() -> VipModel.getTaskInfo(105).stat == 1, 5000));
        assertTrue(TestHost.waitFor(() -> shadowOf(act.mWebView).getLastLoadedUrl().contains("onTaskUpdate"), 5000));
    }
}
