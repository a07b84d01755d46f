/*
 * Maps an icon URL to a local picture file named with the task_icon_ prefix plus the URL's name,
 * and returns that file only if it already exists on disk.
 */
package com.xiaomi.vip.ui;

import com.xiaomi.vip.utils.FileServerUtil;
import com.xiaomi.vip.utils.FileUtils;

import java.io.File;

public class TaskIconManager {
    private static final String ICON_PREFIX = "task_icon_";

    private static String getIconFilePath(String url) {
        return FileUtils.getPictureFilePath(getNameFromUrl(url));
    }

    private static String getNameFromUrl(String url) {
        return ICON_PREFIX + FileServerUtil.getUrlName(url);
    }

    /**
     * Returns null rather than a File when no icon has been saved yet, so callers must check
     * before use.
     */
    public static File getIconPathFromUrl(String url) {
        File icon = new File(getIconFilePath(url));
        if (!icon.exists()) {
            icon = null;
        }
        return icon;
    }
}
