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
 * Fetches the url on first read and hands its bytes to the reader while saving them to the cache
 * path; the file appears only after a clean end of stream, a failure leaves none.
 */
public class WebContentDownloader extends InputStream {
    static final String TAG = "WebContentDownloader";

    private final String mUrl;
    private final String mPath;
    private InputStream mIs;
    private OutputStream mOut;
    private File mTemp;
    private boolean mFailed;

    public WebContentDownloader(WebView view, String url, String cachePath) {
        mUrl = url;
        mPath = cachePath;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        if (!open()) {
            return -1;
        }
        try {
            int n = mIs.read(buffer, byteOffset, byteCount);
            if (n == -1) {
                finish(true);
            } else {
                mOut.write(buffer, byteOffset, n);
            }
            return n;
        } catch (IOException e) {
            MvLog.warn(TAG, "download %s failed, %s", mUrl, e);
            finish(false);
            return -1;
        }
    }

    @Override
    public void close() throws IOException {
        finish(false);
    }

    private boolean open() {
        if (mIs == null && !mFailed) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
                mIs = conn.getInputStream();
                mTemp = new File(mPath + ".tmp");
                mOut = new FileOutputStream(mTemp);
            } catch (Exception e) {
                MvLog.warn(TAG, "open %s failed, %s", mUrl, e);
                finish(false);
            }
        }
        return mIs != null && mOut != null;
    }

    private void finish(boolean complete) {
        IOUtils.closeQuietly(mIs);
        IOUtils.closeQuietly(mOut);
        if (mTemp != null && !(complete && mTemp.length() > 0 && mTemp.renameTo(new File(mPath)))) {
            mTemp.delete();
        }
        mIs = null;
        mOut = null;
        mTemp = null;
        mFailed = true;
    }
}
