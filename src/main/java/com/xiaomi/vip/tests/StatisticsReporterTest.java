/*
 * Drives StatisticsReporter by hand with fixed HTTP exception and time-cost reports, so its
 * batching can be watched in what it sends. test() hands doTest() to
 * RunnableHelper.runInBackground, which keeps the long sleep in doTest off the calling thread.
 * Reports go out in two waves: one exception, three time costs and three identical exceptions,
 * then, after waiting PerformanceStatReporter.BATCH_DURATION plus 100 ms, a second wave meant to
 * land in a later batch. Nothing is asserted here; results show only in the reporter's own output.
 */
package com.xiaomi.vip.tests;

import android.os.SystemClock;

import com.xiaomi.accountsdk.request.SimpleRequest;
import com.xiaomi.vip.utils.PerformanceStatReporter;
import com.xiaomi.vip.utils.RunnableHelper;
import com.xiaomi.vip.utils.StatisticsReporter;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class StatisticsReporterTest {

    public static void test() {
        RunnableHelper.runInBackground(new Runnable() {

            @Override
            public void run() {
                doTest();
            }
        });
    }

    private static void doTest() {
        // One header set serves every time-cost report: the sent/received pair are 99 apart and
        // the miui-vip receive/response pair 199 apart, so any figure derived from them is
        // predictable.
        SimpleRequest.HeaderContent headers = new SimpleRequest.HeaderContent();
        headers.putHeader("X-Android-Sent-Millis", String.valueOf(1));
        headers.putHeader("X-Android-Received-Millis", String.valueOf(100));
        headers.putHeader("miui-vip-receive-time", String.valueOf(1));
        headers.putHeader("miui-vip-response-time", String.valueOf(200));

        // 1, 发一个 report
        StatisticsReporter.sendHttpExceptionReport("http://api.service.example/page/F",
                new TimeoutException("test3"));

        // 2. 发几个耗时 report
        StatisticsReporter.sendHttpTimeCostReport("http://api.service.example/page/a", 50, headers);
        // Page a is timed twice in this wave (50 and 70) and once more after the wait (80); page b
        // only once.
        StatisticsReporter.sendHttpTimeCostReport("http://api.service.example/page/b", 60, headers);
        StatisticsReporter.sendHttpTimeCostReport("http://api.service.example/page/a", 70, headers);

        // 3. 连续发3个report
        StatisticsReporter.sendHttpExceptionReport("http://api.service.example/page/D", 
                new IOException("test1"));
        // Three identical IOException reports for one URL in a row show how repeats within a
        // single batch are handled.
        StatisticsReporter.sendHttpExceptionReport("http://api.service.example/page/D", 
                new IOException("test1"));
        StatisticsReporter.sendHttpExceptionReport("http://api.service.example/page/D", 
                new IOException("test1"));

        // 4. wait
        SystemClock.sleep(PerformanceStatReporter.BATCH_DURATION + 100);

        // 5. 等过一个批次之后再发几个 report
        StatisticsReporter.sendHttpExceptionReport("http://api.service.example/page/E", 
                new IOException("test1"));
        // Page F was already reported in the first wave with "test3"; these two repeat it in the
        // later batch with a different message.
        StatisticsReporter.sendHttpExceptionReport("http://api.service.example/page/F",
                new TimeoutException("test2"));
        StatisticsReporter.sendHttpExceptionReport("http://api.service.example/page/F", 
                new TimeoutException("test2"));
        StatisticsReporter.sendHttpExceptionReport("http://api.service.example/page/G", 
                new TimeoutException("test2"));

        // The only time-cost report sent after the wait.
        StatisticsReporter.sendHttpTimeCostReport("http://api.service.example/page/a", 80, headers);
    }
}
