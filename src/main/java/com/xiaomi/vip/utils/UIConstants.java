/*
 * Shared UI timing values and key strings used across screens.
 */
package com.xiaomi.vip.utils;

import java.util.concurrent.TimeUnit;

public class UIConstants {

	public static final String ZERO = "0";

	/**
	 * TimeUnit returns milliseconds as a long, cast to int here: 20 seconds becomes 20000.
	 */
	public final static int DOWNLOAD_IMAGE_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(20);

	/**
	 * One minute is 60000 ms; the small refresh interval and the click interval below are 1000 ms
	 * each.
	 */
	public static final int PULL_TO_REFRESH_INTERVAL = (int) TimeUnit.MINUTES.toMillis(1);
	public static final int PULL_TO_REFRESH_SMALL_INTERVAL = (int) TimeUnit.SECONDS.toMillis(1);
	public static final int CLICK_MIN_INTERVAL = (int) TimeUnit.SECONDS.toMillis(1);

	public static final long ANIM_INTERVAL = 100;
	public static final long ANIM_DURATION = 250;
	public static final long ANIM_DURATION_ACTIONBAR = 800;
	public final static int MIN_ANIMATION_FPS = 24;

	public static final String LEVEL_SIGN = "Lv";
	public static final String LOTTERY_SIGN = "lottery";
	public static final String KEY_URL = "url";
	public static final String TASK_INFO = "VIP_TASK_INFO";
	public static final String KEY_DATA = "data";
	public static final String KEY_NO_TITLE = "noTitle";
	public static final String KEY_USER_ID = "curUserId";
	public static final String KEY_DEFAULT_URL = "default_url";
	public static final String PERCENT_SIGN = "%";
	public static final long FLUSH_UI_COMMAND_DELAY = 500L;

	private UIConstants() {
	}
}
