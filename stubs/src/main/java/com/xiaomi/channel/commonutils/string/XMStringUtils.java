// Stand-in for the push SDK class com.xiaomi.channel.commonutils.string.XMStringUtils.
package com.xiaomi.channel.commonutils.string;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class XMStringUtils {

    /**
     * Lower-case hex MD5 of the bytes.
     */
    public static String getMd5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
