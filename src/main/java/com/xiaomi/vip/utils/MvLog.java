/*
 * Logs formatted messages to logcat and, after initializeByDefaultOptions has set a file, appends
 * the same lines to that file through one shared Writer opened on the first write. The five level
 * methods and the timing and stack helpers all go through log. log resolves the tag, formats once
 * and hands the text to both sinks. sLogFile, sWriter and sPermissionState are static state
 * guarded by the class lock, and writeToFile, flush, close and setPermissionState are synchronized
 * on it. Denying permission closes the writer, and a write failure drops the file until the next
 * initialization.
 */
package com.xiaomi.vip.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * App log: writes through android.util.Log and, once initialized and unless storage permission
 * was denied, also appends to a log file in the app's external files dir.
 */
public class MvLog {
    /**
     * Only Denied changes behaviour. writeToFile checks for Denied alone, so Permitted and the
     * initial null both let file writes through.
     */
    public enum PermissionState {
        Permitted, Denied
    }

    private static final String DEFAULT_TAG = "MvLog";
    private static final String LOG_FILE = "vip.log";

    /**
     * Target of the file sink. It is null before initializeByDefaultOptions and after a write
     * error, and in either case writeToFile returns at once.
     */
    private static File sLogFile;
    /**
     * Opened lazily in append mode by writeToFile and nulled by close. After Denied and then
     * Permitted, the next write reopens the file and keeps appending to it.
     */
    private static Writer sWriter;
    private static PermissionState sPermissionState;

    private MvLog() {
    }

    /**
     * Only sets the path; nothing is created or opened until the first write. A writer that is
     * already open keeps writing to its old file until close clears it.
     */
    public static synchronized void initializeByDefaultOptions(Context context) {
        File dir = context.getExternalFilesDir("log");
        // getExternalFilesDir returns null when external storage is not available, so the log then
        // goes under the internal files dir as log/vip.log.
        if (dir == null) {
            dir = new File(context.getFilesDir(), "log");
        }
        sLogFile = new File(dir, LOG_FILE);
    }

    public static synchronized void setPermissionState(PermissionState state) {
        // After Denied, every write returns early, so the closed writer stays closed until the
        // state changes.
        sPermissionState = state;
        if (state == PermissionState.Denied) {
            close();
        }
    }

    public static void verbose(Object tag, String fmt, Object... args) {
        log(Log.VERBOSE, tag, fmt, args);
    }

    public static void debug(Object tag, String fmt, Object... args) {
        log(Log.DEBUG, tag, fmt, args);
    }

    public static void info(Object tag, String fmt, Object... args) {
        log(Log.INFO, tag, fmt, args);
    }

    public static void warn(Object tag, String fmt, Object... args) {
        log(Log.WARN, tag, fmt, args);
    }

    public static void error(Object tag, String fmt, Object... args) {
        log(Log.ERROR, tag, fmt, args);
    }

    public static long beginTiming() {
        return System.nanoTime();
    }

    public static long beginTiming(String fmt, Object... args) {
        // The begin text is formatted here and passed on with no args. Percent signs produced by
        // the caller's arguments are therefore not read as format codes a second time.
        log(Log.DEBUG, DEFAULT_TAG, "begin " + format(fmt, args));
        // The clock is read after the begin line is logged, so the cost of that log is left out of
        // the measured span.
        return beginTiming();
    }

    public static void endTiming(long start, String fmt, Object... args) {
        // Integer division truncates: a span of 2,999,999 ns is reported as 2 ms. The caller's
        // message goes in as a %s argument, so its percent signs print literally.
        log(Log.DEBUG, DEFAULT_TAG, "%s, took %d ms", format(fmt, args), (System.nanoTime() - start) / 1000000);
    }

    public static void printStackTraces(StackTraceElement[] trace, String tag) {
        // A null trace prints nothing. Each frame is logged as its own ERROR line under the given
        // tag.
        if (trace != null) {
            for (StackTraceElement e : trace) {
                log(Log.ERROR, tag, "    at %s", e);
            }
        }
    }

    public static void printThreadStacks() {
        printThreadStacks("");
    }

    public static void printThreadStacks(String msg) {
        final Thread t = Thread.currentThread();
        // msg fills the first %s, so the no-argument overload's empty msg gives a line such as ",
        // thread main stack:".
        log(Log.WARN, DEFAULT_TAG, "%s, thread %s stack:", msg, t.getName());
        final StackTraceElement[] trace = t.getStackTrace();
        // the first two frames are getStackTrace and this method
        printStackTraces(trace.length > 2 ? Arrays.copyOfRange(trace, 2, trace.length) : trace, DEFAULT_TAG);
    }

    public static synchronized void flush() {
        if (sWriter != null) {
            try {
                sWriter.flush();
            } catch (IOException e) {
                Log.w(DEFAULT_TAG, "flush failed: " + e);
            }
        }
    }

    /**
     * Also called from setPermissionState. Afterwards sWriter is null, so a later write opens a
     * new writer if file logging is still allowed.
     */
    public static synchronized void close() {
        if (sWriter != null) {
            try {
                sWriter.close();
            } catch (IOException e) {
                Log.w(DEFAULT_TAG, "close failed: " + e);
            }
            sWriter = null;
        }
    }

    /**
     * A String is the tag itself, a Class gives its simple name, any other object gives its
     * class's simple name, and null falls back to DEFAULT_TAG. Passing this or Foo.class from Foo
     * yields the same tag.
     */
    private static String getTag(Object tag) {
        if (tag instanceof String) {
            return (String) tag;
        } else if (tag instanceof Class) {
            return ((Class<?>) tag).getSimpleName();
        }
        return tag != null ? tag.getClass().getSimpleName() : DEFAULT_TAG;
    }

    /**
     * No formatting when there are no args; a format that does not fit its args is printed as is,
     * followed by the args.
     */
    private static String format(String fmt, Object... args) {
        if (args == null || args.length == 0) {
            // With no args, fmt is returned untouched, so a message like "100%" prints as is. A
            // null fmt becomes "null".
            return String.valueOf(fmt);
        }
        try {
            // Example: format("%d items", 3) gives "3 items".
            return String.format(fmt, args);
        } catch (RuntimeException e) {
            // String.format throws unchecked exceptions on a mismatch. For example, format("%d",
            // "x") ends here and gives "%d [x]".
            return fmt + " " + Arrays.toString(args);
        }
    }

    /**
     * Formats once and sends the same text to logcat and to the file. This method is not
     * synchronized; only the file write takes the class lock, so each file line is written whole
     * even when threads log at the same time.
     */
    private static void log(int level, Object tag, String fmt, Object... args) {
        final String t = getTag(tag);
        final String msg = format(fmt, args);
        // Logcat gets every message whatever the file state or permission.
        Log.println(level, t, msg);
        writeToFile(level, t, msg);
    }

    private static synchronized void writeToFile(int level, String tag, String msg) {
        // A permission state that was never set counts as allowed.
        if (sLogFile == null || sPermissionState == PermissionState.Denied) {
            return;
        }
        try {
            if (sWriter == null) {
                // Creates the log directory on demand, since initializeByDefaultOptions only
                // builds the path.
                sLogFile.getParentFile().mkdirs();
                sWriter = new FileWriter(sLogFile, true);
            }
            // Each line has the form "MM-dd HH:mm:ss.SSS L/tag: msg". Level letters are indexed
            // from Log.VERBOSE (2): WARN is 5, 5 - 2 = 3, and "VDIWE".charAt(3) is 'W'. Text may
            // stay in the writer's buffer until flush or close.
            sWriter.write(String.format(Locale.US, "%s %s/%s: %s\n",
                    new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()),
                    "VDIWE".charAt(level - Log.VERBOSE), tag, msg));
        } catch (IOException e) {
            // Dropping the file stops further attempts after one failure, while logcat still gets
            // every message.
            sLogFile = null;
            Log.w(DEFAULT_TAG, "log file disabled: " + e);
        }
    }
}
