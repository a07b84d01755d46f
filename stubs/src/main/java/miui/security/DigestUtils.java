// Stand-in for the MIUI platform class miui.security.DigestUtils: only the members this app calls.
package miui.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtils {

    /**
     * The digest of data with the named algorithm (e.g. "MD5").
     */
    public static byte[] get(byte[] data, String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
