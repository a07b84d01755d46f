/*
 * Streams an HTTP download to its reader while copying it to disk: the first read calls open once,
 * and each chunk read is also written to mTemp. End of stream goes to finishFile, and a failure or
 * close goes to abort. mIs and mOs are cleared together, and both being null is how read and abort
 * tell a finished or failed download from a running one.
 */
package com.xiaomi.vip.model.webcache;

import android.webkit.WebView;

import com.xiaomi.vip.utils.MvLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import miui.util.IOUtils;

/**
 * Fetches the URL lazily on first read, hands the bytes to the reader and writes them to a temp
 * file beside cachePath, which is renamed to cachePath on a clean end of stream. A failed fetch
 * reads as end of stream and leaves no file behind.
 */
public class WebContentDownloader extends InputStream {

    static final String TAG = "WebContentDownloader";
    /**
     * Used for both the connect and the read timeout, in milliseconds.
     */
    static final int TIMEOUT = 15 * 1000;

    private final WebView mView;
    private final String mUrl;
    private final String mPath;
    private final File mTemp;
    private InputStream mIs;
    private OutputStream mOs;
    private boolean mOpened;

    public WebContentDownloader(WebView view, String url, String cachePath) {
        mView = view;
        mUrl = url;
        mPath = cachePath;
        mTemp = new File(cachePath + ".tmp");
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        // The mask turns the signed byte into 0..255, so a 0xff byte is not taken for end of
        // stream.
        return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        open();
        // Null here means open failed or the download already ended or aborted; mOpened stays
        // true, so the fetch is never retried and every later read returns -1.
        if (mIs == null) {
            return -1;
        }
        int len;
        try {
            len = mIs.read(buffer, byteOffset, byteCount);
            if (len > 0) {
                mOs.write(buffer, byteOffset, len);
            }
        } catch (IOException e) {
            MvLog.warn(TAG, "download %s failed, %s", mUrl, e);
            abort();
            return -1;
        }
        if (len == -1) {
            finishFile();
        }
        return len;
    }

    @Override
    public void close() throws IOException {
        // Closed before the end: the partial file is dropped.
        abort();
        super.close();
    }

    private void open() {
        if (mOpened) return;
        mOpened = true;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (mView != null) {
                conn.setRequestProperty("User-Agent", mView.getSettings().getUserAgentString());
            }
            // Any status other than 200 leaves mIs null before the temp file is created, so the
            // reader sees an empty stream.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                MvLog.warn(TAG, "download %s failed, code %d", mUrl, conn.getResponseCode());
                conn.disconnect();
                return;
            }
            mIs = conn.getInputStream();
            mOs = new FileOutputStream(mTemp);
        } catch (Exception e) {
            MvLog.warn(TAG, "open %s failed, %s", mUrl, e);
            abort();
        }
    }

    private void finishFile() {
        IOUtils.closeQuietly(mIs);
        IOUtils.closeQuietly(mOs);
        mIs = null;
        mOs = null;
        // An empty download or a failed rename is deleted, so no partial file stays beside the
        // cache path.
        if (mTemp.length() == 0 || !mTemp.renameTo(new File(mPath))) {
            mTemp.delete();
        }
    }

    private void abort() {
        // After finishFile both streams are null, so a later close deletes nothing and the renamed
        // file survives.
        if (mIs != null || mOs != null) {
            IOUtils.closeQuietly(mIs);
            IOUtils.closeQuietly(mOs);
            mIs = null;
            mOs = null;
            mTemp.delete();
        }
    }
}
