/*
 * Feeds screen unlocks and step-counter events to the statistics collectors and checks what
 * StatisModel records as uploaded. Each test prepares the backend and sets the current user id
 * first. The unlock test uploads 3 unlocks, then 2 more, and expects two records summing to 5,
 * with one backend call per upload. The step test reports a counter of 500, then a lower value of
 * 120, and expects the recorded steps to sum to 620.
 */
package com.xiaomi.vip.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.xiaomi.vip.TestHost;
import com.xiaomi.vip.backend.BackendServer;
import com.xiaomi.vip.utils.AccountHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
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
        // Collection with true starts an upload; the wait counts the records returned by
        // getUploaded(1).
        Whetstone.collectUnlockCount(true);
        assertTrue(TestHost.waitFor(() -> StatisModel.getUploaded(1).size() == 1, 10000));
        // the device stays up: its uptime outlasts the time since the last record (no reboot)
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        unlock(app, 2);
        Whetstone.collectUnlockCount(true);
        assertTrue(TestHost.waitFor(() -> StatisModel.getUploaded(1).size() == 2, 10000));
        // the first record was cleared from the pending ones: the second upload carries only the new 2
        assertEquals(sent + 2, uploads(backend));
        // The two records hold 3 and 2 unlocks, so their values sum to 5.
        assertEquals(5, StatisModel.getUploaded(1).stream().mapToLong(r -> r.value).sum());
    }

    @Test
    public void afterRebootTheStepsSinceBootAreRecorded() throws Exception {
        TestHost.prepare();
        AccountHelper.setCurUserId();
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        steps(sm, 500);
        // the device restarts: its counter begins again, and its uptime is shorter than the time since the last record
        Thread.sleep(500);
        steps(sm, 120);
        // The 500 before and the 120 after the restart add up to 620, so the lower reading is
        // added rather than subtracted from the first.
        assertTrue(TestHost.waitFor(() -> StatisModel.getUploaded(3).stream().mapToLong(r -> r.value).sum() == 620, 10000));
    }

    private static void steps(SensorManager sm, float count) {
        // The collector is started before each event, so it is listening when the shadow delivers
        // the reading.
        Steps.collectStepsCount(true);
        // The event carries the counter value as its only value.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)).setValues(new float[]{count}).build());
    }

    private static long uploads(BackendServer backend) {
        return backend.requests().stream().filter(p -> p.equals("/user/updatestatisticstask")).count();
    }

    private static void unlock(Context app, int times) {
        for (int i = 0; i < times; i++) {
            app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        }
        // The never-true condition just lets 100 ms pass for the unlock broadcasts to be handled.
        TestHost.waitFor(() -> false, 100);
    }
}
