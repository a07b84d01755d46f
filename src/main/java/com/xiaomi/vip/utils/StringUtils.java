/*
 * Static string helpers: emptiness checks delegated to ContainerUtil, equality tests that treat
 * null and empty alike or ignore case through CaseInsensitiveString, reversal, and an MD5 hex
 * digest.
 */
package com.xiaomi.vip.utils;

import miui.security.DigestUtils;

/**
 * String util to compare or reverse the string
 */
public class StringUtils {

    private StringUtils() {
        MvLog.debug(this, "Not to be constructed.");
    }

    /**
     * Returns the first argument that has data. Returns null when the array is null or empty, or
     * when every entry is empty. Example: (null, "", "a", "b") gives "a".
     */
    public static String getFirstNonEmpty(String... strings) {
        if (ContainerUtil.isEmpty(strings)) {
            return null;
        }

        for (String str : strings) {
            if (ContainerUtil.hasData(str)) {
                return str;
            }
        }

        return null;
    }

    public static boolean equalsIgnoreCase(String s1, String s2) {
        return CaseInsensitiveString.createCaseInsensitiveString(s1).equals(CaseInsensitiveString.createCaseInsensitiveString(s2));
    }

    public static boolean equalsIgnoreCase(String s1, CaseInsensitiveString s2) {
        return CaseInsensitiveString.createCaseInsensitiveString(s1).equals(s2);
    }

    /**
     * returnValue is the answer whenever either side is null, so the caller chooses how a missing
     * value compares.
     */
    public static boolean isEqual(CaseInsensitiveString s1, CaseInsensitiveString s2, boolean returnValue) {
        if (s1 == null || s2 == null) {
            return returnValue;
        }
        return s1.equals(s2);
    }
    public static boolean isEmpty(CharSequence str) {
        return ContainerUtil.isEmpty(str);
    }

    public static boolean hasData(CharSequence str) {
        return !ContainerUtil.isEmpty(str);
    }

    public static void detectInvalidUrl(String url) {
    }

    /**
     * Null and empty count as equal: equals(null, "") is true, while equals("", "x") is false.
     */
    public static boolean equals(String str1, String str2) {
        if (isEmpty(str1)) {
            return isEmpty(str2);
        }

        return str1.equals(str2);
    }

    public static String reverse(String str) {
        String result = str;
        if (!isEmpty(result)) {
            StringBuilder sb = new StringBuilder(result.length());
            sb.append(str);
            result = sb.reverse().toString();
        }

        return result;
    }

    public static String md5(String msg) {
        // getBytes() uses the platform default charset, and a null msg throws
        // NullPointerException.
        byte[] bytes = DigestUtils.get(msg.getBytes(), "MD5");
        return VipUtils.bytesToHex(bytes);
    }
}
