/*
 * Runs work through three static targets: a lazily created Handler on the main looper for UI work,
 * a cached pool for independent background tasks, and a single-thread executor that runs worker
 * tasks one after another in submission order. Both executors build their threads through
 * NamedFactory, so their threads are daemons with numbered names. Nothing here shuts the executors
 * down; they live as long as the process.
 */
package com.xiaomi.vip.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs tasks on the UI thread, on a background pool, or on one serial worker thread (kept apart
 * from the pool so that pool tasks can wait for it).
 */
public class RunnableHelper {
    /**
     * Built on first use under the class lock, so it can be requested from any thread.
     */
    private static Handler sUIHandler;
    private static final ExecutorService sBackground = Executors.newCachedThreadPool(new NamedFactory("VipBackground"));
    private static final ExecutorService sWorker = Executors.newSingleThreadExecutor(new NamedFactory("VipWorker"));

    private RunnableHelper() {
    }

    private static synchronized Handler getUIHandler() {
        if (sUIHandler == null) {
            sUIHandler = new Handler(Looper.getMainLooper());
        }
        return sUIHandler;
    }

    public static void runInUIThread(Runnable r) {
        // Always queued, even when called on the main thread, so r runs after the current message
        // finishes.
        getUIHandler().post(r);
    }

    public static void runInUIThread(Runnable r, long delayMs) {
        getUIHandler().postDelayed(r, delayMs);
    }

    /**
     * Removes only pending posts of this same Runnable instance, delayed ones included. A null r
     * is ignored.
     */
    public static void removeFromUIThread(Runnable r) {
        if (r != null) {
            getUIHandler().removeCallbacks(r);
        }
    }

    public static void runInBackground(Runnable r) {
        // The cached pool reuses idle threads and adds a new one when all are busy, so tasks
        // submitted here may run at the same time.
        sBackground.execute(r);
    }

    public static void runInWorkerThread(Runnable r) {
        // Tasks submitted here never overlap and run in the order given, so they can share state
        // without locking against each other.
        sWorker.execute(r);
    }

    private static class NamedFactory implements ThreadFactory {
        private final String mName;
        /**
         * The counter belongs to each factory, so thread names run VipBackground-1,
         * VipBackground-2 and so on, separately for each pool.
         */
        private final AtomicInteger mCount = new AtomicInteger();

        NamedFactory(String name) {
            mName = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, mName + "-" + mCount.incrementAndGet());
            // Daemon threads do not keep the JVM alive once the other threads end.
            t.setDaemon(true);
            return t;
        }
    }
}
