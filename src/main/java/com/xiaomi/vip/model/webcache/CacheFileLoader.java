/*
 * An InputStream that opens its source lazily: nothing is touched until the first read, which
 * opens either a bundled asset or a disk file and hands every read to it. If the source cannot be
 * opened, each read returns -1, so callers see an empty stream rather than an error. Opening a
 * disk file also sets its modification time to now, which the web cache's cleanup sweep compares
 * against its expiry time.
 */
package com.xiaomi.vip.model.webcache;

import com.xiaomi.vip.utils.FileUtils;
import com.xiaomi.vip.utils.MvLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import miui.util.IOUtils;

public class CacheFileLoader extends InputStream {

    static final String TAG = "CacheFileLoader";

    private InputStream mIs = null;
    private final boolean mIsAsset;

    private final String mPath;

    public CacheFileLoader(String filePath, boolean isAsset) {
        mPath = filePath;
        mIsAsset = isAsset;
    }

    @Override
    public int read() throws IOException {
        openFile();
        return mIs != null ? mIs.read() : -1;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        openFile();
        return mIs != null ? mIs.read(buffer) : -1;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        openFile();
        return mIs != null ? mIs.read(buffer, byteOffset, byteCount) : -1;
    }

    @Override
    public void close() throws IOException {
        super.close();
        IOUtils.closeQuietly(mIs);
    }

    private void openFile() {
        // If an earlier open produced null, the open is tried again on the next read.
        if (mIs != null) return;
        if (mIsAsset) {
            mIs = FileUtils.getAssetContent(mPath);
        } else {
            mIs = getStreamFromFile(mPath);
        }
    }

    static InputStream getStreamFromFile(String path) {
        File file = new File(path);
        // A missing or zero-length file gives null, the same as a failed open.
        if (file.exists() && file.length() > 0) {
            try {
                InputStream is = new FileInputStream(file);
                // set last modify
                file.setLastModified(System.currentTimeMillis());
                return is;
            } catch (Exception e) {
                MvLog.warn(TAG, "getStreamFromFile failed, %s", e);
                // A file that exists but cannot be opened is deleted, so a later cache lookup
                // finds nothing and the resource is downloaded again.
                FileUtils.deleteFile(file);
            }
        }
        return null;
    }
}
