// Stand-in for the account SDK's AuthenticationFailureException: only the members this app calls.
// Checked, and not an IOException: callers catch IOException first.
package com.xiaomi.accountsdk.request;

public class AuthenticationFailureException extends Exception {

    public AuthenticationFailureException(String message) {
        super(message);
    }
}
