/*
 * Tests the per-account stores and the cache manager under Robolectric. A value written under one
 * user id is not visible under another. Writing an empty string replaces a long value in both
 * VipDataStore and VipDataPref. A cached task that is flushed on going to background is read back
 * after the in-memory cache is reset. A phone-list answer reaches VipModel's level lookup. Each
 * test sets the current user id through AccountHelper before it touches storage, because what a
 * store returns depends on that id.
 */
package com.xiaomi.vip.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.xiaomi.vip.TestHost;
import com.xiaomi.vip.backend.BackendServer;
import com.xiaomi.vip.model.CommandCenter;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.TaskInfo;
import com.xiaomi.vip.utils.AccountHelper;
import com.xiaomi.vip.utils.ContainerUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Test
    public void storeKeepsValuesPerAccount() {
        // The id is set before the store is built and written; switching to 1002 later makes the
        // same name and key read as "", the value getString gives for an entry absent under that
        // user.
        AccountHelper.setCurUserId("1001");
        new VipDataStore("test_store", true, true, 4096).setString("USER_INFO", "first");
        assertEquals("first", new VipDataStore("test_store").getString("USER_INFO"));
        AccountHelper.setCurUserId("1002");
        assertEquals("", new VipDataStore("test_store").getString("USER_INFO"));
    }

    @Test
    public void emptyValueReplacesCompressedOne() {
        AccountHelper.setCurUserId("1003");
        // A 300-character value (300 copies of "a") is overwritten with "". Both the store and the
        // preference must then return "" rather than the older long text.
        String longText = String.join("", Collections.nCopies(300, "a"));
        VipDataStore store = new VipDataStore("test_store", true, true, 4096);
        store.setString("NOTE", longText);
        store.setString("NOTE", "");
        assertEquals("", store.getString("NOTE"));
        VipDataPref pref = new VipDataPref("test_pref", true, true);
        pref.setString("NOTE", longText);
        pref.setString("NOTE", "");
        assertEquals("", pref.getString("NOTE"));
    }

    @Test
    public void taskCacheSurvivesFlushAndReload() {
        TestHost.signIn();
        AccountHelper.setCurUserId();
        TaskInfo task = new TaskInfo();
        task.id = 77;
        task.name = "Walk";
        CacheManager.cacheData(RequestType.TASK_DETAIL, task, null);
        // The background call is what the test relies on to persist the cache, and it completes
        // asynchronously, so the read below polls for up to 5 seconds.
        CacheManager.onBackground();
        TestHost.waitFor(() -> {
            // Resetting on every try drops the in-memory copy, so a hit can only come from data
            // that was written out.
            CacheManager.reset();
            return CacheManager.getCacheData(RequestType.TASK_DETAIL, 77L) != null;
        }, 5000);
        TaskInfo read = CacheManager.getCacheData(RequestType.TASK_DETAIL, 77L);
        assertEquals("Walk", read.name);
    }

    @Test
    public void phoneListAnswersAreStoredForVipModel() throws Exception {
        BackendServer backend = TestHost.prepare();
        List<String> phones = Collections.singletonList("13900000002");
        CommandCenter.sendSimpleRequest(VipRequest.buildRequest(RequestType.PHONE_LIST).setParams("req-1", phones));
        // The answer arrives asynchronously from the backend replacement, so the wait allows up to
        // 10 seconds; only then is the first entry's level read.
        assertTrue(TestHost.waitFor(() -> ContainerUtil.hasData(VipModel.getLevelByPhoneNumber(phones)), 10000));
        assertEquals(1, VipModel.getLevelByPhoneNumber(phones).get(0).level);
        // the answers' follow-ups, which read the account again, end before the next test signs in
        TestHost.waitQuiet(backend);
    }
}
