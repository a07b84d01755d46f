// Stand-in for the account SDK's AccessDeniedException: only the members this app calls.
// Checked, and not an IOException: callers catch IOException first.
package com.xiaomi.accountsdk.request;

public class AccessDeniedException extends Exception {

    public AccessDeniedException(String message) {
        super(message);
    }
}
