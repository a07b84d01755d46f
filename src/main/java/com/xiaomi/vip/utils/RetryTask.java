/*
 * Wraps a unit of work that may be re-run after failure, counting each run and deciding whether
 * another attempt is allowed. Subclasses put the work in onRun, and run bumps retriedTimes before
 * calling it, so the count includes the attempt in progress. Callers check shouldRetry and then
 * queue a delayed re-run on the UI thread with scheduleRetry or scheduleRetryForTimeout. stopRetry
 * blocks further retries and removes any queued run. Outcomes are tallied in a StatHelper that
 * several tasks may share, and its failedCount also lengthens the timeout delay.
 */
package com.xiaomi.vip.utils;

import java.util.concurrent.TimeUnit;

public abstract class RetryTask implements Runnable {
    private final static int RETRY_DELAY_UNIT_MILLIS = 100;
    // multipley by backoff factor for every retry
    private final static int BACKOFF_FACTOR = 2;
    // 2s as min retry interval
    private final static int MIN_WAIT = (int) TimeUnit.SECONDS.toMillis(2);
    //  2s * failedCount + 6s
    private final static int WAIT_FACTOR_1 = (int) TimeUnit.SECONDS.toMillis(2);
    private final static int WAIT_FACTOR_2 = (int) TimeUnit.SECONDS.toMillis(6);
    // 60s as max retry interval
    private final static int MAX_WAIT = (int) TimeUnit.SECONDS.toMillis(60);
    /**
     * Upper bound for retriedTimes; once the runs counted reach it, shouldRetry returns false.
     */
    final int tryTimesOnFail;
    int retriedTimes;
    boolean retryOnTimeout;
    final StatHelper helper;
    boolean isStopped;
    boolean isSuccessful;

    RetryTask(final int tryTimesOnFail, final int retriedTimes,
                     final boolean retryOnTimeout, final StatHelper helper) {
        this.tryTimesOnFail = tryTimesOnFail;
        this.retriedTimes = retriedTimes;
        this.retryOnTimeout = retryOnTimeout;
        this.helper = helper;
    }

    public void setSuccessful() {
        isSuccessful = true;
        // The counter lives in the helper, so every task sharing that helper adds to the same
        // successCount.
        ++helper.successCount;
    }

    public StatHelper getStatHelper() {
        return helper;
    }

    public boolean isSuccessful() {
        return isSuccessful;
    }


    /**
     * Counts a failure only for a task not marked successful; a successful task logs a warning and
     * leaves failedCount unchanged.
     */
    public void statisticsFailed() {
        if (isSuccessful()) {
            MvLog.warn(this, "program logic error or RetryTask reused %s", this);
            return;
        }
        ++helper.failedCount;
    }

    public boolean shouldRetry() {
        // All three must hold. With tryTimesOnFail 3 and retriedTimes starting at 0, the third run
        // leaves retriedTimes at 3 and this returns false.
        return !isStopped && retriedTimes < tryTimesOnFail && !isSuccessful();
    }


    public boolean shouldRetryOnTimeout() {
        return retryOnTimeout;
    }

    public boolean hasRetried() {
        return retriedTimes > 0;
    }

    @Override
    public final void run() {
        // The count is raised before onRun, so a retry decision made inside onRun already sees
        // this attempt.
        ++retriedTimes;
        onRun();
    }

    public void scheduleRetry() {
        // Linear delay: retriedTimes 2 gives (2*2+1)*100 = 500 ms.
        RunnableHelper.runInUIThread(this, calculateBackOff(retriedTimes, 0));
    }

    public void scheduleRetryForTimeout() {
        RunnableHelper.runInUIThread(this, calculateBackOffForTimeout());
    }

    public void stopRetry() {
        isStopped = true;
        RunnableHelper.removeFromUIThread(this);
    }


   public int calculateBackOff(int retriedTimes, int extraBackOffUnit) {
        // extraBackOffUnit is added to the 100 ms unit before multiplying: retriedTimes 1 with
        // extra 50 gives 3*150 = 450 ms.
        return (BACKOFF_FACTOR * retriedTimes + 1) * (RETRY_DELAY_UNIT_MILLIS + extraBackOffUnit);
    }

    public int calculateBackOffForTimeout() {
        // Grows with the shared failedCount: 0 failures give 6000 ms, 5 give 16000 ms, and from 28
        // failures on the result is capped at 60000 ms.
        return restrictToBound(WAIT_FACTOR_1 * helper.failedCount + WAIT_FACTOR_2);
    }

    private int restrictToBound(int timeoutMillis) {
        return Math.min(Math.max(timeoutMillis, MIN_WAIT), MAX_WAIT);
    }

    @Override
    public String toString() {
        return "RetryTask{" +
                "tryTimesOnFail=" + tryTimesOnFail +
                ", retriedTimes=" + retriedTimes +
                ", retryOnTimeout=" + retryOnTimeout +
                '}';
    }

    public abstract void onRun();

    public static class StatHelper {
        public int requestCount;
        public int successCount;
        public int failedCount;

        /**
         * Requests still outstanding; this is only meaningful if callers raise requestCount for
         * each request.
         */
        public int getUnProcessed() {
            return requestCount - successCount - failedCount;
        }
    }
}
