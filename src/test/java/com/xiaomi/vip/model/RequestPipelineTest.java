/*
 * Sends typed requests through CommandCenter, over HTTP to the BackendServer replacement and back
 * into a VipProcessor that records the latest response per RequestType. setUp prepares the
 * backend, starts the command center, then starts the processor. Each test goes through send,
 * which clears the type's slot, sends, and polls for up to 15 seconds. The cases cover startup
 * caches, a post followed by a get, task state across requests, a server error code, gzip answers,
 * a 401 retried with a renewed token, and the no-account path that never makes an HTTP call.
 */
package com.xiaomi.vip.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;

import com.xiaomi.vip.TestHost;
import com.xiaomi.vip.backend.BackendServer;
import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.data.CacheManager;
import com.xiaomi.vip.protocol.ClassifiedTasks;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.TaskInfo;
import com.xiaomi.vip.protocol.UserInfo;
import com.xiaomi.vip.protocol.UserPhone;
import com.xiaomi.vip.protocol.UserTasks;
import com.xiaomi.vip.service.AccountChangeReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Requests from the command center through HTTP to the backend replacement and back to a processor. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RequestPipelineTest.RenewingAccountManager.class)
public class RequestPipelineTest {
    /** The host's account app: an invalidated token is replaced by a fresh one, as on a phone. */
    @Implements(AccountManager.class)
    public static class RenewingAccountManager extends ShadowAccountManager {
        @Implementation
        @Override
        protected void invalidateAuthToken(String accountType, String authToken) {
            super.invalidateAuthToken(accountType, authToken);
            // After the base class drops the token, every account of that type gets a new token
            // under "miui_vip". A request retried after a 401 therefore finds a token again, which
            // unauthorizedIsRetried depends on.
            for (Account account : getAccountsByType(accountType)) {
                setAuthToken(account, "miui_vip", "renewed,security");
            }
        }
    }

    private BackendServer mBackend;
    /**
     * Results are written from the processor's callback while the test thread polls the map inside
     * waitFor, so a concurrent map is used.
     */
    private final Map<RequestType, VipResponse> mResults = new ConcurrentHashMap<>();
    private final VipProcessor mProcessor = new VipProcessor() {
        @Override
        public void onResult(RequestType type, String rawData, VipResponse res, Object... reqParams) {
            // Only the latest response per type is kept; a later answer of the same type
            // overwrites an earlier one.
            mResults.put(type, res);
        }
    };

    @Before
    public void setUp() throws Exception {
        mBackend = TestHost.prepare();
        CommandCenter.start();
        mProcessor.start(true);
    }

    @After
    public void tearDown() {
        mProcessor.stop();
        // Gzip output is switched off again, so a test that turned it on does not change the
        // answers in the next test.
        mBackend.setGzipOut(false);
        // the follow-up requests of the last results end before the next test's app starts
        TestHost.waitQuiet(mBackend);
    }

    private VipResponse send(RequestType type, Object... params) {
        // Clearing first makes the wait succeed only on an answer to this send, not on one left
        // from startup or an earlier send of the same type.
        mResults.remove(type);
        CommandCenter.sendSimpleRequest(VipRequest.buildRequest(type).setParams(params));
        assertTrue(type + " answered", TestHost.waitFor(() -> mResults.containsKey(type), 15000));
        return mResults.get(type);
    }

    @Test
    public void startupRequestsLandInCaches() {
        // The startup requests are sent by the app itself; the test only waits until their results
        // appear in VipModel and CacheManager.
        assertTrue(TestHost.waitFor(() -> VipModel.getUserInfo() != null
                && CacheManager.getCacheData(RequestType.SYS_CONFIG) != null
                && CacheManager.getCacheData(RequestType.IP) != null
                && CacheManager.getCacheData(RequestType.LEVEL_LIST) != null, 15000));
        assertEquals(12345678L, VipModel.getUserInfo().userId);
        // Each startup path must have reached the backend at least once; other paths may also
        // appear.
        assertTrue(mBackend.requests().containsAll(Arrays.asList("/sys/config", "/ip", "/user", "/level/list")));
    }

    @Test
    public void postThenGetThroughPipeline() {
        assertTrue(send(RequestType.SAVE_USER_PHONE, "13800000001").isSuccess());
        VipResponse res = send(RequestType.USER_PHONE);
        assertTrue(res.isSuccess());
        assertEquals("13800000001", ((UserPhone) res.value).userPhoneNum);
    }

    @Test
    public void taskBeginIsSeenByLaterTaskList() {
        assertTrue(send(RequestType.TASK_BEGIN, 101L).isSuccess());
        UserTasks tasks = (UserTasks) send(RequestType.CLASSIFIED_TASK).value;
        // -2 stays only if task 101 is in no group; the assertion expects 1 once the begin has
        // been seen by the list.
        int stat = -2;
        for (ClassifiedTasks c : tasks.classifiedTaskList) {
            for (TaskInfo t : c.taskList) {
                // If task 101 appears in several groups, the last one visited decides.
                stat = t.id == 101L ? t.stat : stat;
            }
        }
        assertEquals(1, stat);
    }

    @Test
    public void refusedRequestFailsWithServerCode() {
        VipResponse res = send(RequestType.BADGE, 999L);
        assertFalse(res.isSuccess());
        // A refused request carries the server's code in state and its message in errMsg, and
        // isSuccess is false.
        assertEquals(13341, res.state);
        assertEquals("no such badge", res.errMsg);
    }

    @Test
    public void gzipAnswerIsDecoded() {
        // The backend gzip-encodes its answers from here on; the pipeline must decode them to the
        // same UserInfo.
        mBackend.setGzipOut(true);
        VipResponse res = send(RequestType.USER_INFO);
        assertTrue(res.isSuccess());
        assertEquals(12345678L, ((UserInfo) res.value).userId);
    }

    @Test
    public void unauthorizedIsRetried() {
        int before = Collections.frequency(mBackend.requests(), "/user/phone");
        // Only the next /user/phone answer is a 401. The renewed token lets the retry succeed, so
        // the path is counted twice more.
        mBackend.failNextWith("/user/phone", 401);
        assertTrue(send(RequestType.USER_PHONE).isSuccess());
        assertEquals(before + 2, Collections.frequency(mBackend.requests(), "/user/phone"));
    }

    @Test
    public void noAccountEndsAs1006WithoutHttp() {
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        // Removing the account and passing TYPE_REMOVE to the receiver puts the app in the
        // signed-out state before the request.
        am.removeAccountExplicitly(am.getAccountsByType("com.xiaomi")[0]);
        new AccountChangeReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent().putExtra(AccountChangeReceiver.EXTRA_UPDATE_TYPE, AccountChangeReceiver.TYPE_REMOVE));
        int before = Collections.frequency(mBackend.requests(), "/user/phone");
        assertEquals(1006, send(RequestType.USER_PHONE).state);
        // The unchanged count shows that the 1006 answer was produced without any HTTP call.
        assertEquals(before, Collections.frequency(mBackend.requests(), "/user/phone"));
        // Signing back in and passing TYPE_ADD restores the account for tearDown's wait and for
        // later tests.
        TestHost.signIn();
        new AccountChangeReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent().putExtra(AccountChangeReceiver.EXTRA_UPDATE_TYPE, AccountChangeReceiver.TYPE_ADD));
    }
}
