/*
 * Handles downloading and installing apps tied to tasks, using the system DownloadManager and the
 * public Downloads folder. tryInstallApp either installs an APK that is already there, or asks the
 * user and enqueues a download. The download id is saved in a preference under the app's file
 * name. That saved id is the shared state read later by cancelDownload, isDownloading and
 * monitorExtraDownload. Progress is polled on background threads and sent as DownloadNotify
 * events, and sProcessing keeps at most one progress monitor per file. Tasks without their own
 * download URL are found by scanning all system downloads for a file name containing the app name.
 */
package com.xiaomi.vip.model;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.R;
import com.xiaomi.vip.data.VipDataPref;
import com.xiaomi.vip.dbutils.DaoHelper;
import com.xiaomi.vip.protocol.ExtInfo;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.TaskInfo;
import com.xiaomi.vip.ui.BaseActivity;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.RunnableHelper;
import com.xiaomi.vip.utils.TaskUtils;
import com.xiaomi.vip.utils.ToastUtil;
import com.xiaomi.vip.utils.VipUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import miui.util.IOUtils;

public class ApkDownloader {
    /**
     * Name of a DownloadManager method that monitorDownloadByOthers looks up by reflection; if it
     * cannot be invoked, that scan is skipped.
     */
    static final String ACCESS_ALL_METHOD = "setAccessAllDownloads";
    /**
     * Poll period and overall limit for monitorDownloadByOthers: one scan every 2 seconds for up
     * to 2 minutes, so about 60 scans at most.
     */
    static final long INTERVAL = 2000;
    static final long TIMEOUT = TimeUnit.MINUTES.toMillis(2);

    private static final String PREF_NAME = "vip_apk_download";
    private static final String TAG = "ApkDownloader";

    /**
     * Maps an APK file name such as "foo.apk" to the id returned by DownloadManager.enqueue;
     * callers treat an id of 0 as no recorded download.
     */
    private static final VipDataPref sDownloadPref = new VipDataPref(PREF_NAME);
    /**
     * File names that have a DownloadProgressMonitor running; a copy-on-write set because monitors
     * remove entries from background threads while isMonitored reads it from elsewhere.
     */
    private static final CopyOnWriteArraySet<String> sProcessing = new CopyOnWriteArraySet<>();

    /**
     * Removes the recorded download only while it is still paused, pending or running; finished or
     * failed downloads are left alone, and the preference entry is kept in every case.
     */
    public static void cancelDownload(ExtInfo extInfo) {
        String fileName = getFileName(extInfo);
        if (!TextUtils.isEmpty(fileName) && sDownloadPref.getLong(fileName) > 0) {
            DownloadManager mgr = getDownloadManager(getContext());
            Cursor cur = null;
            try {
                cur = getQueryCursor(sDownloadPref.getLong(fileName));
                if (cur != null && cur.moveToFirst()) {
                    int status = getDownloadStatus(cur);
                    if (status == DownloadManager.STATUS_PAUSED || status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING) {
                        mgr.remove(sDownloadPref.getLong(fileName));
                    }
                }
            } finally {
                IOUtils.closeQuietly(cur);
            }
        }
    }

    /**
     * Picks one of three routes: no extraDownload launches the app; an http URL without the
     * excluded prefix uses this class's own download and install; any other extraDownload goes to
     * TaskUtils.tryDownloadApp.
     */
    public static void tryInstallApp(Context context, long taskId, ExtInfo extInfo) {
        if (extInfo == null) {
            return;
        }

        if (!TextUtils.isEmpty(extInfo.extraDownload)) {
            MvLog.debug(TAG, "tryInstallApp, taskId = %d, extraDownload = %s", taskId, extInfo.extraDownload);
            if (VipUtils.isStartWithHttp(extInfo.extraDownload) && !extInfo.extraDownload.startsWith("http://app.xiaomi.com")) {
                MvLog.debug(TAG, "handleInstallApp, ready to download %s", extInfo.extraDownload);
                // Falls back to extInfo.app when no display name is given; this title appears in
                // the dialog and in the download notification.
                String appName = TextUtils.isEmpty(extInfo.appName) ? extInfo.app : extInfo.appName;
                String fileName = getFileName(extInfo);
                // A valid archive that is already on disk is installed at once. Otherwise a
                // running download only produces a toast, and any other state asks the user again.
                if (!installDownloadedFile(context, fileName)) {
                    if (!isDownloading(fileName)) {
                        askToDownloadApk(context, taskId, appName, extInfo.extraDownload, fileName);
                    } else {
                        ToastUtil.show(R.string.downloading);
                    }
                }
            } else {
                TaskUtils.tryDownloadApp(context, extInfo);
            }
        } else {
            TaskUtils.tryLaunchApp(context, extInfo);
        }
    }

    /**
     * Always resolves inside the public Downloads directory, the same place askToDownloadApk tells
     * DownloadManager to write, so "foo.apk" is looked up as Downloads/foo.apk.
     */
    public static File getDownloadFile(String fileName) {
        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return new File(file.getPath() + File.separator + fileName);
    }

    public static void clearRecord(String fileName) {
        sDownloadPref.remove(fileName);
    }

    /**
     * Keeps only the last path segment of local_filename, e.g. "/sdcard/Download/foo.apk" gives
     * "foo.apk"; returns null when the id is 0, the row is missing or the column is empty.
     */
    public static String queryFileNameById(long id) {
        String fileName = null;
        Cursor cur = null;
        if (id != 0) {
            try {
                cur = getQueryCursor(id);
                if (cur != null && cur.moveToFirst()) {
                    String localName = cur.getString(cur.getColumnIndex("local_filename"));
                    if (!TextUtils.isEmpty(localName)) {
                        fileName = localName.substring(localName.lastIndexOf(File.separator) + 1);
                    }
                }
            } finally {
                IOUtils.closeQuietly(cur);
            }
        }
        return fileName;
    }

    /**
     * The file name comes from extInfo.app, so "com.example.app" becomes "com.example.app.apk";
     * returns null when extInfo or its app is missing.
     */
    public static String getFileName(ExtInfo extInfo) {
        return extInfo != null && !TextUtils.isEmpty(extInfo.app) ? extInfo.app + ".apk" : null;
    }

    /**
     * True only while a DownloadProgressMonitor for this task's file is registered in sProcessing.
     */
    public static boolean isMonitored(TaskInfo taskInfo) {
        return taskInfo != null && sProcessing.contains(getFileName(taskInfo.cExt));
    }

    /**
     * 有的时候可能没有额外的 extraDownload，而是自行启动别的地方去下载，
     * 这种情况需要扫描系统的 downloads 表来获取对应 appName 的任务。
     * 如果 downloads 表中对应条目为 success 或 running 状态的话，刷新任务状态
     */
    public static void monitorDownloadProgress(TaskInfo taskInfo) {
        if (taskInfo == null) {
            return;
        }
        // Tasks with their own download URL are tracked through the stored id; the others fall
        // back to a name scan of all system downloads.
        if (taskInfo.hasExtraDownload()) {
            monitorExtraDownload(taskInfo);
        } else {
            monitorDownloadByOthers(taskInfo);
        }
    }

    public static void monitorDownloadByOthers(final TaskInfo task) {
        if (task.cExt == null || TextUtils.isEmpty(task.cExt.appName)) {
            MvLog.warn(TAG, "monitorDownloadByOthers, task has no cExt or cExt.appName");
            return;
        }

        RunnableHelper.runInBackground(new Runnable() {
            @Override
            public void run() {
                // The display name, with its 《 and 》 brackets removed, is the substring searched
                // for in local file names.
                final String key = task.cExt.appName.replace("《", "").replace("》", "");
                DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);

                Method method;
                boolean accessAllDownloadsPermitted = false;
                try {
                    // If the method is missing or invoke throws, accessAllDownloadsPermitted stays
                    // false and the polling below never runs.
                    method = manager.getClass().getMethod(ACCESS_ALL_METHOD, boolean.class);
                    if (method != null) {
                        method.invoke(manager, true);
                        accessAllDownloadsPermitted = true;
                        MvLog.debug(TAG, "success to invoke %s", method);
                    }
                } catch (Exception ex) {
                    MvLog.error(TAG, "failed to get DownloadManager.setAccessAllDownloads, %s", ex);
                }

                if (!accessAllDownloadsPermitted) {
                    return;
                }

                DownloadManager.Query query = getQuery();
                long startTime = System.currentTimeMillis();
                // Ends at the first matching row or after TIMEOUT; each miss sleeps INTERVAL on
                // this background thread.
                while (System.currentTimeMillis() - startTime < TIMEOUT) {
                    if (tryFoundDownloadTask(task, key, query)) {
                        break;
                    }
                    SystemClock.sleep(INTERVAL);
                }
            }
        });
    }

    /**
     * 根据 key 在 downloads 数据库中查找文件是否有正在下载，或者已经下载到，
     * 进而修改状态.
     *
     * @return true if the item found
     */
    private static boolean tryFoundDownloadTask(TaskInfo task, String key, DownloadManager.Query query) {
        boolean found = false;
        Cursor downloads = doQuery(query);
        try {
            if (downloads == null || !downloads.moveToFirst()) {
                return false;
            }
            do {
                String fileName = DaoHelper.getString("local_filename", downloads);
                int status = DaoHelper.getInt("status", downloads);
                // Matching is by substring, so the first row whose path contains the key wins,
                // even if several rows match.
                if (!TextUtils.isEmpty(fileName) && fileName.indexOf(key) >= 0) {
                    boolean isWaitingAsRunning = status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_SUCCESSFUL;
                    // TASK_BEGIN is sent only for a running or successful download while the
                    // task's stat is still 0. A match in any other state still counts as found and
                    // ends the polling.
                    if (isWaitingAsRunning && task.stat == 0) {
                        CommandCenter.sendSimpleRequest(VipRequest.buildRequest(RequestType.TASK_BEGIN).setParams(task.id));
                    }
                    found = true;
                    break;
                }
            } while (downloads.moveToNext());
        } finally {
            IOUtils.closeQuietly(downloads);
        }
        return found;
    }

    private static void monitorExtraDownload(TaskInfo task) {
        String fileName = getFileName(task.cExt);
        // An id of 0 means no download was recorded for this file, and nothing is reported.
        long id = sDownloadPref.getLong(fileName);
        Cursor cur = null;
        try {
            if (id != 0) {
                cur = getQueryCursor(id);
                if (cur != null && cur.moveToFirst()) {
                    // In DownloadManager, pending, running and paused have codes below
                    // STATUS_SUCCESSFUL and STATUS_FAILED is above it. So the branch below
                    // separates unfinished downloads from finished ones.
                    int status = getDownloadStatus(cur);
                    int progress = getDownloadProgress(cur);
                    // status is less then STATUS_SUCCESSFUL
                    if (status < DownloadManager.STATUS_SUCCESSFUL) {
                        // try to refresh progress
                        if (sProcessing.add(fileName)) {
                            // add returns false when a monitor for this file is already
                            // registered, so repeated calls never start a second polling thread.
                            new DownloadProgressMonitor(id, task.id, fileName).start();
                        }
                    } else {
                        // A finished download is reported as 100 on success and -1 on failure, and
                        // its file leaves sProcessing.
                        progress = status == DownloadManager.STATUS_SUCCESSFUL ? DownloadProgressMonitor.COMPLETE : -1;
                        sProcessing.remove(fileName);
                    }
                    // The current figure is sent in every case, so listeners get a value at once,
                    // before the monitor's first poll.
                    CommandCenter.sendEvent(CommandType.DownloadNotify, task.id, progress);
                }
            }
        } finally {
            IOUtils.closeQuietly(cur);
        }
    }

    private static Context getContext() {
        return MiVipAppDelegate.getApp();
    }

    private static int getDownloadStatus(Cursor cur) {
        return cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_STATUS));
    }

    /**
     * Integer percentage with the multiply done first, e.g. 512 of 2048 bytes gives 512*100/2048 =
     * 25. An unknown or zero total gives 0 instead of dividing by zero.
     */
    private static int getDownloadProgress(Cursor cur) {
        long soFar = cur.getLong(cur.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        long total = cur.getLong(cur.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        if (total <= 0) {
            return 0;
        }
        return (int) (soFar * 100 / total);
    }

    /**
     * Narrows the all-status query to one id, so at most a single row comes back.
     */
    private static Cursor getQueryCursor(long id) {
        Cursor cur;
        DownloadManager.Query query = getQuery();
        query.setFilterById(id);
        cur = doQuery(query);
        return cur;
    }

    private static DownloadManager.Query getQuery() {
        DownloadManager.Query query = new DownloadManager.Query();
        // DownloadManager status codes are distinct bit flags, so OR-ing them matches any of these
        // five states.
        int status = DownloadManager.STATUS_PAUSED |
                DownloadManager.STATUS_PENDING |
                DownloadManager.STATUS_RUNNING |
                DownloadManager.STATUS_SUCCESSFUL |
                DownloadManager.STATUS_FAILED;
        query.setFilterByStatus(status);
        return query;
    }

    /**
     * A failed query is logged and comes back as a null cursor, which is why every caller checks
     * for null before moveToFirst.
     */
    private static Cursor doQuery(DownloadManager.Query query) {
        Cursor cur = null;
        try {
            DownloadManager mgr = getDownloadManager(getContext());
            cur = mgr.query(query);
        } catch (Exception ex) {
            MvLog.error(TAG, "fail to query from DownloadManager, %s", ex);
            IOUtils.closeQuietly(cur);
        }
        return cur;
    }

    /**
     * A failure to start the installer is caught and shown as a toast rather than passed to the
     * caller.
     */
    public static void installApk(Context context, File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        try {
            VipUtils.startActivity(context, intent, false);
        } catch (Exception ex) {
            ToastUtil.show(R.string.install_fail, ex);
            MvLog.error(TAG, "can't install app, %s", ex);
        }
    }

    /**
     * A file counts as downloaded only if it exists, is non-empty and opens as a zip archive; a
     * partial or corrupt file fails the ZipFile open and gives false.
     */
    public static boolean isApkDownloaded(String fileName) {
        File file = getDownloadFile(fileName);
        boolean isExist = isFileExist(file);

        if (isExist) {
            boolean isZipValid = false;
            ZipFile zip = null;
            try {
                zip = new ZipFile(file);
                isZipValid = zip != null;
            } catch (Exception ex) {
                MvLog.debug(TAG, "check zip fail, e = %s", ex);
            } finally {
                IOUtils.closeQuietly(zip);
            }
            return isZipValid;
        }

        return false;
    }

    private static boolean isFileExist(File file) {
        return file.exists() && file.length() > 0;
    }

    // return true if file downloaded
    private static boolean installDownloadedFile(Context context, String fileName) {
        boolean downloaded = false;
        // The result reflects only whether a valid archive was found; installApk deals with its
        // own start failures.
        if (isApkDownloaded(fileName)) {
            File file = getDownloadFile(fileName);
            installApk(context, file);
            downloaded = true;
        }
        return downloaded;
    }

    private static DownloadManager getDownloadManager(Context context) {
        return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Only STATUS_RUNNING counts, so a paused or pending download lets tryInstallApp prompt again.
     */
    private static boolean isDownloading(String fileName) {
        Cursor cur = null;
        boolean ret = false;
        long id = sDownloadPref.getLong(fileName);
        try {
            cur = getQueryCursor(id);
            if (cur != null && cur.moveToFirst()) {
                ret = getDownloadStatus(cur) == DownloadManager.STATUS_RUNNING;
            }
        } finally {
            IOUtils.closeQuietly(cur);
        }
        return ret;
    }

    /**
     * The dialog needs a visible BaseActivity; with any other context nothing is shown and only a
     * warning is logged.
     */
    private static void askToDownloadApk(final Context act, final long taskId, final String appName,
                                         final String url, final String fileName) {
        final DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    try {
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                        request.setTitle(appName);
                        request.allowScanningByMediaScanner();
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                        DownloadManager mgr = getDownloadManager(act);
                        long id = mgr.enqueue(request);
                        // The id is stored before monitoring starts because monitorExtraDownload
                        // reads it back from the preference by file name.
                        sDownloadPref.setLong(fileName, id);
                        // If VipModel holds no task for taskId, monitorDownloadProgress returns at
                        // once and nothing is tracked.
                        monitorDownloadProgress(VipModel.getTaskInfo(taskId));
                    } catch (Exception ex) {
                        MvLog.error(this, act.getString(R.string.download_fail, ex));
                        ToastUtil.show(R.string.download_fail, ex);
                    }
                }
            }
        };

        // The dialog is built and shown on the UI thread; the visibility check runs there too,
        // just before showing.
        RunnableHelper.runInUIThread(new Runnable() {
            @Override
            public void run() {
                if (!(act instanceof BaseActivity) || !((BaseActivity) act).isShown()) {
                    MvLog.warn(this, "ApkDownloader.askToDownloadApk, dialog can not be shown for state of act %s is incorrect", act);
                    return;
                }
                AlertDialog.Builder dlg = new AlertDialog.Builder(act);
                dlg.setTitle(R.string.download_title)
                        .setMessage(act.getString(R.string.download_message, appName))
                        .setPositiveButton(android.R.string.ok, click)
                        .setNegativeButton(android.R.string.cancel, click);
                dlg.show();
            }
        });
    }

    /**
     * Polls one download id about once a second on a background thread and sends DownloadNotify
     * whenever the percentage changes. It stops at 100, on failure, or when the row can no longer
     * be read.
     */
    private static class DownloadProgressMonitor implements Runnable {
        /**
         * ERROR is also the starting lastProgress, so the first real reading, even 0, always
         * differs and gets sent.
         */
        private static final int ERROR = -1;
        private static final int BEGIN = 0;
        private static final int COMPLETE = 100;
        private static final long INTERVAL = TimeUnit.SECONDS.toMillis(1);
        /**
         * A paused download is checked again at twice the normal period.
         */
        private static final long PAUSE_INTERVAL = INTERVAL * 2;

        private long mDownloadId;
        private long mTaskId;
        private String mFileName;

        public DownloadProgressMonitor(long downloadId, long taskId, String fileName) {
            mDownloadId = downloadId;
            mTaskId = taskId;
            mFileName = fileName;
        }

        public void start() {
            RunnableHelper.runInBackground(this);
        }

        @Override
        public void run() {
            int lastProgress = ERROR;
            Cursor cursor = null;
            MvLog.debug(this, "DownloadProgressMonitor for %d, run", mTaskId);
            do {
                if (cursor != null) {
                    cursor.close();
                }
                cursor = getQueryCursor(mDownloadId);
                if (cursor == null || !cursor.moveToFirst()) {
                    MvLog.debug(this, "DownloadProgressMonitor for %d, cursor is invalid", mTaskId);
                    break;
                }

                int downloadStatus = getDownloadStatus(cursor);
                if (downloadStatus == DownloadManager.STATUS_PAUSED) {
                    MvLog.debug(this, "DownloadProgressMonitor for %d, download paused", mTaskId);
                    SystemClock.sleep(PAUSE_INTERVAL);
                    // continue jumps to the loop condition, which still holds because lastProgress
                    // is below COMPLETE, so polling resumes after the pause.
                    continue;
                } else if (downloadStatus == DownloadManager.STATUS_FAILED) {
                    MvLog.debug(this, "DownloadProgressMonitor for %d, download failed", mTaskId);
                    CommandCenter.sendEvent(CommandType.DownloadNotify, mTaskId, ERROR);
                    break;
                }

                int currentProgress = getDownloadProgress(cursor);
                if (currentProgress != lastProgress) {
                    lastProgress = currentProgress;
                    CommandCenter.sendEvent(CommandType.DownloadNotify, mTaskId, lastProgress);
                }

                // No sleep once progress reaches COMPLETE, so the loop exits right after sending
                // 100.
                if (lastProgress >= BEGIN && lastProgress < COMPLETE) {
                    SystemClock.sleep(INTERVAL);
                }
            } while (lastProgress < COMPLETE);
            if (cursor != null) {
                cursor.close();
            }
            MvLog.debug(this, "DownloadProgressMonitor for %d, end, progress = %d", mTaskId, lastProgress);

            // The entry is cleared when the loop ended on failure or completion, or before any
            // progress was read, since lastProgress is then still ERROR.
            if (lastProgress == ERROR || lastProgress == COMPLETE) {
                sProcessing.remove(mFileName);
            }
        }
    }
}
