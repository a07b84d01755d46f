// Stand-in for the account SDK's ExtendedAuthToken: only the members this app calls.
// Token format here: "<authToken>,<security>".
package com.xiaomi.accountsdk.account.data;

public class ExtendedAuthToken {
    public final String authToken;
    public final String security;

    private ExtendedAuthToken(String authToken, String security) {
        this.authToken = authToken;
        this.security = security;
    }

    /**
     * @return null when the string is null or not "token,security" with both parts non-empty
     */
    public static ExtendedAuthToken parse(String plain) {
        if (plain == null) {
            return null;
        }
        int comma = plain.indexOf(',');
        if (comma <= 0 || comma == plain.length() - 1) {
            return null;
        }
        return new ExtendedAuthToken(plain.substring(0, comma), plain.substring(comma + 1));
    }
}
