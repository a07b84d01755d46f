package com.xiaomi.vip.utils;

import android.text.TextUtils;

/**
 * An immutable string wrapper that is case-insensitive for
 * equals(), hashCode() test.
 */
public class CaseInsensitiveString {

    /**
     * A empty wrapper with null inner string
     */
    private static final CaseInsensitiveString EMPTY = new CaseInsensitiveString(null);

    private String mLowerCased; // null if original is null

    CaseInsensitiveString(String originStr) {
        // Lower-casing once here lets equals and hashCode compare the stored string directly, so
        // two wrappers agree exactly when their lower-cased forms match.
        mLowerCased = originStr == null ? null : VipUtils.toLowerCase(originStr);
    }

    @Override
    public boolean equals(Object other) {
        return other == this
                || (other instanceof CaseInsensitiveString)
                && TextUtils.equals(mLowerCased, ((CaseInsensitiveString) other).mLowerCased);
    }

    @Override
    public int hashCode() {
        // Null maps to 0 so the null-wrapper hashes consistently with equals, which treats two
        // null inner strings as equal.
        return mLowerCased == null ? 0 : mLowerCased.hashCode();
    }

    public static CaseInsensitiveString createCaseInsensitiveString(String originStr) {
        return new CaseInsensitiveString(originStr);
    }

    public static CaseInsensitiveString getEmpty() {
        return EMPTY;
    }

    public String getLowerCased() {
        return mLowerCased;
    }
}
