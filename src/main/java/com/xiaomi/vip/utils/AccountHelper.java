/*
 * Keeps the current user's id hash in one process-wide AtomicReference and fetches account auth
 * tokens through AccountManager. The two setCurUserId overloads write that cached value: one
 * hashes a digit-only id, the other hashes the device account's name. hasAccount and getCurUserId
 * only read the cache, so they reflect whichever setter ran last rather than querying accounts.
 * getAuthToken blocks on the AccountManager future and is synchronized, so only one token fetch
 * through this class runs at a time.
 */
package com.xiaomi.vip.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;
import android.text.TextUtils;

import com.xiaomi.vip.MiVipAppDelegate;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import miui.accounts.ExtraAccountManager;

public class AccountHelper {

    private static final String TAG = "AccountHelper";

    /**
     * Cached id hash. A null or empty value makes hasAccount return false. It is package-private,
     * so other classes in this package can read or set it directly.
     */
    static final AtomicReference<String> sCurUserId = new AtomicReference<>();

    private AccountHelper() {}

    /**
     * Sets the cached user id hash.
     *
     * @param userId - Values that are digits only are hashed with
     * <code>VipUtils.stringMd5(userId)</code> before being stored; other values are stored as they are.
     */
    public static void setCurUserId(String userId) {
        // Only non-empty, digit-only ids are hashed: "12345" is stored as its MD5 string. A value
        // containing any letter is stored unchanged, and null clears the cache.
        if (StringUtils.hasData(userId) && TextUtils.isDigitsOnly(userId)) {
            userId = VipUtils.stringMd5(userId);
        }
        sCurUserId.set(userId);
    }

    /**
     * Re-derives the cache from the device account: it hashes the account name, or clears the
     * cache when there is no account.
     */
    public static void setCurUserId() {
        Account xiaomiAccount = getAccount();
        if (xiaomiAccount == null) {
            sCurUserId.set(null);
        } else {
            sCurUserId.set(VipUtils.stringMd5(xiaomiAccount.name));
        }
    }

    public static boolean hasAccount() {
        return !TextUtils.isEmpty(sCurUserId.get());
    }

    public static String getCurUserId() {
        return sCurUserId.get();
    }

    public static Account getAccount() {
        return ExtraAccountManager.getXiaomiAccount(MiVipAppDelegate.getApp());
    }

    public static synchronized String getAuthToken(AccountManager am, Account account, String sid) {
        String authToken = null;
        if (account == null) {
            MvLog.warn(TAG, "no xiaomi account, failed to get auth token");
        } else {
            try {
                // getResult blocks until the authenticator answers, so AccountManager rejects this
                // call on the main thread. The true flag asks it to notify the user when
                // authentication fails.
                Bundle result = am.getAuthToken(account, sid, null, true, null, null).getResult();
                // Each of the three failures below is logged and leaves authToken null.
                authToken = result.getString(AccountManager.KEY_AUTHTOKEN);
            } catch (OperationCanceledException e) {
                MvLog.error(TAG, "getAuthToken %s", e);
            } catch (AuthenticatorException e) {
                MvLog.error(TAG, "getAuthToken %s", e);
            } catch (IOException e) {
                MvLog.error(TAG, "getAuthToken %s", e);
            }
        }
        return authToken;
    }
}
