// Stand-in for the account SDK's CipherException: only the members this app calls.
// Checked, and not an IOException: callers catch IOException first.
package com.xiaomi.accountsdk.request;

public class CipherException extends Exception {

    public CipherException(String message) {
        super(message);
    }
}
