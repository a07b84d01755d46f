/*
 * Copies a bundled asset to a file path, skipping the write when the file already holds identical
 * content. The asset is read fully into memory, and its MD5 is compared with that of any existing
 * destination file. The destination is written only when it is missing or its digest differs.
 */
package com.xiaomi.channel.commonutils.android;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.channel.commonutils.file.IOUtils;
import com.xiaomi.channel.commonutils.string.XMStringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class AssetUtils {

    public static boolean extractAssetFile(Context context, String sourceFileName,
            String destFileName) {
        InputStream bundleInput = null;
        InputStream destInput = null;
        FileOutputStream output = null;
        boolean isSuccess = false;
        try {
            // Any failure opening or reading the asset, or writing the destination, lands in the
            // catch and yields false.
            bundleInput = context.getAssets().open(sourceFileName);
            byte[] bundleBytes = IOUtils.readInputStream(bundleInput);
            
            // check source file md5 and dest file md5
            File fDestHFile = new File(destFileName);
            if (fDestHFile.exists()) {
                destInput = new FileInputStream(fDestHFile);
                byte[] destHBytes = IOUtils.readInputStream(destInput);

                String destHFileMd5 = XMStringUtils.getMd5(destHBytes);
                String sourceBundleFileMd5 = XMStringUtils.getMd5(bundleBytes);

                 // dest file already matches; nothing is written
                 if (!TextUtils.isEmpty(destHFileMd5) && destHFileMd5.equals(sourceBundleFileMd5)) {
                     return isSuccess;
                 }
            }
            
            // write bundle bytes to dest file
            output = new FileOutputStream(fDestHFile);
            output.write(bundleBytes);
            output.flush();
            isSuccess = true;
            return isSuccess;
        } catch (Exception e1) {
            e1.printStackTrace();
            return isSuccess;
        } finally {
            IOUtils.closeQuietly(bundleInput);
            IOUtils.closeQuietly(destInput);
            IOUtils.closeQuietly(output);
        }
    }
}
