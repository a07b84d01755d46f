// Stand-in for the MIUI platform class miui.accounts.ExtraAccountManager: only the members this app calls.
package miui.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class ExtraAccountManager {

    private static final String XIAOMI_ACCOUNT_TYPE = "com.xiaomi";

    /**
     * The first account of the Xiaomi account type on the device, or null when none is signed in.
     */
    public static Account getXiaomiAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(XIAOMI_ACCOUNT_TYPE);
        return accounts != null && accounts.length > 0 ? accounts[0] : null;
    }
}
