/*
 * Static RSA helpers that encrypt and decrypt byte arrays in fixed-size blocks with PKCS#1 v1.5
 * padding through the Bouncy Castle provider, return Base64 for string callers, and load keys from
 * an X.509 certificate or from the first entry of a PKCS#12 store. The static block registers the
 * provider when the class loads, before any method can run. The key loaders close the stream they
 * are given whether parsing succeeds or throws.
 */
package com.miui.share.cryptography;

import android.util.Log;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.crypto.Cipher;

/**
 * RSA加密、解密、获取公钥、获取私钥等
 */
public class RSAUtil {
    public static final String TAG = "MarketRSAUtil";
    /** RSA秘钥长度 加密数据的长度 一般应小于KeySize/8-11 */
    private static final int ENCRYPT_GROUP_SIZE = 117;
    /**
     * Size of one ciphertext block in decrypt: a 1024-bit key gives 1024/8 = 128 bytes per RSA
     * block, and 128 - 11 bytes of padding overhead gives the 117 used for plaintext.
     */
    private static final int GROUP_SIZE = 128;
    /** RSA秘钥长度 一般512-1024 */
    private static final int KEY_SIZE = 1024;
    /** 加密算法RSA */
    public static final String KEY_ALGORITHM = "RSA/NONE/PKCS1Padding";
    static {
        // Cipher.getInstance(..., "BC") below looks the provider up by name, so without this
        // registration those calls throw NoSuchProviderException.
        Security.addProvider(new BouncyCastleProvider());
    }
    /**
     * Input longer than one block is cut into 128-byte slices and each slice is decrypted with its
     * own doFinal; the plaintexts are concatenated in order. For example, 256 bytes become two
     * slices of 128. Input of 128 bytes or less takes the single doFinal at the end.
     */
    public static byte[] decrypt(byte[] data, Key key) throws Exception {
        byte[] decrypted = null;
        if (data.length > GROUP_SIZE) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] tmp = new byte[GROUP_SIZE];
            int offSet = 0;
            Cipher cipher = Cipher.getInstance(KEY_ALGORITHM, "BC");
            cipher.init(Cipher.DECRYPT_MODE, key);
            // doFinal returns the cipher to its initialized state, so the one init above serves
            // every block.
            for (offSet = 0; offSet < data.length; offSet += GROUP_SIZE) {
                int encLen = data.length - offSet;
                if (encLen > GROUP_SIZE) {
                    encLen = GROUP_SIZE;
                }
                // tmp is reused for every block, but only its first encLen bytes go to doFinal, so
                // bytes left from an earlier block are never read.
                System.arraycopy(data, offSet, tmp, 0, encLen);
                decrypted = cipher.doFinal(tmp, 0, encLen);
                out.write(decrypted);
            }
            decrypted = out.toByteArray();
            out.flush();
            out.close();
            return decrypted;
        }
        Cipher cipher = Cipher.getInstance(KEY_ALGORITHM, "BC");
        cipher.init(Cipher.DECRYPT_MODE, key);
        decrypted = cipher.doFinal(data);
        return decrypted;
    }

    /**
     * @param encryptedString Base64 String
     * @param key 解密使用的公钥
     */
    public static byte[] decrypt(String encryptedString, Key key) throws Exception {
        // The string must be Base64; the decoded bytes then follow the same block rules as the
        // byte[] overload.
        byte[] encrypted = Base64.decode(encryptedString);
        return decrypt(encrypted, key);
    }

    /**
     * 此方法会用加密数据和公钥加密
     */
    public static byte[] encrypt(byte[] data, Key key) throws Exception {
        // Same loop as decrypt, but over 117-byte plaintext slices, each giving one 128-byte block
        // with a 1024-bit key; 300 bytes split as 117, 117 and 66 and give 384 bytes of
        // ciphertext.
        byte[] encrypted = null;
        if (data.length > ENCRYPT_GROUP_SIZE) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] tmp = new byte[ENCRYPT_GROUP_SIZE];
            int offSet = 0;
            Cipher cipher = Cipher.getInstance(KEY_ALGORITHM, "BC");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            for (offSet = 0; offSet < data.length; offSet += ENCRYPT_GROUP_SIZE) {
                int encLen = data.length - offSet;
                if (encLen > ENCRYPT_GROUP_SIZE) {
                    encLen = ENCRYPT_GROUP_SIZE;
                }
                System.arraycopy(data, offSet, tmp, 0, encLen);
                encrypted = cipher.doFinal(tmp, 0, encLen);
                out.write(encrypted);
            }
            encrypted = out.toByteArray();
            out.flush();
            out.close();
            return encrypted;
        }
        Cipher cipher = Cipher.getInstance(KEY_ALGORITHM, "BC");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        encrypted = cipher.doFinal(data);
        return encrypted;
    }

    /**
     * 加密结果为Base64形式
     * 
     * @param data 要加密的数据
     * @param key 加密使用的密钥
     * @return 加密结果为Base64形式
     */
    public static byte[] encrypt(String data, Key key) throws Exception {
        // The text is turned into bytes with the platform default charset, and the ciphertext
        // comes back as Base64-encoded bytes, not as a String.
        byte[] encrypted = encrypt(data.getBytes(), key);
        return Base64.encode(encrypted);
    }

    public static PublicKey getPublicKeyByX509Cer(String x509CerFileName) throws Exception {
        // The stream opened here is closed by the overload it is passed to.
        return getPublicKeyByX509Cer(new FileInputStream(x509CerFileName));
    }

    /**
     * 根据证书获取公钥信息
     * 
     * @param x509Is X509Certificate
     * @return PublicKey PublicKey
     * @throws Exception Exception
     */
    public static PublicKey getPublicKeyByX509Cer(InputStream x509Is) throws Exception {
        PublicKey publicKey = null;
        X509Certificate cert = null;
        try {
            // Only one certificate is read from the stream; the finally block closes the stream
            // even when parsing throws, and a failure to close is only logged.
            CertificateFactory certificatefactory = CertificateFactory.getInstance("X.509");
            cert = (X509Certificate) certificatefactory.generateCertificate(x509Is);
            publicKey = cert.getPublicKey();
        } finally {
            if (x509Is != null) {
                try {
                    x509Is.close();
                } catch (IOException e) {
                    Log.e(TAG, "get public key failed : " + e.toString());
                }
            }
        }

        return publicKey;
    }

    /**
     * 通过私钥证书获取私钥
     * 
     * @param privateKeyFileName
     *            私钥证书
     * @param privateKeyPass
     *            私钥密码
     */
    public static PrivateKey getPrivateKeyByPKCS12(String privateKeyFileName, String privateKeyPass) throws Exception {
        return getPrivateKeyByPKCS12(new FileInputStream(privateKeyFileName), privateKeyPass);
    }

    /**
     * 根据证书获取私钥信息
     * 
     * @param pkcs12Is InputStream
     * @param prvateKeyPass String
     * @return PrivateKey PrivateKey
     * @throws Exception Exception
     */
    public static PrivateKey getPrivateKeyByPKCS12(InputStream pkcs12Is, String prvateKeyPass) throws Exception {
        PrivateKey privateKey = null;
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            char[] nPrivateKeyPass = null;

            // A null or blank password reaches both load and getKey as null, not as an empty char
            // array.
            if (prvateKeyPass != null && !prvateKeyPass.trim().equals("")) {
                nPrivateKeyPass = prvateKeyPass.toCharArray();
            }
            ks.load(pkcs12Is, nPrivateKeyPass);
            Enumeration<String> es = ks.aliases();
            String keyAlias = null;
            // Only the first alias is read; any other entries in the store are ignored.
            if (es.hasMoreElements()) {
                keyAlias = (String) es.nextElement();
            }
            // The same password unlocks both the store and the key entry.
            privateKey = (PrivateKey) ks.getKey(keyAlias, nPrivateKeyPass);
        } finally {
            if (pkcs12Is != null) {
                try {
                    pkcs12Is.close();
                } catch (IOException e) {
                    Log.e(TAG, "get private key failed : " + e.toString());
                }
            }
        }
        return privateKey;
    }
}
