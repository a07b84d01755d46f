/*
 * Shared UI timing limits in milliseconds, converted with TimeUnit and cast to int: an image
 * download timeout, refresh intervals, and the minimum gap between clicks.
 */
package com.xiaomi.vip.ui;

import java.util.concurrent.TimeUnit;

public class UIConstants {
    private UIConstants() {
    }

    public static final int DOWNLOAD_IMAGE_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(20);
    public static final int PULL_TO_REFRESH_INTERVAL = (int) TimeUnit.MINUTES.toMillis(1);
    public static final int PULL_TO_REFRESH_SMALL_INTERVAL = (int) TimeUnit.SECONDS.toMillis(1);
    public static final int CLICK_MIN_INTERVAL = (int) TimeUnit.SECONDS.toMillis(1);
}
