/*
 * Static helpers shared by the tests. backend and prepare set up the host side before the app's
 * start needs it. waitFor and waitQuiet let a test wait on the app's real threads while still
 * running the Robolectric main looper. sBackend is one server per JVM, shared by every test class.
 */
package com.xiaomi.vip;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.xiaomi.vip.backend.BackendServer;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The host's part of a start, and no more: an account signed in on the AccountManager, the market
 * app installed, a SIM operator, and the backend replacement on 127.0.0.1 with the app pointed at it.
 */
public final class TestHost {
    public static final String ACCOUNT_NAME = "12345678";
    /**
     * Lives for the whole JVM, so state set on it by one test, as with failNextWith, carries over
     * to later users of the same instance.
     */
    private static BackendServer sBackend;

    private TestHost() {
    }

    /** Starts the backend replacement once per JVM and points the app's setting at it. */
    public static BackendServer backend() throws Exception {
        if (sBackend == null) {
            sBackend = BackendServer.start();
            // Set only on the first call, which is enough because the base URL of the running
            // server does not change.
            System.setProperty("vip.server", sBackend.baseUrl());
        }
        return sBackend;
    }

    /**
     * Registers ACCOUNT_NAME with a miui_vip auth token and two user-data entries;
     * encrypted_user_id is derived from the name as "encrypted-12345678".
     */
    public static Account signIn() {
        Context app = RuntimeEnvironment.getApplication();
        AccountManager am = AccountManager.get(app);
        Account account = new Account(ACCOUNT_NAME, "com.xiaomi");
        shadowOf(am).addAccount(account);
        am.setAuthToken(account, "miui_vip", "token,security");
        am.setUserData(account, "encrypted_user_id", "encrypted-" + ACCOUNT_NAME);
        am.setUserData(account, "acc_user_name", "Tester");
        return account;
    }

    /** The host's part of the start: backend, account, market app and SIM operator. */
    public static BackendServer prepare() throws Exception {
        // The backend comes first, so the server property is set before the account or packages
        // exist.
        BackendServer backend = backend();
        Context app = RuntimeEnvironment.getApplication();
        signIn();
        PackageInfo market = new PackageInfo();
        market.packageName = "com.xiaomi.market";
        shadowOf(app.getPackageManager()).installPackage(market);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A fixed operator value, so code reading the SIM operator sees a non-empty string.
        shadowOf(tm).setSimOperator("46000");
        return backend;
    }

    /** Waits until the backend has seen no request for 700 ms, so the follow-ups of the last answers have ended. */
    public static void waitQuiet(BackendServer backend) {
        // last[0] is the request count seen last and last[1] is when it last changed; arrays let
        // the lambda update them. Starting the clock at now means at least 700 ms pass even when
        // no request arrives.
        long[] last = {0, System.currentTimeMillis()};
        waitFor(() -> {
            if (last[0] != backend.requests().size()) {
                last[0] = backend.requests().size();
                last[1] = System.currentTimeMillis();
            }
            // Example: requests at 0 ms and 300 ms give a quiet return once about 1,000 ms have
            // passed. waitFor's result is ignored, so after 10 s this returns even if requests
            // keep coming.
            return System.currentTimeMillis() - last[1] > 700;
        }, 10000);
    }

    /** Runs the main looper until {@code done} holds or the time is up; the app's threads are real. */
    public static boolean waitFor(java.util.function.BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Runs the main looper's tasks that fall due within the next 50 ms of its clock, so
            // posted and delayed UI work moves forward.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                // The real sleep gives the app's background threads time to make progress between
                // looper turns.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait with false; the exception has already cleared the
                // thread's interrupt status.
                return false;
            }
        }
        // One last check after the deadline, so a condition met during the final sleep still
        // counts.
        return done.getAsBoolean();
    }
}
