/*
 * Static helpers that build, create, check and delete files and directories in the app's external
 * or internal storage, save streams and bitmaps to disk, and read streams or assets back. Methods
 * without a Context argument get one from getContext, which returns the application object held by
 * MiVipAppDelegate, so that object must exist before they are called. connect and connectSeries
 * join path segments with the platform separator. getLogFilePath and getExternalStorageDir use
 * them to build a nested path, create it with createDirs and then check it again with existsDir.
 * Failures are logged, not thrown: savers return false and readers return null.
 */
package com.xiaomi.vip.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.xiaomi.accountsdk.utils.IOUtils;
import com.xiaomi.vip.MiVipAppDelegate;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Only static members are used; the private constructor below blocks instances.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";

    /**
     * APP_DIR names the app-specific external directory used by getTempDir, while LOG_FOLDER_NAME
     * is the last log path segment; they are kept as separate constants.
     */
    private static final String APP_DIR = "XiaomiVip";
    private static final String IMAGES_DIR_NAME = "Images";

    /**
     * These are byte counts: 512 * 1024 = 524288, 1024 * 1024 = 1048576 and 2048 * 1024 = 2097152.
     */
    public static final int SIZE_512_BYTES = 512 * 1024;
    public static final int SIZE_1M_BYTES = 1024 * 1024;
    public static final int SIZE_2M_BYTES = 2048 * 1024;

    /**
     * Chunk size for the read loops in saveStreamToFile and streamToString.
     */
    private static final int BUFF_SIZE = 16384;//16K
    private static final String LOG_FOLDER_NAME = "XiaomiVip";
    private static final String MIUI_PATH = "MIUI";
    private static final String MIUI_LOG_NAME = "debug_log";

    private FileUtils() {
    }

    /**
     * mkdir creates only the last segment, so it fails and logs when the parent is absent. An
     * existing directory is left untouched. The input path is returned whether or not creation
     * worked, so callers must check with existsDir.
     */
    public static String createDir(String path) {
        File dir = new File(path);
        if (!dir.isDirectory()) {
            if (!dir.mkdir()) {
                MvLog.error(TAG, "failed to create directory %s", path);
            }
        }
        return path;
    }

    /**
     * Like createDir, but mkdirs also creates missing parents; a false result is only logged.
     */
    public static String createDirs(String path) {
        File dir = new File(path);
        if (!dir.isDirectory()) {
            if (!dir.mkdirs()) {
                MvLog.error(TAG, "failed to create directories %s", path);
            }
        }
        return path;
    }

    /**
     * getExternalFilesDir can return null when external storage is unavailable, and new File(null,
     * name) then resolves the bare name against the process working directory.
     */
    public static String getPictureFilePath(String fileName) {
        File root = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return new File(root, fileName).getAbsolutePath();
    }

    public static String getFilePath(String root, String fileName) {
        File dir = getContext().getExternalFilesDir(root);
        return new File(dir, fileName).getAbsolutePath();
    }

    public static String getPictureFilePathByUrl(String url) {
        // URL_SAFE replaces '/' and '+' with '_' and '-', and NO_WRAP omits line breaks, so the
        // resulting file name contains no path separators or newlines.
        String fileName = Base64.encodeToString(url.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
        return getPictureFilePath(fileName);
    }

    /**
     * True only for a regular file holding at least one byte, so a zero-length file counts as
     * absent.
     */
    public static boolean existsFile(String fileName) {
        File file = new File(fileName);
        return file.exists() && file.isFile() && file.length() > 0;
    }

    public static boolean existsDir(String dirName) {
        File file = new File(dirName);
        return file.exists() && file.isDirectory();
    }

    private static Context getContext() {
        return MiVipAppDelegate.getApp();
    }

    /**
     * Adds a separator only when pathRoot lacks a trailing one: both ("/a", "b") and ("/a/", "b")
     * give "/a/b".
     */
    public static String connect(String pathRoot, String fileName) {
        return pathRoot.endsWith(File.separator) ? pathRoot + fileName : pathRoot + File.separator + fileName;
    }

    /**
     * Folds connect over the segments from left to right: ("/sd", "x", "y") gives "/sd/x/y".
     * Returns "" when ContainerUtil.isEmpty judges the input empty.
     */
    private static String connectSeries(String ...paths) {
        String basePath = "";
        if (ContainerUtil.isEmpty(paths)) {
            return basePath;
        }

        basePath = paths[0];
        for (int i = 1; i < paths.length; ++i) {
            basePath = connect(basePath, paths[i]);
        }
        return basePath;
    }

    /**
     * Copies in BUFF_SIZE chunks until read returns -1. The finally block closes both streams, so
     * the caller gives up inputStream even on failure. An existing file is overwritten, and a
     * partly written file can remain after an error.
     */
    public static boolean saveStreamToFile(InputStream inputStream, String filePathName) {
        BufferedOutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(filePathName));
            byte[] cbuf = new byte[BUFF_SIZE];
            int len;
            while ((len = inputStream.read(cbuf)) != -1) {
                os.write(cbuf, 0, len);
            }
            return true;
        } catch (Exception e) {
            MvLog.error("failed to save stream to file %s, %s", filePathName, e);
        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(os);
        }
        return false;
    }

    /**
     * JPEG quality depends on the network: 100 when it is unmetered, 75 otherwise. Only
     * FileNotFoundException, raised when the file is opened, is caught here.
     */
    public static boolean saveBitmapAsFile(Context context, Bitmap croppedBitmap, File file) {
        int quality;
        if (NetworkUtils.isUnMeteredNetwork(context)) {
            quality = 100;
        }else{
            quality = 75;
        }

        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            croppedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fileOutputStream);
            return true;
        } catch (FileNotFoundException e) {
            MvLog.error(TAG, "failed to compress bitmap for %s", e);
        } finally {
            miui.util.IOUtils.closeQuietly(fileOutputStream);
        }
        return false;
    }

    /**
     * Uses root/MIUI_PATH/MIUI_LOG_NAME when the external storage root is a directory, otherwise
     * the app's internal files directory, and then appends LOG_FOLDER_NAME. Example: root
     * /storage/emulated/0 gives /storage/emulated/0/<MIUI_PATH>/<MIUI_LOG_NAME>/<LOG_FOLDER_NAME>.
     * The path is returned even when creation failed.
     */
    public static String getLogFilePath(Context context) {
        String dirPath;
        File file = Environment.getExternalStorageDirectory();
        if(file != null && file.isDirectory()) {
            dirPath = connectSeries(file.getAbsolutePath(), MIUI_PATH, MIUI_LOG_NAME);
        } else {
            dirPath = context.getFilesDir().getAbsolutePath();
        }
        String logPath = connect(dirPath, LOG_FOLDER_NAME);
        if (!existsDir(logPath)) {
            createDirs(logPath);
            if (!existsDir(logPath)) {
                Log.e(TAG, "Failed to create log directory");
            }
        }
        return logPath;
    }

    /**
     * Can return null or a directory that does not exist; that case is only logged, so callers
     * must check.
     */
    public static File getTempDir() {
        File tempDir = MiVipAppDelegate.getApp().getExternalFilesDir(APP_DIR);
        if (tempDir == null || !tempDir.exists()) {
            MvLog.error(TAG, "failed to get temp directory");
        }
        return tempDir;
    }

    /**
     * Same as getTempDir but for any directory name.
     */
    public static File getExternalFilesDir(String dirName) {
        File dir = MiVipAppDelegate.getApp().getExternalFilesDir(dirName);
        if (dir == null || !dir.exists()) {
            MvLog.error(TAG, "failed to get temp directory");
        }
        return dir;
    }

    /**
     * Builds root/MIUI_PATH/LOG_FOLDER_NAME/dirName, or internalFilesDir/dirName, and creates it.
     * It returns the File only if the directory now exists and is writable, otherwise null.
     */
    public static File getExternalStorageDir(String dirName) {
        String path = "";
        File externalBaseFile = Environment.getExternalStorageDirectory();
        if(externalBaseFile != null && externalBaseFile.isDirectory()) {
            path = connectSeries(externalBaseFile.getAbsolutePath(), MIUI_PATH, LOG_FOLDER_NAME);
        } else {
            path = MiVipAppDelegate.getApp().getFilesDir().getAbsolutePath();
        }
        path = connect(path, dirName);
        if (!existsDir(path)) {
            createDirs(path);
            if (!existsDir(path)) {
                Log.e(TAG, "Failed to create log directory");
            }
        }
        File file = path != null ? new File(path) : null;
        if (file == null || !file.exists()) {
            return null;
        }
        if (!file.canWrite()) {
            file = null;
        }
        return file;
    }

    /**
     * Encodes the whole bitmap to PNG in memory and wraps the bytes, so the full encoded image
     * sits in RAM. A null bitmap gives null.
     */
    public static InputStream convertBitmapToInputStream(Bitmap registeredBitmap) {
        if (registeredBitmap == null) {
            return null;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        registeredBitmap.compress(Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, bos);
        byte[] bitmapdata = bos.toByteArray();
        return new ByteArrayInputStream(bitmapdata);
    }

    /**
     * Builds the File object only; nothing is created on disk. The Images directory comes from the
     * given context.
     */
    public static File createImageFile(Context context, String fileName) {
        File context_dir = context.getExternalFilesDir(IMAGES_DIR_NAME);
        return new File(context_dir, fileName);
    }

    /**
     * Deletes depth first, children before the directory, because File.delete fails on a non-empty
     * directory. Each failure is logged and does not stop the walk. A null or missing file does
     * nothing.
     */
    public static void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }

        if (!file.isDirectory()) {
            deleteNonDirectory(file);
        } else {
            // listFiles returns null on an I/O error; the hasData check guards the loop.
            File[] files = file.listFiles();
            if (ContainerUtil.hasData(files)) {
                for (File subFile : files) {
                    deleteFile(subFile);
                }
            }
            //after delete all files of dir, delete current dir
            deleteNonDirectory(file);
        }
    }

    /**
     * Deletes one entry without recursion and logs whether delete returned true.
     */
    private static void deleteNonDirectory(File file) {
        boolean suc = file.delete();
        MvLog.info(TAG, "delete %s %s %s", file.isDirectory() ? "directory" : "file", file.getPath(), suc ? "suc" : "failed");
    }

    /**
     * Reads until read returns 0 or -1, then decodes all the bytes as UTF-8 in one step, so a
     * multibyte character split across chunks still decodes. The stream is always closed; any
     * exception gives null.
     */
    public static String streamToString(InputStream is) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFF_SIZE];
        try {
            while (true) {
                int len = is.read(buffer);
                if (len > 0) {
                    bos.write(buffer, 0, len);
                } else {
                    break;
                }
            }
            return bos.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            MvLog.debug(TAG, "streamToString failed, %s", e);
        } finally {
            IOUtils.closeQuietly(is);
        }
        return null;
    }

    /**
     * Opens an asset by its relative path; the caller owns the returned stream and must close it.
     * Gives null if opening fails.
     */
    public static InputStream getAssetContent(String jqueryFile) {
        AssetManager am = MiVipAppDelegate.getApp().getAssets();
        InputStream jqueryStream = null;
        try {
            jqueryStream = am.open(jqueryFile);
        } catch (IOException e) {
            MvLog.debug(TAG, "failed to open asset jquery file %s", jqueryFile);
        }
        return jqueryStream;
    }
}
