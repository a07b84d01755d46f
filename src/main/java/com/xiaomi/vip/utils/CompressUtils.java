/*
 * Compresses strings with GZIP and Base64-encodes them, and reverses the process. Compression is
 * skipped for short input. Decompression takes any Base64 or raw bytes and tolerates input that is
 * not GZIP, returning an empty string or null instead of throwing. shouldCompress lets callers
 * apply the size threshold before calling compressData, and decompressData(String) chains Base64
 * decoding to decompress.
 */
package com.xiaomi.vip.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import miui.util.IOUtils;

public class CompressUtils {
    static final String TAG = "CompressUtils";

    static final int BUFF_SIZE = 1024;

    // 内容的UTF-8字节数超过这个值时才需要压缩
    static final int COMPRESS_CONDITION = 256;

    private CompressUtils() {
    }

    public static boolean shouldCompress(String text) {
        byte[] textBytes = ContainerUtil.hasData(text)
                ? text.getBytes(StandardCharsets.UTF_8) : new byte[0];
        // The check counts UTF-8 bytes, not characters: 100 CJK characters take 300 bytes and
        // pass, while 256 ASCII characters do not.
        return textBytes.length > COMPRESS_CONDITION;
    }

    public static String decompressData(String sentryEventToCompress) {
        if (!ContainerUtil.hasData(sentryEventToCompress)) {
            return "";
        }

        byte[] compressed = null;
        try {
            // On bad Base64 the result stays null, and the byte overload turns that into an empty
            // string.
            compressed = Base64.decode(sentryEventToCompress, Base64.DEFAULT);
        } catch (Exception e) {
            MvLog.debug(TAG, "Base64.decode failed, %s, %s",
                    e, sentryEventToCompress);
        }
        return decompressData(compressed);
    }

    /**
     * 参数不能完全确保是压缩数据，因此还需要做必要的检查和异常处理, 不能因为解压失败打挂进程
     *
     * @return never null, empty if decompression fails
     */
    public static String decompressData(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }

        byte[] uncompressed = decompress(bytes);
        // A stream that decompresses to zero bytes is reported as an empty string, the same as a
        // failure.
        return uncompressed == null || uncompressed.length <= 0
                ? "" : new String(uncompressed, StandardCharsets.UTF_8);
    }

    public static byte[] decompress(byte[] dataToDecompress) {
        if (dataToDecompress == null || dataToDecompress.length == 0) {
            return null;
        }

        byte[] result = null;
        ByteArrayInputStream compressStream = new ByteArrayInputStream(dataToDecompress);
        GZIPInputStream zipStream = null;
        ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
        try {
            // Input without a GZIP header makes this constructor throw an IOException, which the
            // catch below turns into a null result.
            zipStream = new GZIPInputStream(compressStream);
            byte[] buf = new byte[BUFF_SIZE];
            int rlen = -1;
            // Reads in 1024-byte chunks. Because readZipStream maps EOFException to end of stream,
            // a truncated stream returns the bytes inflated so far instead of failing.
            while ((rlen = readZipStream(zipStream, buf)) != -1) {
                bufStream.write(buf, 0, rlen);
            }
            result = bufStream.toByteArray();
        } catch (Exception e) {
            MvLog.info(TAG, "decompressData fail, %s", e);
        } finally {
            IOUtils.closeQuietly(bufStream);
            IOUtils.closeQuietly(zipStream);
        }
        return result;
    }

    private static int readZipStream(GZIPInputStream zipStream, byte[] buf)
            throws IOException {
        try {
            return zipStream.read(buf);
        } catch (IOException e) {
            if (e instanceof EOFException) {
                return -1;
            }
            throw e;
        }
    }

    public static String compressData(String dataToCompress) {
        byte[] compressed = compress(dataToCompress);
        return compressed != null ? Base64.encodeToString(compressed, Base64.DEFAULT) : "";
    }

    public static byte[] compress(String dataToCompress) {
        if (!ContainerUtil.hasData(dataToCompress)) {
            // Empty or null text gives null, which compressData turns into an empty string.
            return null;
        }

        byte[] inputBytes = dataToCompress.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream compressOut = new ByteArrayOutputStream();
        GZIPOutputStream gzipOut = null;
        try {
            gzipOut = new GZIPOutputStream(compressOut);
            gzipOut.write(inputBytes, 0, inputBytes.length);
            // Closing writes the GZIP trailer into compressOut, so it must happen before
            // toByteArray. Nulling the reference keeps finally from closing the stream again.
            gzipOut.close();
            gzipOut = null;
            return compressOut.toByteArray();
        } catch (Exception e) {
            MvLog.warn(TAG, "compressData failed, %s", e);
        } finally {
            try {
                IOUtils.closeQuietly(gzipOut);
            } catch (Exception e) {
                MvLog.warn(TAG, "compressData faied, close compressOut failed too, %s", e);
            }
        }
        return null;
    }
}
