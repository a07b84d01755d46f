/*
 * Drives the client side of tasks that ask the user to open or install an app or to add a
 * shortcut. handleOngoingTask checks the top shown activity and then does one of these: ends a
 * shortcut task, opens a detail screen, installs the app, ends the task or launches the target.
 * When opening the app completes the task, it also queues the end request three seconds later.
 * startAppLaunchChecker begins such a task and starts an AppLaunchChecker, which reads
 * ActivityManager logcat lines on a background thread until the package's activity is displayed,
 * then runs the end request on the UI thread. Checkers are kept one per package in the shared
 * sCheckers map.
 */
package com.xiaomi.vip.model;

import android.os.SystemClock;
import android.text.TextUtils;

import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.protocol.TaskInfo;
import com.xiaomi.vip.protocol.TaskType;
import com.xiaomi.vip.service.WebActDelegate;
import com.xiaomi.vip.ui.ActivityInterface;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.RunnableHelper;
import com.xiaomi.vip.utils.ShortcutUtils;
import com.xiaomi.vip.utils.TaskUtils;
import com.xiaomi.vip.utils.VipUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TaskModel
{
	private static final String TAG = "TaskModel";

	public static final boolean TARGET_ENABLED = true;
	private static final long END_DELAY = TimeUnit.SECONDS.toMillis(3);
	private static final AtomicLong sCurrentCategoryId = new AtomicLong(0);
	/**
	 * Starts true, so the strict getters report no category until setCurrentCategoryId is called;
	 * clearing only flips this flag and keeps the last id.
	 */
	private static final AtomicBoolean sCleared = new AtomicBoolean(true);
	private static final long CHECK_EXPIRE = TimeUnit.MINUTES.toMillis(5);

	/**
	 * Holds one live checker per package name; AppLaunchChecker.start adds to it with putIfAbsent
	 * and run removes its entry when it finishes.
	 */
	private static ConcurrentHashMap<String, AppLaunchChecker> sCheckers = new ConcurrentHashMap<String, AppLaunchChecker>();

	private TaskModel()
	{
	}

	public static void clearCurrentCategoryId()
	{
		sCleared.set(true);
	}

	public static void setCurrentCategoryId(long categoryId)
	{
		sCurrentCategoryId.set(categoryId);
		sCleared.set(false);
	}

    public static long getCurrentCategoryId()
    {
		return sCurrentCategoryId.get();
	}

	/**
	 * Returns 0 after clearCurrentCategoryId even though getCurrentCategoryId still returns the
	 * last id: after set(7) then clear, getCurrentCategoryId gives 7 and this gives 0.
	 */
	public static long getCurrentCategoryIdStrict()
	{
        return sCleared.get() ? 0 : getCurrentCategoryId();
	}

	public static boolean hasCurrentCategoryIdStrict()
	{
		return !sCleared.get() && hasCurrentCategoryId();
	}

	public static boolean hasCurrentCategoryId()
	{
		return getCurrentCategoryId() != 0;
	}

	public static void logIfNoCurrentCategoryId()
	{
		if (!hasCurrentCategoryId())
		{
			MvLog.error(TAG, "No current category Id");
		}
	}

	public static void handleOngoingTask(final TaskInfo task)
	{
        // Ends the task through TaskUtils.requestEndTask when the chosen path calls for it.
        IEndRequest endReq = new IEndRequest()
        {
            @Override
            public void endTask(TaskInfo task)
            {
                TaskUtils.requestEndTask(task);
            }
        };

        handleOngoingTask(task, endReq);
	}

    /**
     * The checks run in order and each return skips the rest: shortcut tasks end at once, tasks
     * needing a detail screen open it unless the top activity is a WebActDelegate, and tasks
     * without cExt.action are left alone.
     */
    public static void handleOngoingTask(final TaskInfo task, final IEndRequest endReq)
    {
        if (task == null || task.stat != 1)
        {
            MvLog.debug(TAG, "handleOngoingTask, task is null or not ongoing");
            return;
        }

        final ActivityInterface act = VipModel.getTopAct();
        if (act == null || !act.isShown())
        {
            MvLog.debug(TAG, "handleOngoingTask, act is null or is not shown");
            return;
        }

        if (checkAndEndShortcutTask(task))
        {
			// shortcut task already handled
			return;
		}
        
        if (needOpenDetailActivity(task) && !(act instanceof WebActDelegate))
        {
            MvLog.debug(TAG, "handleOngoingTask, start detail activity");
            TaskUtils.startTaskDetailActivity(act.getActivity(), task.id);
            return;
        }

        if (task.cExt == null || task.cExt.action == null)
        {
            MvLog.debug(TAG, "handleOngoingTask, cExt is null or cExt.action is null");
            return;
        }

        // A task naming no app package counts as installed, so it goes on to the open or URI path.
        boolean isInstalled = TextUtils.isEmpty(task.cExt.app) || VipUtils.isAppInstalled(task.cExt.app);

        // end task only when opened app
        boolean isOpenToEnd = TaskUtils.isOpenAppToEndTask(task);
        // The end request is queued with a three-second delay before the app is opened below, so
        // it runs after the launch; it is queued only when the app is there to open.
        if (isOpenToEnd && isInstalled)
        {
            MvLog.debug(TAG, "handleOngoingTask, request to end task");
            RunnableHelper.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    endReq.endTask(task);
                }
            }, END_DELAY);
        }

        boolean openApp = TaskUtils.isTaskOpenApp(task.cExt);
        // Tasks that neither open an app nor carry the install command stop here; a delayed end
        // request may already be queued above.
        if (!openApp && !task.hasCommand("install"))
        {
            // do nothing now
            return;
        }

        // Not installed leads to an install; installed without opening an app means the task only
        // needed the install, so it ends now; otherwise a named package or a non-URI activity
        // starts the app activity, and a URI activity string is opened as a URI.
        if (!isInstalled)
        {
            MvLog.debug(TAG, "handleOngoingTask, try to install app");
            RunnableHelper.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    ApkDownloader.tryInstallApp(act.getActivity(), task.id, task.cExt);
                }
            });
        }
        else if (!openApp)
        {
            MvLog.debug(TAG, "handleOngoingTask, request to end task 1");
            endReq.endTask(task);
        }
        else if (!TextUtils.isEmpty(task.cExt.app)
                || !VipUtils.isStringUri(task.cExt.action.activity))
        {
            MvLog.debug(TAG, "handleOngoingTask, start app activity");
            TaskUtils.startAppActivity(act.getActivity(), task);
        }
        else
        {
            VipUtils.startUri(act.getActivity(), task.cExt.action.activity);
        }
    }

	static boolean needOpenDetailActivity(TaskInfo task)
	{
		// Shortcut tasks with stat below 2 are already ended by checkAndEndShortcutTask before
		// handleOngoingTask reaches this check.
		return task.hasSubTaskList() || task.isCustomTask() || TaskType.isTaskTypeMatch(task, "shortcut");
	}

    public static void tryEndOngoingTasks()
    {
        TaskInfo[] taskList = VipModel.getAllTasks();

        if (ContainerUtil.hasData(taskList))
		{
            for (TaskInfo task : taskList)
			{
                // Ends each task with stat 1 and the install command whose app package is now
                // installed.
                if (task.stat == 1 && task.hasCommand("install") && VipUtils.isAppInstalled(task.cExt.app)) {
                    TaskUtils.requestEndTask(task);
				}
			}
        }
    }

    /**
     * cancel only clears each checker's run flag; each background loop sees it within about 100
     * ms, then destroys its logcat process.
     */
    public static void stopAllCheckers()
    {
        for (AppLaunchChecker checker : sCheckers.values()) {
            checker.cancel();
        }
        sCheckers.clear();
    }

    public static void onAppChangeEvent(final String packageName, boolean isAdd)
    {
        if (!TextUtils.isEmpty(packageName) && isAdd) {
            startAppLaunchChecker(packageName);
        }
    }

    /**
     * stop checking launch of the given package
     */
    public static void stopAppLaunchChecker(String packageName) {
        // Removing before cancelling lets a new checker for the same package register right away.
        AppLaunchChecker checker = sCheckers.remove(packageName);
        if (checker != null) {
            checker.cancel();
        }
    }

    public static boolean startAppLaunchChecker(final String packageName)
    {
        final TaskInfo task = VipModel.findTask(new ITaskSelector() {
            @Override
            public boolean select(TaskInfo task) {
                // Matches a task with stat below 2 whose cExt.app equals the package and that ends
                // when its app is opened; packageName must not be null because equals is called on
                // it.
                return task.stat < 2 && task.cExt != null && packageName.equals(task.cExt.app) && TaskUtils.isOpenAppToEndTask(task);
            }
        });
        MvLog.debug(TAG, "TaskModel.onAppChangeEvent, packageName = %s, task.name = %s", packageName, task != null ? task.name : "");

        boolean hasTask = task != null;
        if (hasTask) {
            // A task with stat 0 is sent a TASK_BEGIN request before watching for the launch.
            if (task.stat == 0) {
                // begin task
                CommandCenter.sendSimpleRequest(VipRequest.buildRequest(RequestType.TASK_BEGIN).setParams(task.id));
            }

            Runnable onLaunch = new Runnable() {
                @Override
                public void run() {
                    // end task
                    TaskUtils.requestEndTask(task);
                }
            };
            // If a checker for this package is already registered, start does nothing, yet this
            // method still returns true.
            new AppLaunchChecker(packageName, onLaunch).start();
        }

        return hasTask;
    }

    public static boolean checkAndEndShortcutTask(TaskInfo task)
    {
        boolean ended = false;
		// Only shortcut-type tasks with stat below 2 qualify; the shortcut is created and the end
		// request sent at once, with no delay.
		if (task.stat < 2 && TaskType.isTaskTypeMatch(task, "shortcut"))
		{
			MvLog.debug(TAG, "checkAndEndShortcutTask, shortcut task is begun, create shortcut and end task");
			ShortcutUtils.createShortcut();
			TaskUtils.requestEndTask(task);
			ended = true;
		}

        return ended;
	}

	private static class AppLaunchChecker implements Runnable
	{
		/**
		 * Limits output to the ActivityManager tag at info level, in threadtime format whose lines
		 * start with month-day and time.
		 */
		private static final String LOG_CMD = "logcat -v threadtime -s ActivityManager:I";
		private static final String DISPLAY = "Displayed";
		// exp, 04-14 22:42:05.133 I/ActivityManager(XXXX): Displayed com.dragon.read/com.xxx for user 0: +1s101ms
		private static int IDX_MONTH = 1, IDX_DAY = IDX_MONTH + 1, IDX_HOUR = IDX_MONTH + 2, IDX_MINUTE = IDX_MONTH + 3, IDX_SECOND = IDX_MONTH + 4, IDX_MILLIS = IDX_MONTH + 5, IDX_PACKAGE = IDX_MONTH + 6;
		/**
		 * Groups 1 to 7 capture month, day, hour, minute, second, milliseconds and the package
		 * before the slash, matching the IDX_ constants; for the sample line above group 6 is 133.
		 */
		private static final Pattern DISPLAY_APP = Pattern.compile("^([\\d]{1,2})-([\\d]{1,2})[\\s]+([\\d]+):([\\d]+):([\\d]+)\\.([\\d]+).+?Displayed[\\s]+([\\w\\.]+)/.+$");

		private final AtomicBoolean mRun = new AtomicBoolean(true);
		private final String mPackage;
		private final Runnable mTask;

		public AppLaunchChecker(String pkg, Runnable task)
		{
			if (task == null)
			{
				throw new IllegalArgumentException("AppLauncherChecker, task can not be null");
			}

			mPackage = pkg;
			mTask = task;
		}

		public void start()
		{
            // putIfAbsent makes start do nothing when a checker for the package is already
            // registered, so at most one logcat reader runs per package.
            if (sCheckers.putIfAbsent(mPackage, this) == null) {
                mRun.set(true);
                RunnableHelper.runInBackground(this);
            }
		}

		public void cancel()
		{
			mRun.set(false);
		}

		@Override
		public void run()
		{
			MvLog.debug(this, "start checking app launch for %s", mPackage);

			long start = System.currentTimeMillis();
			Process process = null;
			BufferedReader buffIn = null;
			try
			{
				process = Runtime.getRuntime().exec(LOG_CMD);
				buffIn = new BufferedReader(new InputStreamReader(process.getInputStream()));

				// Stops on cancel, after CHECK_EXPIRE (five minutes from start), at end of stream,
				// or when a matching Displayed line is found.
				while (mRun.get() && System.currentTimeMillis() - start < CHECK_EXPIRE)
				{
					// Polling ready() with 100 ms sleeps instead of blocking in readLine lets the
					// loop see cancel and the time limit even when logcat prints nothing.
					if (!buffIn.ready())
					{
						SystemClock.sleep(100);
						continue;
					}

					String line = buffIn.readLine();
					if (line == null)
					{
						break;
					}
					else if (checkActShownLog(line, start))
					{
						break;
					}
				}
			}
			catch (Exception e)
			{
				MvLog.warn(TAG, "open logcat fail, %s", e);
			}
			finally
			{
				if (process != null)
				{
					// Destroying the process ends the logcat child, which would otherwise keep
					// running after the loop exits.
					process.destroy();
				}
				if (buffIn != null)
				{
					try
					{
						buffIn.close();
					}
					catch (Exception e)
					{
						MvLog.warn(TAG, "close logcat reader fail, %s", e);
					}
				}
			}

			MvLog.debug(TAG, "stop app launch checker for %s", mPackage);
			mRun.set(false);
            // Removing by package name frees the slot so a later start for this package can
            // register again.
            sCheckers.remove(mPackage);
		}

		/**
		 * @return true stop now
		 */
		private boolean checkActShownLog(String line, long start)
		{
			boolean stop = false, hasDisplay = line.contains(DISPLAY);

			if (hasDisplay)
			{
				Matcher m = DISPLAY_APP.matcher(line);
				hasDisplay = m.find();

                if (hasDisplay) {
                    // some log record doesn't display year, so use current year
                    Calendar c = Calendar.getInstance();
                    // The year comes from the current clock and the month is made zero-based:
                    // 04-14 22:42:05.133 becomes April 14, 22:42:05 in the current year, then
                    // millis 133.
                    c.set(c.get(Calendar.YEAR), Integer.valueOf(m.group(IDX_MONTH)) - 1, Integer.valueOf(m.group(IDX_DAY)), Integer.valueOf(m.group(IDX_HOUR)), Integer.valueOf(m.group(IDX_MINUTE)), Integer.valueOf(m.group(IDX_SECOND)));
                    c.set(Calendar.MILLISECOND, Integer.valueOf(m.group(IDX_MILLIS)));

                    long logTime = c.getTimeInMillis();
                    String packageName = m.group(IDX_PACKAGE);
                    // Lines less than a second after start are skipped, which drops older entries
                    // logcat prints from its buffer; with start at 10:00:00.000, a line at
                    // 10:00:00.800 gives 800 and is ignored, while one at 10:00:01.500 gives 1500
                    // and, if the package matches, runs mTask.
                    if (logTime - start > 1000 && mPackage.equals(packageName)) {
                        // end task
                        MvLog.debug(TAG, "app %s is launched", packageName);
                        // mTask runs on the UI thread; returning true ends the read loop, which
                        // then tears down logcat and unregisters the checker.
                        RunnableHelper.runInUIThread(mTask);
                        stop = true;
                    }
                }
			}

			return stop;
		}
	}

    /**
     * Lets callers of handleOngoingTask choose how an end is requested; the one-argument overload
     * uses TaskUtils.requestEndTask.
     */
    public static interface IEndRequest
    {
        void endTask(TaskInfo task);
    }
}
