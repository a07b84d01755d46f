/*
 * Runs a periodic statistics job as a lazily created singleton. The constructor binds to the
 * Whetstone service and, only when binding succeeds, prepares a Timer and a task that collects
 * unlock and step counts. start() schedules that task to run 10 seconds later and then every 30
 * minutes. stop() cancels the timer, unbinds and drops the singleton, so the next start() builds a
 * fresh instance and binds again.
 */
package com.xiaomi.vip.utils;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.statistics.Steps;
import com.xiaomi.vip.statistics.Whetstone;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class StatisController {

    private static long STATIS_TTL = TimeUnit.MINUTES.toMillis(30);  //统计任务执行间隔时间
    private static long STATIS_DELAY = TimeUnit.SECONDS.toMillis(10);  // 起始延迟时间
    private static volatile StatisController sController;
    /**
     * Set once in the constructor; every other method checks it first, because mTimer and
     * mTimerTask stay null when binding fails.
     */
    private boolean mIsBindSuccess; // 是否绑定服务成功

    private Timer mTimer;
    private TimerTask mTimerTask;

    public static synchronized StatisController getInstance() {
        if (sController == null) {
            sController = new StatisController();
        }
        return sController;
    }

    private StatisController() {
        mIsBindSuccess = Whetstone.bind(MiVipAppDelegate.getApp());
        if (isBindSuccess()) {
            mTimer = new Timer();
            mTimerTask = new TimerTask() {

                @Override
                public void run() {
                    Whetstone.collectUnlockCount(false);
                    Steps.collectStepsCount(false);
                }
            };
        }
    }

    private void schedule() {
        if (isBindSuccess()) {
            // A Timer rejects a TimerTask that was already scheduled, so call this at most once
            // per instance; stop() discards the instance before a later start().
            mTimer.schedule(mTimerTask, STATIS_DELAY, STATIS_TTL);
        }
    }

    private void release() {
        if (isBindSuccess()) {
            mTimerTask.cancel();
            mTimer.cancel();
            mTimer.purge();
            Whetstone.unbind(MiVipAppDelegate.getApp());
        }
    }

    public boolean isBindSuccess() {
        return mIsBindSuccess;
    }

    public static void start() {
        StatisController.getInstance().schedule();
    }

    /**
     * When no instance exists, getInstance() first creates one, which binds the service, and
     * release() then unbinds it at once.
     */
    public static synchronized void stop() {
        StatisController.getInstance().release();
        sController = null;
    }
}
