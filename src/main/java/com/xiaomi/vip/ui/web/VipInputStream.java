/*
 * Input stream that obtains the real stream from an IUrlHandler only on the first read. A failure
 * is logged, and the stream then reads as empty.
 */
package com.xiaomi.vip.ui.web;

import com.xiaomi.vip.utils.MvLog;

import java.io.IOException;
import java.io.InputStream;

import miui.util.IOUtils;

public class VipInputStream extends InputStream {
    InputStream mIn;
    String mUrl;
    IUrlHandler mHandler;

    VipInputStream(String url, IUrlHandler handler) {
        mUrl = url;
        mHandler = handler;
    }

    void openInputStream() {
        // opened lazily on first read
        if (mIn == null && mHandler != null) {
            // A failed process leaves mIn null, so the next read tries again.
            try {
                mIn = mHandler.process(mUrl);
            } catch (Exception e) {
                MvLog.debug(this, "openInputStream failed, mHandler = %s, %s", mHandler, e);
            }
        }
    }

    @Override
    public int read() throws IOException {
        openInputStream();
        // Returns -1, end of stream, when no stream could be opened.
        return mIn != null ? mIn.read() : -1;
    }

    @Override
    public int read(byte[] buff, int byteOffset, int byteCount) throws IOException {
        openInputStream();
        return mIn != null ? mIn.read(buff, byteOffset, byteCount) : -1;
    }

    @Override
    public void close() throws IOException {
        super.close();
        // mIn is null if the stream was never read, and then nothing was opened.
        IOUtils.closeQuietly(mIn);
    }
}
