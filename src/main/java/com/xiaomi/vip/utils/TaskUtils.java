/*
 * Static helpers that turn a task's extension data into launches of apps, URIs, store pages or the
 * task detail screen. They also pick button captions and colors from a task's stat value, send
 * begin, award and end requests, show prompt dialogs once their icon has loaded, and merge server
 * updates of task classes into the cached task list. Every launch path ends in the five-argument
 * startAppOrWeb, which turns the action's activity field into a URI start, a package launch intent
 * or an action intent. A begun task id is kept in a synchronized static and persisted by saveData,
 * and updateIfTaskRecorded later reads it back to schedule a delayed refresh of classified tasks.
 * updateTaskClass caches class titles first, rebuilds the classes in a sparse map, and sorts them
 * back into their old order before caching the result.
 */
package com.xiaomi.vip.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.R;
import com.xiaomi.vip.RequestSender;
import com.xiaomi.vip.SimpleImageLoader;
import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.data.CacheManager;
import com.xiaomi.vip.model.ApkDownloader;
import com.xiaomi.vip.model.CommandCenter;
import com.xiaomi.vip.model.CommandType;
import com.xiaomi.vip.model.MessageTaskConstraint;
import com.xiaomi.vip.model.QueryMonitor;
import com.xiaomi.vip.model.TaskConstraint;
import com.xiaomi.vip.model.TaskModel;
import com.xiaomi.vip.model.VipModel;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.ClassifiedTasks;
import com.xiaomi.vip.protocol.CommonTaskResult;
import com.xiaomi.vip.protocol.ExtAction;
import com.xiaomi.vip.protocol.ExtInfo;
import com.xiaomi.vip.protocol.IndexPageUserInfo;
import com.xiaomi.vip.protocol.JsonParser;
import com.xiaomi.vip.protocol.MenuItemInfo;
import com.xiaomi.vip.protocol.PromptInfo;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.SysConfig;
import com.xiaomi.vip.protocol.TaskExtInfo;
import com.xiaomi.vip.protocol.TaskInfo;
import com.xiaomi.vip.protocol.TaskType;
import com.xiaomi.vip.protocol.UpdatedTaskInfo;
import com.xiaomi.vip.protocol.UserInfo;
import com.xiaomi.vip.protocol.UserTasks;
import com.xiaomi.vip.ui.prompt.PromptDialog;
import com.xiaomi.vip.ui.textutils.TaggedTextParser;
import com.xiaomi.vip.ui.web.TaskDetailActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskUtils {
	private static final String TAG = "TaskUtils";

	/**
	 * disableAutoDownload swaps the enabled form of each pair for its disabled form by plain
	 * substring replacement, so these strings must match the URL text exactly, including case.
	 */
	static final String GAME_CENTER_AUTO_INSTALL = "autoinstall=1";
	static final String GAME_CENTER_AUTO_INSTALL_DISABLE = "autoinstall=0";

	static final String MARKET_AUTO_DOWNLOAD_ENABLED = "startDownload=true";
	static final String MARKET_AUTO_DOWNLOAD_DISABLED = "startDownload=false";

	private static final String EXTRA_ACCOUNT = "extra_account";
	public static final String MARKET_PACKAGE = "com.xiaomi.market";

	/**
	 * Format template for the store details page. The single %s receives ext.app in tryLaunchApp,
	 * and the URL asks for the download to start.
	 */
	public static final String MARKET_URI = "mimarket://details?id=%s&back=true&ref=vip&startDownload=true" +
		"&senderPackageName=com.xiaomi.vip";
	/**
	 * isMarketOrGameCenter checks these prefixes with startsWith. An activity that matches is
	 * treated as a store link, so open-app tasks launch the package instead.
	 */
	public static final String MIMARKET_SCHEME = "mimarket://";
	public static final String GAMECENTER_SCHEME = "migamecenter://";
	public static final String MARKET_HTTP = "http://app.xiaomi.com";

	/**
	 * Retry count attached to the TASK_END request in requestEndTask.
	 */
	private static final int RETRY_TIMES = 3;

	/**
	 * 6000 ms delay before the classified task refresh event sent by updateIfTaskRecorded.
	 */
	private static final long TASK_REFRESH_DELAY = TimeUnit.SECONDS.toMillis(6);

	/**
	 * Preference key under which saveData persists the begun task id and getRecordBeginTaskId
	 * reads it.
	 */
	private static final String BEGIN_TASK_ID = "begin_task_id";

	/**
	 * In-memory id of the most recently begun task, where 0 means none. recordBeginTaskId,
	 * removeBeginTaskId and saveData all touch it under the class lock.
	 */
	private static long sBeginTaskId;

	/**
	 * Default extras filler used by every startAppOrWeb overload that takes no handler. It copies
	 * the ext's JSON extras into the intent as string extras and logs them first.
	 */
	public static final OnFillExtras EXTRAS_HANDLER = new OnFillExtras() {
		@Override
		public void fill(Intent intent, ExtInfo ext) {
			MvLog.info(TaskUtils.class, "extras to be filled is %s", ext.extrasInJson);
			TaskUtils.fillExtras(ext.extrasInJson, intent);
		}
	};
	/**
	 * Separator placed between the score text and award names in getTaskDisplayInfo.
	 */
	private static final String SEMI_COLON = ";";
	/**
	 * Default for appFieldRequired. Being false, it lets an action start with an empty ext.app as
	 * long as the activity field is usable.
	 */
	private static final boolean APP_FIELD_MUST_EXIST_FOR_START_ACTIVITY = false;

	/**
	 * Color set built on the first getTaskButtonColor() call and returned to every later caller.
	 */
	private static TaskButtonColor sTaskButtonColor;
	/**
	 * These two arrays map stat values 0, 1 and 2 to color and caption resource ids and are filled
	 * on first use. A lookup of any other stat returns 0, which callers treat as missing.
	 */
	private static SparseIntArray sTaskButtonColors = new SparseIntArray();
	private static SparseIntArray sTaskButtonCaption = new SparseIntArray();

	public static final String ASSET_SCHEMA = "http://vip_assets/";
	/**
	 * Fallback detail page URL that getDefaultUrl uses when the system config gives none.
	 */
	public static final String DEFAULT_TASK_PAGE = ASSET_SCHEMA + "task.html?target=default_task";

	private TaskUtils() {
	}

	/**
	 * A null task only logs a stack trace. Any exception from the launch is caught and logged, so
	 * callers never see a failed start.
	 */
	public static void startAppActivity(Context context, TaskInfo task) {
		if (task == null) {
			MvLog.printThreadStacks();
		} else try {
			startAppOrWeb(context, task.cExt, EXTRAS_HANDLER);
		} catch (Exception e) {
			MvLog.warn(TAG, "startAppActivity failed, %s, task: %s", e, task);
		}
	}

	/**
	 * Fill the extras into intent
	 *
	 * @param jsonObj The json object, each of its keys is put into the intent with its value as a string
	 * @param intent  it
	 */
	public static void fillExtras(String jsonObj, Intent intent) {
		// An empty string skips parsing. Malformed JSON throws in the JSONObject constructor
		// before any extra is put, so the intent is left untouched and the error is only logged.
		if (!ContainerUtil.isEmpty(jsonObj)) {
			try {
				fillExtrasOrThrow(jsonObj, intent);
			} catch (JSONException e) {
				MvLog.warn(TAG, "fillExtras failed, %s for json %s", e, jsonObj);
			}
		}
	}

	/**
	 * Each value is read with optString, so numbers, booleans and nested objects become their
	 * string form. For example, {"a":1} puts extra a="1". Keys that come back empty are skipped.
	 */
	private static void fillExtrasOrThrow(String jsonObj, Intent intent) throws JSONException {
		JSONObject json = new JSONObject(jsonObj);
		JSONArray array = json.names();

		if (ContainerUtil.hasData(array)) {
			int size = array.length();
			for (int i = 0; i < size; i++) {
				String key = array.optString(i);
				String value = json.optString(key);
				if (ContainerUtil.hasData(key)) {
					intent.putExtra(key, value);
					MvLog.info(TaskUtils.class, "fill extra %s %s", key, value);
				}
			}
		}
	}

	/**
	 * Start launch of the downloader of the app or launch it if the application installed.
	 */
	public static void tryDownloadApp(final Context context, final ExtInfo ext) {
		// Posted to the UI thread because both branches may start activities or show a toast. A
		// non-empty extraDownload URI wins; otherwise tryLaunchApp chooses between opening the app
		// and sending the user to a store.
		RunnableHelper.runInUIThread(
			new Runnable() {
				@Override
				public void run() {
					if (!TextUtils.isEmpty(ext.extraDownload)) {
						VipUtils.startUri(context, ext.extraDownload);
					} else {
						TaskUtils.tryLaunchApp(context, ext);
					}
				}
			}
		);
	}

	/**
	 * Start launch of the downloader of the app or launch it if the application installed.
	 *
	 * @param context ctx
	 * @param ext     The ext of the task
	 * @return true if can start an app or uri, false otherwise.
	 */
	public static boolean tryLaunchApp(Context context, ExtInfo ext) {
		// Returns false when ext.app is empty. It also returns false when the app is missing, the
		// action URI did not start and no store app is installed; in that last case a no_app toast
		// is shown.
		MvLog.debug(TAG, "tryLaunchApp, ext = %s", ext);
		boolean succeed = false;
		if (TextUtils.isEmpty(ext.app)) {
			MvLog.debug(TAG, "tryLaunchApp, ext.app is not set");
		} else {
			// Installed apps go straight to startAppOrWeb. Missing apps try the action's URI
			// first, then the store details page.
			if (!VipUtils.isAppInstalled(ext.app)) {
				// app not installed

				// 1) try to start action if exists
				if (ext.action != null && VipUtils.isStringUri(ext.action.activity)) {
					final String uri = ext.action.activity;

					try {
						// A thrown exception leaves succeed false, so the store fallback below
						// still runs.
						VipUtils.startUri(context, uri, false);
						succeed = true;

					} catch (Exception e) {
						MvLog.debug(
							TAG, "tryLaunchApp, fail to start uri %s, %s", uri, e);
					}
				}

				// 2) try open market if action failed.
				if (!succeed && VipUtils.isAppInstalled(MARKET_PACKAGE)) {
					MvLog.debug(TAG, "tryLaunchApp, start market for %s", ext.app);
					final String uri = VipUtils.formatEnglish(
						MARKET_URI, ext.app);

					try {
						VipUtils.startUri(context, uri);
					} catch (Exception e) {
						MvLog.error(TAG, "tryLaunchApp, fail to start %s, %s", uri, e);
					}
					// Set even when startUri threw and was logged, so a failed store launch still
					// reports true.
					succeed = true;
				} else if (!succeed) ToastUtil.show(R.string.no_app);
			} else {
				succeed = true;
				startAppOrWeb(context, ext);
			}
		}
		// 这里只保证发出去了，不能保证处理成功
		return succeed;
	}

	/**
	 * Each overload fills in defaults in turn: EXTRAS_HANDLER, appFieldRequired false, then
	 * request code 2. All of them end in the five-argument form.
	 */
	public static void startAppOrWeb(Context context, ExtInfo ext) {
		startAppOrWeb(context, ext,  EXTRAS_HANDLER, APP_FIELD_MUST_EXIST_FOR_START_ACTIVITY);
	}

	public static void startAppOrWeb(Context context, ExtInfo ext, boolean appFieldRequired) {
		startAppOrWeb(context, ext,  EXTRAS_HANDLER, appFieldRequired);
	}

	public static void startAppOrWeb(Context context, ExtInfo ext, OnFillExtras handler) {
		startAppOrWeb(context, ext, handler, APP_FIELD_MUST_EXIST_FOR_START_ACTIVITY);
	}

	public static void startAppOrWeb(Context context, ExtInfo ext,
		OnFillExtras handler, boolean appFieldRequired) {
		startAppOrWeb(context, ext, handler, appFieldRequired, 2);
	}

	public static boolean hasValidAction(ExtInfo ext) {
		return hasValidAction(ext, APP_FIELD_MUST_EXIST_FOR_START_ACTIVITY);
	}

	/**
	 * Uses the same activity resolution as startAppOrWeb but launches nothing. For open-app tasks,
	 * an empty activity or a store link becomes "package". A "package" activity then needs a
	 * non-empty app, and anything else needs a non-empty activity. For example, empty activity,
	 * command "end" and empty app gives "package" with no app, so the result is false.
	 */
	public static boolean hasValidAction(ExtInfo ext, boolean appFieldRequired) {
		boolean hasValidAction = false;
		if (ext != null && ext.action != null) {
			String app = ext.app;
			String activity = ext.action.activity;

			// Tasks that open an app fall back to launching the app package.
			if (TextUtils.isEmpty(activity) || isMarketOrGameCenter(activity)) {
				if (isTaskOpenApp(ext)) {
					activity = "package";
				}
			}

			// When the app field is required and missing, the result is false whatever the
			// activity holds.
			if (appFieldRequired && TextUtils.isEmpty(app)) {
				MvLog.error(TAG, "No app field %s", ext);
				hasValidAction = false;
			} else {
				// app字段为具体的包名，如com.xiaomi.vip
				boolean isOpenPackage = "package".equals(activity);
				hasValidAction = (isOpenPackage && ContainerUtil.hasData(app))
								 || (!isOpenPackage && ContainerUtil.hasData(activity));
			}
		}
		return hasValidAction;
	}

	/**
	 * @param context      The context
	 * @param ext          The ext
	 * @param handler      The handler
	 * @param appRequired  app字段必须存在才能启动
	 * @param requestCode  请求码, 传给启动<code>Activity</code>的调用
	 */
	public static void startAppOrWeb(Context context, ExtInfo ext,
		OnFillExtras handler, boolean appRequired, int requestCode) {
		// Does nothing when ext or its action is null. When appRequired is set and app is empty,
		// it only logs.
		if (ext != null && ext.action != null) {
			String app = ext.app;
			boolean appEmpty = TextUtils.isEmpty(app);
			if (appRequired && appEmpty) {
				MvLog.error(TAG, "No app field %s", ext);
			} else {
				String activity = ext.action.activity;

				// Tasks that open an app fall back to launching the app package.
				if (!appEmpty && isTaskOpenApp(ext)) {
					// Applied only when app is set. An empty activity or a store link is replaced
					// by launching the app's own package, so an installed app opens instead of its
					// store page.
					if (TextUtils.isEmpty(activity) || isMarketOrGameCenter(activity)) {
						activity = "package";
					}
				}
				if (TextUtils.isEmpty(activity)) {
					MvLog.error(TAG, "No activity field, %s", ext);
				} else {
					MvLog.debug(TAG, "doAppAction, app = %s, activity = %s", app, activity);

					final String uri = activity;
					// URI-shaped activities go to startUri. That path skips both the extras
					// handler and the account extra below.
					if (VipUtils.isStringUri(uri)) {
						// The activity field may be a uri, so start it by uri.
						VipUtils.startUri(context, uri);
					} else {
						Intent intent = null;
						// A package launch intent is tried only for "package" with a non-empty
						// app. If none comes back, or the activity is anything else, the activity
						// string becomes the intent action.
						if (activity.equals("package") && !TextUtils.isEmpty(app)) {
							intent = MiVipAppDelegate.getApp().getPackageManager().getLaunchIntentForPackage(app);
						}
						if (intent == null) {
							intent = new Intent(activity);
						}

						//fill param
						if (handler != null) handler.fill(intent, ext);

						String extra = ext.action.extra;
						// Only the exact extra name "extra_account" adds the current account. Any
						// other extra string is ignored here.
						if (!TextUtils.isEmpty(extra) && extra.equals(EXTRA_ACCOUNT)) {
							intent.putExtra(extra, AccountHelper.getAccount());
						}
						VipUtils.startActivity(context, intent, true, requestCode);
					}
				}
			}
		}
	}

	/**
	 * Null or empty strings give false. Otherwise this is a prefix match on either custom scheme
	 * or the store web host.
	 */
	public static boolean isMarketOrGameCenter(String activity) {
		return
			(!TextUtils.isEmpty(activity)) &&
			(activity.startsWith(GAMECENTER_SCHEME)
				|| activity.startsWith(MIMARKET_SCHEME)
				|| activity.startsWith(MARKET_HTTP));
	}

	/**
	 * Turns off the auto download flag of mi market urls and the auto install flag of
	 * game center urls.
	 */
	public static String disableAutoDownload(String marketUrl) {
		// Null passes through as null. For example, "...&startDownload=true" becomes
		// "...&startDownload=false", and a URL containing neither fragment comes back unchanged.
		return (marketUrl != null) ? marketUrl
			.replace(MARKET_AUTO_DOWNLOAD_ENABLED, MARKET_AUTO_DOWNLOAD_DISABLED)
			.replace(GAME_CENTER_AUTO_INSTALL, GAME_CENTER_AUTO_INSTALL_DISABLE)
			: null;
	}

	public static boolean isTaskOpenApp(ExtInfo ext) {
		boolean isOpenApp = false;
		if (ext != null) {
			ExtAction action = ext.action;
			// True when the action has any non-empty activity, or when its command is
			// "install_open" or "end". A null ext or null action gives false; the null check
			// guards all three tests.
			isOpenApp = (action != null) && (!TextUtils.isEmpty(action.activity)
				|| "install_open".equals(action.command)
				|| "end".equals(action.command));
		}
		return isOpenApp;
	}

	/**
	 * Defaults are group 0, no title, no back action and request code 2.
	 */
	public static void startTaskDetailActivity(Context context, long taskId) {
		startTaskDetailActivity(context, taskId, 0, null, null, 2);
	}

	public static void startTaskDetailActivityByGroupId(Context context, long taskId, long groupId) {
		startTaskDetailActivity(context, taskId, groupId, null, null, 2);
	}

	public static void startTaskDetailActivity(Context context, MenuItemInfo tabInfo) {
		// tabInfo.clientTask must be non-null here, because its id is read directly.
		startTaskDetailActivity(context, tabInfo.clientTask.id, 0, tabInfo.title, null, 2);
	}

	public static void startTaskDetailActivity(Context context, long taskId, long groupId,
											   String title, String actionOnBackPress, int requestCode) {
		Intent intent = new Intent(context, TaskDetailActivity.class);
		// The explicit class and package keep the intent within this app's own package.
		intent.setPackage(context.getPackageName());
		intent.putExtra("task", taskId);
		intent.putExtra("group", groupId);
		intent.putExtra("ActionBarTitle", title);
		intent.putExtra("ActivityOnBack", actionOnBackPress);
		// The default URL is resolved at launch time from whatever system config is current.
		intent.putExtra("default_url", getDefaultUrl());

		// A task known to VipModel is sent as JSON. An unknown id simply omits that extra, and a
		// null user id omits curUserId.
		TaskInfo targetTask = VipModel.getTaskInfo(taskId);
		String curUserId = AccountHelper.getCurUserId();
		if (curUserId != null) {
			intent.putExtra("curUserId", curUserId);
		}
		if (targetTask != null) {
			intent.putExtra("VIP_TASK_INFO", JsonParser.toJson(targetTask));
		}


		VipUtils.startActivity(context, intent, true, requestCode);
	}

	public static String getDefaultUrl() {
		return getDefaultUrl(VipModel.getSysConfig());
	}

	public static String getDefaultUrl(SysConfig sysConfig) {
		String defaultUrl = DEFAULT_TASK_PAGE;
		if (sysConfig != null && !TextUtils.isEmpty(sysConfig.defaultTaskPage)) {
			defaultUrl = sysConfig.defaultTaskPage;
		}
		return defaultUrl;
	}

	/**
	 * Only a positive in-memory id is written, so a cleared id of 0 never overwrites the stored
	 * value here. removeBeginTaskId clears the stored value itself.
	 */
	public static synchronized void saveData() {
		if (sBeginTaskId > 0) {
			VipModel.getModelPref().setLong(BEGIN_TASK_ID, sBeginTaskId);
		}
	}

	/**
	 * Reads the persisted id, not sBeginTaskId. The stored id is cleared only while the network is
	 * connected, so an offline call leaves it for the next call, but the refresh event is sent
	 * either way.
	 */
	public static void updateIfTaskRecorded() {
		// If a begun task was recorded, refresh the classified tasks.
		long taskId = getRecordBeginTaskId();
		if (taskId != 0) {
			if (miui.cloud.util.NetworkUtils.isNetworkConnected(MiVipAppDelegate.getApp())) {
				removeBeginTaskId(taskId);
			}
			MvLog.debug(TAG, "updateIfTaskRecorded, id = %d, send event for refreshing CLASSIFIED_TASK", taskId);
			CommandCenter.sendEvent(CommandType.DataRefresh, RequestType.CLASSIFIED_TASK, TASK_REFRESH_DELAY);
		}
	}

	/**
	 * Only updates memory. saveData must run for the id to reach the preferences.
	 */
	public static synchronized void recordBeginTaskId(long taskId) {
		sBeginTaskId = taskId;
	}

	/**
	 * Acts only when memory holds this id, and clears the stored value only when it also matches.
	 * Removing a stale id therefore leaves a different stored id untouched.
	 */
	public static synchronized void removeBeginTaskId(long taskId) {
		if (sBeginTaskId == taskId) {
			sBeginTaskId = 0;
			long id = getRecordBeginTaskId();
			if (taskId == id) {
				VipModel.getModelPref().setLong(BEGIN_TASK_ID, 0);
			}
		}
	}

	public static long getRecordBeginTaskId() {
		return VipModel.getModelPref().getLong(BEGIN_TASK_ID);
	}

	/**
	 * With score 10 and awards A and B, this builds the task_score text followed by ";A;B". With
	 * no score it builds just "A;B", and with neither it returns an empty string. A null task
	 * throws.
	 */
	public static String getTaskDisplayInfo(Context context, TaskInfo task) {
		StringBuilder strInfo = new StringBuilder();
		int score = task.getScore();
		if (score > 0) {
			strInfo.append(context.getString(R.string.task_score, score));
		}
		if (ContainerUtil.hasData(task.awards)) {
			if (score > 0) {
				strInfo.append(SEMI_COLON);
			}

			for (int i = 0; i < task.awards.length; i++) {
				if (i > 0) {
					strInfo.append(SEMI_COLON);
				}
				strInfo.append(task.awards[i].name);
			}
		}
		return strInfo.toString();
	}

	public static boolean isOpenAppToEndTask(TaskInfo task) {
		return task.hasCommand("end") || task.hasCommand("install_open");
	}

	public static void requestEndTask(TaskInfo task) {
		// Skipped when the ext says the server ends the task itself. Otherwise the request carries
		// the task id and RETRY_TIMES retries.
		if(!(task.cExt!=null&&task.cExt.endByServer)){
			CommandCenter.sendSimpleRequest(VipRequest.buildRequest(RequestType.TASK_END).setParams(task.id).setRetryTimes(RETRY_TIMES));
		}
	}

	// Try to use the caption configured by server first.
	// return null if server not configured the caption.
	public static String getConfiguredButtonCaption(Context context, TaskInfo task) {
		String caption = null;
		// When isAtPosition(4L) holds and stat is not 2, the generic go caption is used ahead of
		// any server text.
		if(task.stat != 2 && task.isAtPosition(4L)){
			caption = context.getString(R.string.go);
		}
		else if (task.cExt != null) {
			boolean captionExist = !TextUtils.isEmpty(task.cExt.buttonText);
			boolean captionExistWhenOngoing = !TextUtils.isEmpty(task.cExt.buttonOngoingText);

			// stat 0 uses buttonText. stat 1 prefers buttonOngoingText and falls back to
			// buttonText. stat 2 uses buttonAwardText. Any other stat, or missing text, leaves
			// null so the caller picks a built-in caption.
			if (task.stat == 0 && captionExist) {
				caption = task.cExt.buttonText;
			} else if (task.stat == 1 && (captionExistWhenOngoing || captionExist)) {
				caption = captionExistWhenOngoing ? task.cExt.buttonOngoingText : task.cExt.buttonText;
			} else if (task.stat == 2 && !TextUtils.isEmpty(task.cExt.buttonAwardText)) {
				caption = task.cExt.buttonAwardText;
			}
		}
		return caption;
	}

	/**
	 * Built once from the application resources, then the cached object is returned on every later
	 * call.
	 */
	public static TaskButtonColor getTaskButtonColor() {
		TaskButtonColor result;

		if (sTaskButtonColor != null) {
			result = sTaskButtonColor;
		} else {
			Context context = MiVipAppDelegate.getApp();

			sTaskButtonColor = new TaskButtonColor();
			sTaskButtonColor.startColor = getTaskButtonColor(0);
			sTaskButtonColor.ongoingColor = getTaskButtonColor(1);
			sTaskButtonColor.takeColor = getTaskButtonColor(2);
			sTaskButtonColor.grayColor = context.getResources().getColor(R.color.gray_button);
			sTaskButtonColor.giveUpColor = context.getResources().getColor(R.color.give_up);
			result = sTaskButtonColor;
		}

		return result;
	}

	private static int getTaskButtonColor(int taskState) {
		if (sTaskButtonColors.size() == 0) {
			sTaskButtonColors.put(0, R.color.text_begin_task);
			sTaskButtonColors.put(1, R.color.text_ongoing);
			sTaskButtonColors.put(2, R.color.text_take_award);
		}

		// SparseIntArray.get returns 0 for an absent key, so any stat outside 0 to 2 logs a
		// warning and falls back to the gray color.
		int colorResourceId = sTaskButtonColors.get(taskState);
		int color;
		Context context = MiVipAppDelegate.getApp();
		Resources resources = context.getResources();
		if (colorResourceId == 0) {
			MvLog.warn(TAG, "failed to get button color for state %d", taskState);
			color = resources.getColor(R.color.gray_button);
		} else {
			//noinspection deprecation
			color = resources.getColor(colorResourceId);
		}

		return color;
	}

	/**
	 * Server captions from getConfiguredButtonCaption take priority. Built-in captions exist only
	 * for stat 0, 1 and 2; any other stat logs an error and returns null.
	 */
	public static String getTaskButtonCaption(TaskInfo taskInfo) {
		String result = null;
		if (taskInfo == null) {
			MvLog.error(TAG, "no task info");
			MvLog.printThreadStacks("getTaskButtonCaption");
		} else {
			result = getConfiguredButtonCaption(MiVipAppDelegate.getApp(), taskInfo);
			if (!ContainerUtil.hasData(result)) {
				if (sTaskButtonCaption.size() == 0) {
					sTaskButtonCaption.put(0, R.string.task_start);
					sTaskButtonCaption.put(1, R.string.task_ongoing);
					sTaskButtonCaption.put(2, R.string.task_take_award);
				}

				int captionResourceId = sTaskButtonCaption.get(taskInfo.stat);
				if (captionResourceId == 0) {
					MvLog.error(TAG, "button caption not found for id %s, state %s, detail, %s", taskInfo.id, taskInfo.stat, taskInfo);
					result = null;
				} else {
					result = MiVipAppDelegate.getApp().getString(captionResourceId);
				}
			}
		}
		return result;
	}

	/**
	 * Returns null for a null task or when no caption is found. Otherwise the color is the stat's
	 * color when isButtonEnabled holds and the shared gray when it does not.
	 */
	public static TaskButtonInfo getTaskButtonInfo(TaskInfo taskInfo, TaskConstraint taskConstraint) {
		TaskButtonInfo result = null;
		if (taskInfo != null) {
			int state = taskInfo.stat;
			String caption = getTaskButtonCaption(taskInfo);
			if (caption == null) {
				MvLog.error(TAG, "caption not found for %s", taskInfo);
			} else {
				int color = isButtonEnabled(taskInfo, taskConstraint)
					? getTaskButtonColor(state)
					: getTaskButtonColor().grayColor;

				result = new TaskButtonInfo();
				result.caption = caption;
				result.color = color;
			}
		}
		return result;
	}

	/**
	 * Returns an empty string for a null ext; otherwise it returns whatever shareImageUrl holds,
	 * which can itself be null.
	 */
	public static String getShareImageUrlForAward(TaskExtInfo taskExt) {
		String result = "";
		if (taskExt != null) {
			result = taskExt.shareImageUrl;
		}
		return result;
	}

	public static void showPromptDialog(
		final VipActivityProxy activityProxy,
		final PromptInfo promptInfo,
		final PromptDialog.OnPromptCallback onPromptCallback,
		final PromptDialog.OnPromptDialogLifeCycleListener listener) {
		// Passes a null OnPromptDialogCallback to the next overload.
		showPromptDialog(activityProxy, promptInfo, onPromptCallback, listener, null);
	}

	public static void showPromptDialog(
		final VipActivityProxy activityProxy,
		final PromptInfo promptInfo,
		final PromptDialog.OnPromptCallback onPromptCallback,
		final PromptDialog.OnPromptDialogLifeCycleListener listener,
		final OnPromptDialogCallback callback) {
		// Delegates to the form that builds its own jump callback from promptInfo, with no
		// existing dialog to check.
		showPromptDialog(activityProxy, promptInfo, listener, callback, null);
	}

	public static void showPromptDialog(
		final VipActivityProxy activityProxy,
		final PromptInfo promptInfo,
		final PromptDialog.OnPromptDialogLifeCycleListener listener,
		final OnPromptDialogCallback callback,
		final PromptDialog optionalPromptDialog) {
		// Define jump logic.
		PromptDialog.OnPromptCallback onPromptCallback = new PromptDialog.OnPromptCallback() {
			@Override
			public void jump(VipActivityProxy activity, Object tag) {
				// The jump ignores its own arguments. It launches promptInfo through startAppOrWeb
				// on the proxy's current activity, and only while that activity is alive.
				if (activityProxy.isActivityDestroyed()) {
					MvLog.warn(this, "activity destroyed when image loaded.");
				} else {
					Activity activityForMessage = activityProxy.getActivity();
					startAppOrWeb(activityForMessage, promptInfo);
				}
			}
		};

		showPromptDialog(activityProxy, promptInfo, onPromptCallback, listener, callback, optionalPromptDialog);
	}

	public static void showPromptDialog(
		final VipActivityProxy activityProxy,
		final PromptInfo promptInfo,
		final PromptDialog.OnPromptCallback onPromptCallback,
		final PromptDialog.OnPromptDialogLifeCycleListener listener,
		final OnPromptDialogCallback callback,
		final PromptDialog optionalPromptDialog) {
		// Returns at once for null info, and a destroyed activity only logs. The dialog is created
		// only inside the image-loaded callback, so nothing is shown until the icon load finishes.
		if (promptInfo == null) return;
		if (activityProxy.isActivityDestroyed()) {
			MvLog.warn("TaskUtils", "activity destroyed when on load image of prompt.");
		} else {
			// Load prompt icon.
			SimpleImageLoader promptImagesLoader = new SimpleImageLoader();
			promptImagesLoader.load(null, promptInfo.iconUrl,
				new SimpleImageLoader.OnImageLoadedHandler() {
					@Override
					public void onLoaded(Object tag, Bitmap bitmap) {
						// If a dialog passed in is already showing when the icon arrives, the
						// prompt goes back through onPromptInfoRejected instead of opening a
						// second dialog.
						if (optionalPromptDialog != null && optionalPromptDialog.isShowing()) {
							if (callback != null) {
								callback.onPromptInfoRejected(promptInfo);
							}
						} else {
							PromptDialog promptDialog = showPromptDialog(
								bitmap, activityProxy, promptInfo.title,
								promptInfo.message,
								promptInfo.linkBtnText, promptInfo,
								onPromptCallback,
								listener);
							if (callback != null) {
								callback.onPromptDialogCreated(promptDialog);
							}
						}
					}
				});
		}
	}

	public static PromptDialog showPromptDialog(Bitmap bitmap, VipActivityProxy activityProxy, String title, String message,
												String linkBtnText, PromptInfo promptInfo,
												PromptDialog.OnPromptCallback onPromptCallback,
												PromptDialog.OnPromptDialogLifeCycleListener listener) {
		PromptDialog promptDialog;
		// Returns null when there is no live activity, so onPromptDialogCreated can receive null.
		if (activityProxy == null || activityProxy.isActivityDestroyed()) {
			promptDialog = null;
		} else {
			promptDialog = new PromptDialog();
			promptDialog.setOnShareDialogLifeCycleListener(listener);
			// The link action is offered only when promptInfo has a valid action; otherwise the
			// dialog receives null for it.
			promptDialog.show(activityProxy, bitmap, title,
				message,
				linkBtnText,
				(promptInfo != null && promptInfo.hasValidAction()) ? promptInfo : null,
				onPromptCallback);
		}
		return promptDialog;
	}

	public static void processTaskClick(Context context, ClickProcessParams params) {
		// The click report is always sent first. Then, in order: scan tasks opened from an
		// Activity start the QR scanner, startDetail opens the detail screen, stat 1 goes to the
		// ongoing handler, stat 0 sends TASK_BEGIN and stat 2 sends TASK_AWARD. Any other stat
		// sends nothing further.
		StatisticsReporter.sendTaskClickReport(context, params.task);
		int currentState = params.task.stat;
		if (isScanTask(params.task.cExt) && context instanceof Activity) {
			ScanUtils.qrScan(context);
		} else if (params.startDetail) {
			AnalyticUtils.reportView(params.task);
			startTaskDetailActivity(context, params.task.id);
		} else if (currentState == 1) {
			TaskModel.handleOngoingTask(params.task);
		} else {
			RequestType requestType = null;

			if (currentState == 0) {
				requestType = RequestType.TASK_BEGIN;
			} else if (currentState == 2) {
				requestType = RequestType.TASK_AWARD;
			}

			if (requestType != null) {
				VipRequest req = VipRequest.buildRequest(requestType)
					.setRef(params.requestRef)
					.setParams(params.task.id);

				// The monitor is attached under monitorKey before sendRequest, so it is already on
				// the request when it goes out.
				if (params.monitor != null) {
					req.addMonitor(params.monitorKey, params.monitor);
				}

				params.sender.sendRequest(req);
			}
		}
	}

	public static void monitorDownloadProgressIfNeed(TaskInfo task) {
		// Only tasks with a download URI whose app is not yet installed are tracked.
		boolean needDownload = task.hasExtraDownload() &&
							   !VipUtils.isAppInstalled(task.cExt.app);
		if (needDownload) {
			ApkDownloader.monitorDownloadProgress(task);
		}
	}

	public static boolean isButtonEnabled(TaskInfo taskInfo, TaskConstraint taskConstraint) {
		// grey forces the button off; otherwise isOngoingOrNotLimited decides.
		return !taskInfo.grey && isOngoingOrNotLimited(taskInfo, taskConstraint);
	}

	public static boolean isOngoingOrNotLimited(TaskInfo task,
												TaskConstraint constraint) {
		boolean enabled = true;

		if (constraint == null) {
			MvLog.warn(TAG, "Input illegal : task constraint is null, regard as not limited");
		} else {
			// Enabled when the task is ongoing (stat 1), not daily limited, or still under the
			// limit. For example, 5 done with limit 5 on a limited task in stat 0 gives false,
			// while stat 1 stays true. A null constraint counts as no limit.
			enabled = (task.stat == 1) ||
					  !task.isDailyLimited() ||
					  constraint.getTodayTaskNum() < constraint.getDailyTaskLimit();
		}

		return enabled;
	}

	public static boolean isTaskUnavailable(TaskInfo task, boolean appInstalled) {
		boolean unavailable;

		// With the app installed, install tasks count as unavailable; without it, hideIfNoApp
		// decides. Otherwise a URI activity that resolves to no component also makes the task
		// unavailable.
		if (appInstalled) {
			unavailable = isInstallTask(task);
		} else {
			unavailable = task.cExt.hideIfNoApp;
		}

		if (!unavailable) {
			// unavailable if the task's uri cannot be resolved
			unavailable = isTaskIntentNotExist(task);
		}

		return unavailable;
	}

	public static boolean isTaskIntentNotExist(TaskInfo task) {
		boolean unavailable = false;

		// Only URI-shaped activities are checked. Plain action names and missing activities count
		// as available.
		boolean haveFiles = task.hasActivity() && VipUtils.isStringUri(task.cExt.action.activity);

		if (haveFiles) {
			unavailable = !VipUtils.isIntentExist(task.cExt.action.activity);
		}

		return unavailable;
	}

	public static boolean isInstallTask(TaskInfo task) {
		// Requires a valid task whose action is present and whose command is install or
		// install_open.
		return task.isValid() && task.cExt.action != null &&
			   (task.hasCommand("install") ||
				task.hasCommand("install_open"));
	}

	// Only ongoing task can be given up.
	public static boolean canGiveUp(TaskInfo task) {
		// Tasks where isAtPosition(4L) holds never offer give up, even while ongoing, and neither
		// do tasks with noGiveUp set.
		boolean displayGiveUp = task.stat == 1 &&
			!task.noGiveUp &&
			!task.isAtPosition(4L);

		return displayGiveUp;
	}

	public static MessageTaskConstraint getMessageTaskConstraint(
		IndexPageUserInfo indexPageUserInfo, UserInfo userInfo) {
		MessageTaskConstraint messageTaskConstraint = new MessageTaskConstraint();
		// Each count takes the larger of the two sources, with a null source counting as 0. For
		// example, today counts of 3 and 5 give 5, and two null sources give 0 and 0.
		messageTaskConstraint.todayTaskNum = Math.max(
			indexPageUserInfo == null ? 0 : indexPageUserInfo.todayTaskN,
			userInfo == null ? 0 : userInfo.todayTaskN);

		messageTaskConstraint.dailyTaskLimit = Math.max(
			indexPageUserInfo == null ? 0 : indexPageUserInfo.dTaskN,
			userInfo == null ? 0 : userInfo.dTaskN);
		MvLog.debug(TAG, "getMessageTaskConstraint %s %s %s",
			indexPageUserInfo, userInfo, messageTaskConstraint);
		return messageTaskConstraint;
	}

	/**
	 * Both ends of the range are inclusive.
	 */
	public static boolean isAdTask(long taskId) {
		//90000000 - 95000000 are ad tasks
		return taskId >= 90_000_000L && taskId <= 95_000_000L;
	}

	public static boolean isLotteryTask(TaskInfo task) {
		// Substring match on the lowercased cUrl, using the default locale. A null task or empty
		// cUrl gives false.
		return task != null
			&& ContainerUtil.hasData(task.cUrl)
			&& task.cUrl.toLowerCase().contains("lottery");
	}

	/**
	 * An activity equal to "scan_qr", ignoring case, sends processTaskClick down the QR scanner
	 * path.
	 */
	public static boolean isScanTask(ExtInfo taskExt) {
		return taskExt != null
			&& taskExt.action != null
			&& StringUtils.equalsIgnoreCase(taskExt.action.activity, "scan_qr");
	}

	public static boolean isRelatedTasksUpdated(RequestType requestType, VipResponse response) {
		// Only award and end requests qualify, and a null response counts the same as a successful
		// one.
		boolean relatedTasksUpdated = (requestType == RequestType.TASK_AWARD
			|| requestType == RequestType.TASK_END)
			&& (response == null || response.isSuccess());

		return relatedTasksUpdated;
	}

	/**
	 * 只允许stat向前更新, 若新值不大于旧值, 则忽略本次更新
	 */
	public static boolean shouldUpdateState(int currentState, int stateToBeUpdated) {
		// Worked cases: 0 to 1 gives true, 2 to 2 gives false, -1 to 1 gives false, and 5 to 6
		// gives false because the current state must be at most 4.
		return currentState != -1
			   && currentState <= 4
			   && stateToBeUpdated > currentState;
	}

	public static boolean isDisplayedTask(TaskInfo task) {
		// stat -1 and any value above 2 are hidden.
		return task != null && task.stat != -1 && task.stat <= 2;
	}

	public static List<TaskInfo> getDisplayTasks(TaskInfo[] tasks) {
		// Null entries are dropped. A null or empty array gives an empty list, never null.
		List<TaskInfo> result = new ArrayList<>();

		if (ContainerUtil.hasData(tasks)) {
			for (TaskInfo task : tasks) {
				if (isDisplayedTask(task)) {
					result.add(task);
				}
			}
		}

		return result;
	}

	/**
	 * Nothing changes unless both inputs exist, at least one update is present and at least one
	 * class exists. If a new task's record is missing, the merge stops and the class list is not
	 * replaced, though stat values copied onto existing tasks in the first phase stay as written.
	 */
	public static void updateTaskClass(UserTasks userTasks, CommonTaskResult newlyUpdatedTasks) {
		// do nothing if data not initialized
		if (userTasks == null || newlyUpdatedTasks == null
			|| ContainerUtil.isEmpty(newlyUpdatedTasks.updatedTaskInfos))
			return;

		ClassifiedTasks[] oldClassifiedTasks = userTasks.classifiedTaskList;
		if (ContainerUtil.isEmpty(oldClassifiedTasks)) return;

		// 先存储当前类名称到缓存, 以防任务分类项全部被过滤掉, 分类标题信息将丢失
		saveClassTitle(oldClassifiedTasks);
		LongSparseArray<IntermediateClassifiedTasks> classifiedTasksMap
			= retrieveClassData(userTasks, newlyUpdatedTasks, oldClassifiedTasks);

		// 数据处理异常, 直接退出本次处理流程
		if (classifiedTasksMap == null) return;

		// 数据完全处理成功, 重新生成用户显示任务列表
		reCreateUserTask(userTasks, oldClassifiedTasks, classifiedTasksMap);

		// Only an exact UserTasks instance is cached. Subclasses are merged in memory but not
		// written to the cache.
		if (userTasks.getClass() == UserTasks.class) {
			MvLog.info(TAG, "cache user tasks data");
			CacheManager.cacheData(RequestType.CLASSIFIED_TASK, userTasks, null);
		} else {
			MvLog.warn(TAG, "data order not saved for type not expected %s", userTasks.getClass());
		}
	}

	/**
	 * 根据修改后的任务列表数据重构用户最新任务列表(包含任务分类)
	 *
	 * @param userTasks                用户任务列表
	 * @param oldClassifiedTasks       旧任务分类列表
	 * @param classifiedTasksContainer 分类任务容器, 任务分类标识(classId)为键, 分类信息(含任务)为值
	 */
	private static void reCreateUserTask(
		UserTasks userTasks,
		ClassifiedTasks[] oldClassifiedTasks,
		LongSparseArray<IntermediateClassifiedTasks> classifiedTasksContainer) {
		// 任务分类映射, 任务分类标识(classId)为键, 序号(在原任务列表中索引)为值
		final LongSparseArray<Integer> classIdToOrder = new LongSparseArray<>();

		// Each old class id maps to its index in the old list; the sort below uses this to restore
		// the previous class order.
		for (int i = 0, len = oldClassifiedTasks.length; i < len; i++) {
			ClassifiedTasks classifiedTasks = oldClassifiedTasks[i];
			classIdToOrder.put(classifiedTasks.classId, i);
		}

		// new classified tasks
		ClassifiedTasks[] classifiedTasksList = new ClassifiedTasks[classifiedTasksContainer.size()];

		// LongSparseArray iterates in ascending key order, so before sorting the array is ordered
		// by class id.
		for (int i = 0, length = classifiedTasksContainer.size(); i < length; i++) {
			long key = classifiedTasksContainer.keyAt(i);
			IntermediateClassifiedTasks classifiedTasks = classifiedTasksContainer.valueAt(i);
			if (key != classifiedTasks.classId) {
				MvLog.error(TAG, "program error %s != %s", key, classifiedTasks.classId);
			}

			classifiedTasksList[i] = classifiedTasks.convert();
		}

		Arrays.sort(classifiedTasksList, new Comparator<ClassifiedTasks>() {
			@Override
			public int compare(ClassifiedTasks lhsClassifiedTasks, ClassifiedTasks rhsClassifiedTasks) {
				// Classes missing from the old list default to order 0 and tie with the first old
				// class. Arrays.sort on objects is stable, so ties keep ascending class id order.
				int lhsOrder = classIdToOrder.get(lhsClassifiedTasks.classId, 0);
				int rhsOrder = classIdToOrder.get(rhsClassifiedTasks.classId, 0);
				return (lhsOrder - rhsOrder);
			}
		});

		userTasks.classifiedTaskList = classifiedTasksList;
	}

	/**
	 * retrieve the classifiedTasksMap with new data
	 *
	 * @param userTasks          当前用户任务数据
	 * @param newlyUpdatedTasks  刚刚更新过的任务数据
	 * @param oldClassifiedTasks 旧的任务分类数据
	 * @return 合并数据后的数据
	 */
	private static LongSparseArray<IntermediateClassifiedTasks> retrieveClassData(
		UserTasks userTasks,
		CommonTaskResult newlyUpdatedTasks,
		ClassifiedTasks[] oldClassifiedTasks) {
		// Phase one walks every old class and creates its entry even if it ends up empty. A task
		// whose update lists class ids takes the new stat and moves to those classes; other tasks
		// stay where they were. For example, task 7 in class 1 updated to classes [2, 3] ends up
		// in 2 and 3, and class 1 remains, possibly empty.
		LongSparseArray<IntermediateClassifiedTasks> classifiedTasksMap
			= new LongSparseArray<>(ContainerUtil.getSize(oldClassifiedTasks));

		// 1st phase: process updated task to exist class map
		for (ClassifiedTasks classifiedTasks : oldClassifiedTasks) {
			// check class exist or not
			// create empty class data
			createEmptyClassData(classifiedTasksMap, classifiedTasks.classId, oldClassifiedTasks);

			if (ContainerUtil.isEmpty(classifiedTasks.taskList)) continue;
			for (TaskInfo taskInfo : classifiedTasks.taskList) {
				UpdatedTaskInfo matchedTaskInfo = isTaskClassUpdated(taskInfo.id, newlyUpdatedTasks);
				if (matchedTaskInfo != null) {
					// update task state
					taskInfo.stat = matchedTaskInfo.stat;

					// is task class updated
					for (long newClassId : matchedTaskInfo.classIds) {
						appendToClassData(classifiedTasksMap, taskInfo, newClassId, oldClassifiedTasks);
					}
				} else {
					appendToClassData(classifiedTasksMap, taskInfo, classifiedTasks.classId, oldClassifiedTasks);
				}
			}
		}

		// 2nd phase: process new incoming tasks
		for (UpdatedTaskInfo updatedTaskInfo : newlyUpdatedTasks.updatedTaskInfos) {
			long taskId = updatedTaskInfo.taskId;
			// Phase two adds only tasks that userTasks does not already hold. Tasks already
			// present were handled in phase one, and updates with no class ids are ignored.
			if (!ContainerUtil.isEmpty(updatedTaskInfo.classIds) && userTasks.getTask(taskId) == null) {
				// new incoming task.
				// can not find it in current task class
				// 这是全新的任务, 需要从本地历史任务记录中查找对应的信息
				MvLog.info(TAG, "add new incoming %s", taskId);
				TaskInfo taskInfo = VipModel.getTaskInfo(taskId);
				// record not found, this is unexpected
				if (taskInfo == null) {
					MvLog.warn(TAG, "cannot find record of task %s", updatedTaskInfo.taskId);
					// A single unknown task aborts the whole merge, so no partial list is built.
					return null;
				} else {
					// add it to new classify list
					// update task state
					taskInfo.stat = updatedTaskInfo.stat;
					// is task class updated
					for (long newClassId : updatedTaskInfo.classIds) {
						appendToClassData(classifiedTasksMap, taskInfo, newClassId, oldClassifiedTasks);
					}
				}
			}
		}

		return classifiedTasksMap;
	}

	/**
	 * 根据任务分类标识, 创建/获取对应的分类数据对象
	 *
	 * @param classIntermediateData 分类数据映射容器(key: 分类ID, value:实际分类数据)
	 * @param classId               分类标识ID
	 * @return 新创建或已存在的的中间格式任务分类数据对象(默认不包含任何任务数据)
	 */
	private static IntermediateClassifiedTasks createEmptyClassData(LongSparseArray<IntermediateClassifiedTasks> classIntermediateData,
																	long classId, ClassifiedTasks[] source) {
		// Returns the existing entry when present, so repeated appends to one class share one
		// list. A new entry takes its titles from the old classes or from the title cache.
		IntermediateClassifiedTasks classifiedTasksIntermediate = classIntermediateData.get(classId);
		if (classifiedTasksIntermediate == null) {
			classifiedTasksIntermediate = new IntermediateClassifiedTasks();
			classifiedTasksIntermediate.classId = classId;
			classifiedTasksIntermediate.taskList = new ArrayList<>();

			// 从原分类数据中获取当前任务分类相关的标题
			fillClassTitle(classifiedTasksIntermediate, source);
			classIntermediateData.put(classId, classifiedTasksIntermediate);
		}

		return classifiedTasksIntermediate;
	}

	private static void fillClassTitle(IntermediateClassifiedTasks dest, ClassifiedTasks[] source) {
		// Titles come from the old class when it exists. A class new to the list falls back to
		// titles saved earlier by saveClassTitle, which may be null if never cached.
		ClassifiedTasks src = getClassifiedTasks(dest.classId, source);
		if (src != null) {
			// 从原分类数据中获取分类标题信息
			dest.mainTitle = src.mainTitle;
			dest.subTitle = src.subTitle;
		} else {
			long classId = dest.classId;

			// 从缓存中获取分类标题信息
			dest.mainTitle = VIP_TASK_CLASS_NAMES.getValue(getKeyOfClassMainTitle(classId));
			dest.subTitle = VIP_TASK_CLASS_NAMES.getValue(getKeyOfClassSubTitle(classId));
		}
	}

	/**
	 * Keys such as "Sub12" and "Main12" for class 12 keep the two titles of a class apart in one
	 * cache.
	 */
	private static String getKeyOfClassSubTitle(long classId) {
		return "Sub" + classId;
	}

	private static String getKeyOfClassMainTitle(long classId) {
		return "Main" + classId;
	}

	/**
	 * Title cache shared by saveClassTitle and fillClassTitle, with entries living 365 days.
	 */
	private static final ExpirableCache VIP_TASK_CLASS_NAMES
		= new ExpirableCache(
		"vip_task_class_name", TimeUnit.DAYS.toMillis(365), 50, true);

	/**
	 * Do save class title if task class name changed
	 *
	 * @param source 旧的任务分类信息
	 */
	private static void saveClassTitle(ClassifiedTasks[] source) {
		// Rewrites both titles of a class when either one differs from the cache, so the pair is
		// always stored together.
		for (ClassifiedTasks classifiedTasks : source) {
			String cachedMainTitle = VIP_TASK_CLASS_NAMES.getValue(getKeyOfClassMainTitle(classifiedTasks.classId));
			String cachedSubTitle = VIP_TASK_CLASS_NAMES.getValue(getKeyOfClassSubTitle(classifiedTasks.classId));
			if (!TextUtils.equals(cachedMainTitle, classifiedTasks.mainTitle) ||
				!TextUtils.equals(cachedSubTitle, classifiedTasks.subTitle)) {
				VIP_TASK_CLASS_NAMES.putCache(getKeyOfClassMainTitle(classifiedTasks.classId), classifiedTasks.mainTitle);
				VIP_TASK_CLASS_NAMES.putCache(getKeyOfClassSubTitle(classifiedTasks.classId), classifiedTasks.subTitle);
			}
		}
	}

	/**
	 * 向任务分类的数据中添加任务信息
	 *
	 * @param classIntermediateDataMap 中间格式任务分类数据
	 * @param taskInfo                 任务信息对象
	 * @param classId                  任务分类ID
	 * @param source                   原任务分类数据, 用于获取分类标题
	 */
	private static void appendToClassData(
		LongSparseArray<IntermediateClassifiedTasks> classIntermediateDataMap, TaskInfo taskInfo, long classId,
		ClassifiedTasks[] source) {
		IntermediateClassifiedTasks classifiedTasksIntermediate
			= createEmptyClassData(classIntermediateDataMap, classId, source);
		// Appending one task under several class ids puts the same TaskInfo object into each list.
		classifiedTasksIntermediate.taskList.add(taskInfo);
	}

	/**
	 * Linear search where the first match wins. Returns null when source is empty or no class has
	 * this id.
	 */
	private static ClassifiedTasks getClassifiedTasks(long classId, ClassifiedTasks[] source) {
		if (!ContainerUtil.isEmpty(source)) {
			// 在原分类任务列表中检查分类是否存在
			for (ClassifiedTasks classifiedTasks : source) {
				if (classifiedTasks.classId == classId) {
					return classifiedTasks;
				}
			}
		}
		return null;
	}

	/**
	 * 检查任务是否有更新
	 *
	 * @param taskId            任务标识ID
	 * @param newlyUpdatedTasks 更新的任务数据
	 * @return 如果找到相关更新任务, 返回对应的更新信息, 否则返回<code>null</code>
	 */
	private static UpdatedTaskInfo isTaskClassUpdated(long taskId, CommonTaskResult newlyUpdatedTasks) {
		// Returns the first update for this id that lists class ids. Updates without class ids are
		// skipped, so such a task keeps its old class and stat in phase one.
		for (UpdatedTaskInfo updatedTaskInfo : newlyUpdatedTasks.updatedTaskInfos) {
			if (updatedTaskInfo.taskId == taskId && ContainerUtil.hasData(updatedTaskInfo.classIds)) {
				return updatedTaskInfo;
			}
		}
		return null;
	}

	/**
	 * Holds resolved color ints, not resource ids, filled once by getTaskButtonColor().
	 */
	public static class TaskButtonColor {
		public int startColor;
		public int ongoingColor;
		public int takeColor;
		public int grayColor;
		public int giveUpColor;
	}

	/**
	 * Caption text and resolved color int for one task button, as built by getTaskButtonInfo.
	 */
	public static class TaskButtonInfo {
		public String caption;
		public int color;
	}

	/**
	 * Inputs to processTaskClick. task is read on every path, sender only when a begin or award
	 * request is sent, and monitor may be null.
	 */
	public static class ClickProcessParams {
		public TaskInfo task;
		public boolean startDetail;
		public QueryMonitor monitor;
		public Object monitorKey;

		public RequestSender sender;
		public Object requestRef;
	}

	/**
	 * Supplies the AdsInfo that updateAdsView fills on first use and reuses afterwards.
	 */
	public interface AdsInfoHolder {
		AdsInfo get();
	}

	/**
	 * Ads label text and border style. ready marks that these values were computed; after that,
	 * updateAdsView only reapplies them.
	 */
	public static class AdsInfo {
		int bgBorderWidth;
		int bgBorderColor;
		float bgBorderRadius;
		String defaultText;
		Spannable spannableText = null;
		boolean ready = false;

		public static void updateAdsView(Context c,
										 AdsInfoHolder adsInfoHolder,
										 TaskInfo taskInfo,
										 TextView adsTextView) {
			// Hidden when the task is not an AD_TASK type or when a present ads config is marked
			// disabled.
			if (!shouldShowAdsText(taskInfo)) {
				if (adsTextView != null) {
					adsTextView.setVisibility(View.GONE);
				}
			} else {
				adsTextView.setVisibility(View.VISIBLE);

				// The first call computes text and border values from the system config and stores
				// them. Later calls reuse them, so config changes after that point are not
				// reflected.
				AdsInfo result = adsInfoHolder.get();
				if (result.ready) {
					result.setIntoText(c, adsTextView);

					// set background and border
					UiUtils.setBackgroundBorderAttributes(
						adsTextView, result.bgBorderWidth,
						result.bgBorderColor, result.bgBorderRadius);
				} else {
					SysConfig sysConfig = VipModel.getSysConfig();
					// parse tagged text
					if (sysConfig != null && sysConfig.ads != null && StringUtils.hasData(sysConfig.ads.text)) {
						// Tagged config text wins. Otherwise the ads string resource is stored as
						// defaultText, and a failure there is only logged.
						result.spannableText = TaggedTextParser.parseTaggedText(
							c,
							sysConfig.ads.text);
					} else {
						try {
							result.defaultText  = c.getString(R.string.ads);
						} catch (Exception e) {
							MvLog.error("TaskUtils", "ads resource missing %s.");
						}
					}

					// default values
					int defaultBorderColor =
						c.getResources().getColor(R.color.black_alpha_30);
					int defaultBorderWidth =
						c.getResources().getDimensionPixelSize(R.dimen.general_stroke_size_1);
					float defaultBorderRadius =
						c.getResources().getDimension(R.dimen.btn_corner_size_2);

					// set and parse attributes of background
					if (sysConfig != null && sysConfig.ads != null) {
						// Each config value goes through a helper that takes the matching resource
						// default as its fallback.
						result.bgBorderColor =
							UiUtils.parseColor(sysConfig.ads.borderColor, defaultBorderColor);
						result.bgBorderWidth =
							ContainerUtil.getFirstPositive(sysConfig.ads.borderWidth, defaultBorderWidth);
						result.bgBorderRadius =
							ContainerUtil.getFirstNoLessThan(
								0.5f, sysConfig.ads.borderCornerRadius, defaultBorderRadius);
					} else {
						result.bgBorderColor = defaultBorderColor;
						result.bgBorderWidth = defaultBorderWidth;
						result.bgBorderRadius = defaultBorderRadius;
					}

					// ready is set before the text is applied, so the next call takes the reuse
					// branch above.
					result.ready = true;
					result.setIntoText(c, adsTextView);
				}
			}
		}

		/**
		 * Falls back to the string resource when defaultText is still empty, for example when the
		 * lookup in updateAdsView threw.
		 */
		private void setIntoText(Context c, TextView adsTextView) {
			// priority: spanned text > default text
			if (spannableText != null) {
				adsTextView.setText(spannableText);
			} else {
				if (StringUtils.isEmpty(defaultText)) {
					defaultText =  c.getString(R.string.ads);
				}
				adsTextView.setText(defaultText);
			}
		}

		private static boolean shouldShowAdsText(TaskInfo taskInfo) {
			SysConfig sysConfig = VipModel.getSysConfig();
			// True unless a present ads config is marked disabled; a missing config or ads section
			// keeps ads shown.
			boolean disableServicePunched =
				(sysConfig == null) || (sysConfig.ads == null) || !sysConfig.ads.disabled;

			return disableServicePunched
				&& TaskType.isTaskTypeMatch(taskInfo, "AD_TASK");
		}
	}

	/**
	 * Mutable per-class accumulator used during the merge. convert produces the array form stored
	 * on UserTasks.
	 */
	private static class IntermediateClassifiedTasks {
		public long classId;

		public String mainTitle;
		public String subTitle;

		public List<TaskInfo> taskList;

		ClassifiedTasks convert() {
			ClassifiedTasks classifiedTasks = new ClassifiedTasks();
			classifiedTasks.classId = classId;
			classifiedTasks.mainTitle = mainTitle;
			classifiedTasks.subTitle = subTitle;
			// Sized to the list so toArray fills it in place. An empty or null list gives a
			// zero-length array, not null.
			classifiedTasks.taskList = new TaskInfo[ContainerUtil.getSize(taskList)];

			if (ContainerUtil.hasData(taskList)) {
				classifiedTasks.taskList = taskList.toArray(classifiedTasks.taskList);
			}

			return classifiedTasks;
		}
	}

	/**
	 * When a callback is given, the six-argument showPromptDialog calls one of these methods per
	 * loaded icon. onPromptDialogCreated may receive null if the activity was gone.
	 */
	public interface OnPromptDialogCallback {
		void onPromptDialogCreated(PromptDialog promptDialog);

		void onPromptInfoRejected(PromptInfo promptInfo);
	}
}
