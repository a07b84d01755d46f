package com.xiaomi.vip.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.xiaomi.vip.TestHost;
import com.xiaomi.vip.backend.BackendServer;
import com.xiaomi.vip.utils.AccountHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StatisModelTest {

    @Test
    public void unlocksAreUploadedOnceAndCleared() throws Exception {
        BackendServer backend = TestHost.prepare();
        AccountHelper.setCurUserId();
        Context app = RuntimeEnvironment.getApplication();
        long sent = uploads(backend);
        unlock(app, 3);
        Whetstone.collectUnlockCount(true);
        assertTrue(TestHost.waitFor(() -> StatisModel.getUploaded(1).size() == 1, 10000));
        // the device stays up: its uptime outlasts the time since the last record (no reboot)
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        unlock(app, 2);
        Whetstone.collectUnlockCount(true);
        assertTrue(TestHost.waitFor(() -> StatisModel.getUploaded(1).size() == 2, 10000));
        // the first record was cleared from the pending ones: the second upload carries only the new 2
        assertEquals(sent + 2, uploads(backend));
        assertEquals(5, StatisModel.getUploaded(1).stream().mapToLong(r -> r.value).sum());
    }

    private static long uploads(BackendServer backend) {
        return backend.requests().stream().filter(p -> p.equals("/user/updatestatisticstask")).count();
    }

    private static void unlock(Context app, int times) {
        for (int i = 0; i < times; i++) {
            app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        }
        TestHost.waitFor(() -> false, 100);
    }
}
