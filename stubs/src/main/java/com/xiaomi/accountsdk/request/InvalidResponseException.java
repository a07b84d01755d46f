// Stand-in for the account SDK's InvalidResponseException: only the members this app calls.
// Checked, and not an IOException: callers catch IOException first.
package com.xiaomi.accountsdk.request;

public class InvalidResponseException extends Exception {

    public InvalidResponseException(String message) {
        super(message);
    }
}
